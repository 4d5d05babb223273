/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * the LOAD, EXPAND, SAVE and CANCEL actions, reporting each outcome as a local broadcast. A
 * successful load or expand is kept in the static currentPlaylist, so EXPAND and SAVE work on
 * whatever the last success (or setCurrentPlaylist) left there. Each status change goes both to a
 * volatile field and to private SharedPreferences, which lets readStatus and the is… helpers check
 * progress from other components. CANCEL is acted on in onStartCommand on the main thread, setting
 * flags that the worker checks after its long steps.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587136346_2838f78d37_PlaylistManager extends IntentService
{
	public static String getActionPrefix () { return "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager."; }
	public static final String EXTRA_FILENAME = "com.exampledev.djgoyang2jariremixoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.exampledev.djgoyang2jariremixoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.djgoyang2jariremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_LOAD = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager.action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILES_RES_ID = "com.exampledev.djgoyang2jariremixoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.exampledev.djgoyang2jariremixoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.djgoyang2jariremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.djgoyang2jariremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.djgoyang2jariremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_EXPAND = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVE = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_CANCEL = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager.action.CANCEL";
	public static final String EXTRA_STATUS = "com.exampledev.djgoyang2jariremixoffline.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_ERROR = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager.broadcast.ERROR";
	private static final String PREFS_NAME = "com.exampledev.djgoyang2jariremixoffline.Audioplayer_1587136346_2838f78d37.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Default maximum playlist age for LOAD when the intent has no max-age extra: one day.
	 */
	private static final long VALID_PERIOD_MS = DateUtils.DAY_IN_MILLIS;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors; EXPAND
	 * and SAVE read it, and only a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; it is only ever set
	 * to true, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Holds the store in use so a cancel or onDestroy can mark it CANCELLED; each load and each
	 * save replaces it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	
	
	public Audioplayer_1587136346_2838f78d37_PlaylistManager ()
	{
		super("Audioplayer_1587136346_2838f78d37_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);

				final String filename      = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less turns off the staleness check in loadPlaylist.
				final long   validPeriodMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, VALID_PERIOD_MS);
				
				// The error broadcast carries no filename here, since broadcastError skips null
				// and the empty string is only added as given.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			
				Playlist loadedPlaylist = loadPlaylist(filename, validPeriodMs);
			
				// Any of three sources counts as a cancel; the expander may be left over from an
				// earlier EXPAND in this instance.
				if (cancelled ||
				    ((loader != null) && loader.isCancelled()) ||
				    ((expander != null) && expander.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result means stale, not found or failed; the status that loadPlaylist set
				// travels in the broadcast so receivers can tell these cases apart.
				if (loadedPlaylist == null)
				{
					Intent notLoadedIntent = new Intent();
					
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				
				Intent loadedIntent = new Intent();
				
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set only on success, so a failed load keeps the previous playlist available to
				// EXPAND and SAVE.
				currentPlaylist = loadedPlaylist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}
			else
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(LoadStatus.EXPANDING);

				// Needs an earlier successful load or expand, or a call to setCurrentPlaylist.
				Playlist loadedPlaylist = currentPlaylist;
				
				if (loadedPlaylist == null)
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Captured before expansion so every error broadcast below names the playlist that
				// was being expanded.
				final String oldPlaylistId = loadedPlaylist.id;
				// All four array resource ids must be supplied; a missing extra defaults to 0,
				// which is not a valid resource id.
				final int    filesResId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int    titlesResId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int    descResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int    typesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename      = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, but savePlaylist then rejects it and
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
				                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist  = null;

				if (cancelled)
				{
					// no return: the missing result is reported as an expansion error below as well
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				}
				else
				{
					Resources res = this.getResources();
					
					if (res != null)
					{
						// Kept in the field so a CANCEL arriving during expand() can reach it; the
						// copied fields carry the loaded playlist's metadata over to the expanded
						// one.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
						                                         loadedPlaylist.title);
						String[] files       = res.getStringArray(filesResId);
						String[] titles      = res.getStringArray(titlesResId);
						String[] descs       = res.getStringArray(descResId);
						String[] trackTypes  = res.getStringArray(typesResId);
						expander.author   = loadedPlaylist.author;
						expander.artwork  = loadedPlaylist.artwork;
						expander.album    = loadedPlaylist.album;
						expander.category = loadedPlaylist.category;
						expandedPlaylist = expander.expand(files, titles, descs, trackTypes).toPlaylist();
					}
				}

				// Catches a cancel that arrived while expand() was running.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				Intent expandedIntent = new Intent();
				
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replacing the current playlist means a later SAVE writes the expanded version.
				currentPlaylist = expandedPlaylist;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(expandedIntent);

				// The save runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
				// followed by PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else
			if (ACTION_SAVE.equals(action))
			{
				setStatus(LoadStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled instead of waiting behind it; the intent is still
	 * passed on to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A load still in progress is cancelled, but a store is left alone while the status is SAVING,
	 * so destroying the service does not cut off a save.
	 */
	@Override
	public void onDestroy()
	{
		if ((status  != LoadStatus.SAVING) &&
			(loader  != null)              &&
			((loader.isLoading()) || (loader.isSaving())))
		{
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		
		if ((expander != null) &&
		    ((expander.isPending()) || (expander.isExpanding())))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only if it loaded, was not cancelled and is fresh; on every other path
	 * it returns null, having set a status except when the store was merely cancelled.
	 */
	private Playlist loadPlaylist (String filename, long validPeriodMs)
	{
		loader = new Playlist.PlaylistStore();

		try
		{
			// The time is read before loading, so time spent loading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if ((!loader.isCancelled()) && (!loader.isFailed()))
			{
				// Example: validPeriodMs 86,400,000 and a timestamp two days old gives an age of
				// 172,800,000, which is greater, so the result is STALE; a timestamp in the future
				// (negative age) is stale too.
				long age = (now - loader.timestamp);
				if ((validPeriodMs > 0) && ((age < 0) || (age > validPeriodMs)))
				{
					setStatus(LoadStatus.STALE);
					return null;
				}
				else
				{
					Playlist playlist = loader.getPlaylist(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			// A cancelled but not failed store returns null with the status left at LOADING; the
			// caller then reports the cancel.
			if (loader.isFailed())
			{
				setStatus(LoadStatus.ERROR_LOADING);
			}
			return null;
		}
		catch (FileNotFoundException ex)
		{
			// This catch comes before the IOException one because FileNotFoundException is a
			// subclass; a missing file gets its own NOT_FOUND status.
			setStatus(LoadStatus.NOT_FOUND);
			return null;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * Every path ends either in SAVED with a saved broadcast or in ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved (String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is read from the field when the broadcast is sent, so setStatus must be called
	 * first; null arguments are left out of the intent.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus (LoadStatus newStatus)
	{
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}
	
	private void putStatus (String key, LoadStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 
		                                                           MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because every caller runs
				// on the worker thread.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * A max age of 0 disables the staleness check, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent (Context ctx, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1587136346_2838f78d37_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last status written by any instance.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper ctx)
	{
		LoadStatus status = readStatus(ctx);
		return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
	}
	
	static boolean isExpanding (ContextWrapper ctx)
	{
		return (readStatus(ctx) == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper ctx)
	{
		LoadStatus status = readStatus(ctx);
		return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
	}
	
	static LoadStatus readStatus (ContextWrapper ctx)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS_NAME, 
			                                                            MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS))
			status = LoadStatus.valueOf(sharedPreferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		return status;
	}
}
