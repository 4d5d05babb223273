/*
 * Checks the three playlist manager services by starting intents at them through AppHost and
 * comparing each manager's stored status and its local broadcasts against expected text. setUp
 * registers one receiver for every manager's broadcasts, and the receiver turns each broadcast
 * into a short string. run clears that list, starts the intent and reads the status back through
 * the manager's static readStatus. cancelThen instead drives a single service instance so a CANCEL
 * is queued ahead of the job. Playlists are built by playlist() and flattened by describe(), so
 * playlists in memory and playlists read back from files compare as plain strings.
 */
package com.lordalio.djgoyang2jariremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The playlist managers' jobs, each run through the real service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and cleared at the start of run and cancelThen,
     * so a result lists only that call's broadcasts, in the order they arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Short names for the managers' static members; intents name the managers themselves. */
    private static class M1 extends Audioplayer_1587135177_64680e6a84_PlaylistManager { }
    /**
     * Like M1, these subclasses only shorten access to static members; intent() targets their
     * superclass, so no intent ever names M1, M2 or M3.
     */
    private static class M2 extends Audioplayer_1587136274_7f94acaaf9_PlaylistManager { }
    private static class M3 extends Audioplayer_1587136346_2838f78d37_PlaylistManager { }

    @Before
    public void setUp() throws Exception
    {
        AppHost.reset();
        // The default category is added because an intent filter rejects a broadcast that carries
        // any category it does not list; a broadcast with no categories still matches.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each manager's prefix is read through a different accessor, and each prefix gets five
        // actions of the form prefix + "broadcast." + name, so the filter holds fifteen actions.
        for (String prefix : new String[] {M1.getPrefsPrefix(), M2.getPrefix(), M3.getActionPrefix()})
            for (String name : "PLAYLIST_SAVED PLAYLIST_EXPANDED PLAYLIST_LOADED PLAYLIST_NOT_LOADED ERROR".split(" "))
                filter.addAction(prefix + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // e.g. "PLAYLIST_LOADED FILENAME=a PLAYLIST_ID=p1"
                String text = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Sorting the extra keys fixes their order, so FILENAME always comes before
                // PLAYLIST_ID and STATUS no matter how the sender added them.
                for (String key : new TreeSet<>(intent.getExtras().keySet()))
                    text += " " + key.substring(key.lastIndexOf('.') + 1) + "=" + intent.getExtras().get(key);
                broadcasts.add(text);
            }
        }, filter);
    }

    /** Runs an intent through its manager as Android would; returns the stored status and the broadcasts. */
    private String run(Intent intent) throws Exception
    {
        broadcasts.clear();
        AppHost.start(intent);
        return result(intent);
    }

    private String result(Intent intent) throws Exception
    {
        // readStatus is a static method, so it is invoked with a null receiver on the real manager
        // class named by the intent; the status is then joined to the broadcast list, as in "SAVED
        // [PLAYLIST_SAVED FILENAME=sv]".
        return manager(intent).getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app) + " " + broadcasts;
    }

    @SuppressWarnings("unchecked")
    private static Class<IntentService> manager(Intent intent) throws Exception
    {
        return (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
    }

    /** Starts CANCEL, then the job, on one instance of the job's manager. */
    private String cancelThen(String cancel, Intent job) throws Exception
    {
        broadcasts.clear();
        // The service is built directly rather than through AppHost, so both commands below reach
        // the same instance and share its queue.
        IntentService service = Robolectric.buildIntentService(manager(job)).create().get();
        // CANCEL goes in with start id 1 and the job with start id 2, so the job is queued behind
        // the cancel.
        service.onStartCommand(new Intent(cancel), 0, 1);
        service.onStartCommand(job, 0, 2);
        // Polls until the service has called stopSelf with id 2, which means the job has been
        // handled, and fails if that takes more than ten seconds.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(service).getStopSelfId() != 2; Thread.sleep(2))
            assertTrue(System.currentTimeMillis() < end);
        // Idling runs before onDestroy and before the result is read, because the wait above
        // covers only the worker's handling of the job.
        AppHost.idle();
        service.onDestroy();
        return result(job);
    }

    private Intent intent(Class<?> manager, String action)
    {
        // The component is the real manager, the superclass of the alias passed in, so the intent
        // reaches the same service class that the app itself starts.
        return new Intent(action, null, app, manager.getSuperclass());
    }

    private static Playlist playlist(String id)
    {
        // Every metadata field is set to a value that is not null, and serviceCounter is 7, so
        // describe() shows exactly which fields an operation keeps and which it drops.
        Playlist p = new Playlist(id, "Title");
        p.description = "de";
        p.author = "au";
        p.artwork = "ar";
        p.category = "ca";
        p.album = "al";
        p.source = "so";
        p.landingActivity = "la";
        p.serviceCounter = 7;
        p.tracks.add(new AudioItem("One", null, "u1", "t1", "audio"));
        return p;
    }

    private static String describe(Playlist p)
    {
        // Fields are joined with "|", and each track adds " /
        // name|description|url|trackingId|type". The TRACK_URI_PREFIX in a URL is shortened to
        // "raw:", so the prefix followed by track3 reads "raw:track3".
        String text = String.join("|", p.id, p.title, p.description, p.author, p.artwork, p.category, p.album, p.source,
                p.landingActivity, "" + p.serviceCounter);
        for (AudioItem t : p.tracks)
            text += " / " + t.name + "|" + t.description + "|" + t.downloadUrl.replace(Playlist.TRACK_URI_PREFIX, "raw:")
                    + "|" + t.trackingId + "|" + t.trackType;
        return text;
    }

    private Playlist stored(String filename) throws Exception
    {
        // A fresh store reads the file back, so the comparison checks what was actually written to
        // disk.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, filename);
        return store.getPlaylist(app);
    }

    /** EXPAND with the second player's arrays, through the given manager, as a player starts it. */
    private Intent expand(Class<?> manager) throws Exception
    {
        // Each manager declares its own private ACTION_EXPAND and EXTRA_*_RES_ID constants, so
        // they are read from that manager through reflection.
        Intent intent = intent(manager, (String) constant(manager, "ACTION_EXPAND"));
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        // All four arrays belong to the same player, whichever manager runs the expansion, so
        // every manager should produce the same two tracks.
        int[] arrays = {R.array.audioplayer_1587136346_2838f78d37_files, R.array.audioplayer_1587136346_2838f78d37_titles,
                R.array.audioplayer_1587136346_2838f78d37_descriptions, R.array.audioplayer_1587136346_2838f78d37_track_types};
        for (int i = 0; i < extras.length; i++)
            intent.putExtra((String) constant(manager, "EXTRA_" + extras[i] + "_RES_ID"), arrays[i]);
        return intent;
    }

    private static Object constant(Class<?> manager, String name) throws Exception
    {
        // setAccessible is needed because the constant may be private to the manager.
        Field field = manager.getSuperclass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void expandBuildsTheTracksAndCarriesTheMetadata() throws Exception
    {
        M3.setCurrentPlaylist(playlist("p2"));
        assertEquals("EXPANDED [PLAYLIST_EXPANDED PLAYLIST_ID=p2]", run(expand(M3.class)));
        // After expansion the id, title, author, artwork, category and album remain, while
        // description, source and landingActivity are null and the counter is 0. The single track
        // is replaced by the two tracks from the arrays, with tracking ids track3 and track4.
        assertEquals("p2|Title|null|au|ar|ca|al|null|null|0"
                + " / DJ Remix Offline 1|Remix offline, part one|raw:track3|track3|audio"
                + " / DJ Remix Offline 2|Remix offline, part two|raw:track4|track4|audio", describe(M3.getCurrentPlaylist()));
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAudioService() throws Exception
    {
        // AudioService keeps the playlist it was handed in a static field, which is read here
        // through reflection after each expansion.
        Field held = AudioService.class.getDeclaredField("playlist");
        held.setAccessible(true);
        M1.setCurrentPlaylist(playlist("e1"));
        M2.setCurrentPlaylist(playlist("e2"));
        M3.setCurrentPlaylist(playlist("e3"));
        for (Class<?> manager : new Class<?>[] {M1.class, M2.class, M3.class})
        {
            run(expand(manager));
            Playlist handed = (Playlist) held.get(null);
            // The manager's simple name is used as the failure message, so a failing assertion
            // shows which of the three managers failed.
            assertEquals(manager.getSimpleName(), "DJ Remix Offline 2", handed.tracks.get(handed.tracks.size() - 1).name);
        }
    }

    @Test
    public void expandAlsoSavesWhenAsked() throws Exception
    {
        M3.setCurrentPlaylist(playlist("p3"));
        // The expanded broadcast comes before the saved broadcast, and the stored status ends as
        // SAVED rather than EXPANDED.
        assertEquals("SAVED [PLAYLIST_EXPANDED PLAYLIST_ID=p3, PLAYLIST_SAVED FILENAME=ex]",
                run(expand(M3.class).putExtra(M3.EXTRA_FILENAME, "ex").putExtra(M3.EXTRA_SAVE_AFTER_EXPANDING, true)));
        assertEquals(describe(M3.getCurrentPlaylist()), describe(stored("ex")));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception
    {
        M1.setCurrentPlaylist(playlist("p4"));
        assertEquals("SAVED [PLAYLIST_SAVED FILENAME=sv]", run(intent(M1.class, M1.ACTION_SAVE).putExtra(M1.EXTRA_FILENAME, "sv")));
        // The file is compared against a new playlist("p4"), which shows that saving writes every
        // field unchanged, including the ones that expansion drops.
        assertEquals(describe(playlist("p4")), describe(stored("sv")));
    }

    @Test
    public void loadReadsTheSavedPlaylistBack() throws Exception
    {
        // The file is written directly through PlaylistStore, so only the manager's load path is
        // under test.
        new Playlist.PlaylistStore(playlist("p1")).save(app, "ld");
        assertEquals("FRESH [PLAYLIST_LOADED FILENAME=ld PLAYLIST_ID=p1]", run(M2.createLoadIntent(app, "ld")));
        assertEquals(describe(playlist("p1")), describe(M2.getCurrentPlaylist()));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception
    {
        assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED FILENAME=no STATUS=NOT_FOUND]", run(M2.createLoadIntent(app, "no")));

        // older than the default maximum age, a day; createLoadIntent asks for no age check
        java.nio.file.Files.write(app.getFileStreamPath("old").toPath(), "{\"timestamp\":0,\"id\":\"o\",\"title\":\"Old\",\"tracks\":[]}".getBytes());
        // An ACTION_LOAD intent built by hand carries no age override, so the file with timestamp
        // 0 is STALE; createLoadIntent then loads the same file as FRESH.
        assertEquals("STALE [PLAYLIST_NOT_LOADED FILENAME=old STATUS=STALE]",
                run(intent(M3.class, M3.ACTION_LOAD).putExtra(M3.EXTRA_FILENAME, "old")));
        assertEquals("FRESH [PLAYLIST_LOADED FILENAME=old PLAYLIST_ID=o]", run(M3.createLoadIntent(app, "old")));

        // An empty filename reports an ERROR broadcast with an empty FILENAME and the status
        // ERROR_LOADING.
        assertEquals("ERROR_LOADING [ERROR FILENAME= STATUS=ERROR_LOADING]", run(M1.createLoadIntent(app, "")));
    }

    @Test
    public void expandAndSaveFailWithoutPlaylistOrName() throws Exception
    {
        M3.setCurrentPlaylist(null);
        // The expand intent carries no filename, so the error broadcast has only a STATUS extra.
        assertEquals("ERROR_EXPANDING [ERROR STATUS=ERROR_EXPANDING]", run(expand(M3.class)));

        M1.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING [ERROR FILENAME=x STATUS=ERROR_SAVING]", run(intent(M1.class, M1.ACTION_SAVE).putExtra(M1.EXTRA_FILENAME, "x")));

        M3.setCurrentPlaylist(playlist("p6"));
        // With a playlist present, an empty filename alone is enough to make the save fail.
        assertEquals("ERROR_SAVING [ERROR FILENAME= STATUS=ERROR_SAVING]", run(intent(M3.class, M3.ACTION_SAVE).putExtra(M3.EXTRA_FILENAME, "")));
    }

    @Test
    public void cancelStopsTheQueuedLoadAndExpansion() throws Exception
    {
        new Playlist.PlaylistStore(playlist("p5")).save(app, "c");
        assertEquals("CANCELLED_LOADING [ERROR FILENAME=c STATUS=CANCELLED_LOADING]", cancelThen(M1.ACTION_CANCEL, M1.createLoadIntent(app, "c")));

        Playlist p7 = new Playlist("p7", "Title");
        M3.setCurrentPlaylist(p7);
        cancelThen(M3.ACTION_CANCEL, expand(M3.class));
        // A cancelled expansion reports the playlist id, and the current playlist stays the same
        // object, so the cancel left it untouched.
        assertEquals("ERROR PLAYLIST_ID=p7 STATUS=CANCELLED_EXPANDING", broadcasts.get(0));
        assertSame(p7, M3.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesReadTheStoredStatus()
    {
        String got = "";
        for (String status : new String[] {"LOADING", "EXPANDING", "SAVING", "SAVED"})
        {
            // The preferences file is named by the prefix with its last character removed, since
            // the regex ".$" drops that one character. Writing STATUS directly lets each query be
            // checked without running a job.
            app.getSharedPreferences(M2.getPrefix().replaceAll(".$", ""), 0).edit().putString("STATUS", status).commit();
            got += " " + M2.isLoadingOrExpanding(app) + "," + M2.isExpanding(app) + "," + M2.isSavingOrExpanding(app);
        }
        // LOADING counts only as loading-or-expanding, and EXPANDING counts for all three queries.
        // SAVING counts only as saving-or-expanding, and SAVED counts for none of them.
        assertEquals(" true,false,false true,true,true false,false,true false,false,false", got);
    }
}
