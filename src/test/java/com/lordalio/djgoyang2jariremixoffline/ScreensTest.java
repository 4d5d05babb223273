/*
 * Exercises the launcher player and the second player under Robolectric: the grid's column count
 * on large and normal screens, a tap that starts SoundboardService, long-press track info dialogs,
 * the options menu, and reloading the second player's saved playlist. start() sets an activity up
 * and then runs the services it started, so playlist jobs have finished before the grid is read.
 * longPress waits for the progress dialog with id 3 to go away and then reads whichever dialog was
 * shown last.
 */
package com.lordalio.djgoyang2jariremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The two player screens: columns, a tap, track info, the options menu, the second screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    private static final Class<Audioplayer_1587136274_7f94acaaf9> LAUNCHER = Audioplayer_1587136274_7f94acaaf9.class;
    private static final Class<Audioplayer_1587136346_2838f78d37> SECOND = Audioplayer_1587136346_2838f78d37.class;

    @Before
    public void setUp() throws Exception
    {
        AppHost.reset();
    }

    /** Launches the activity from the manifest and runs the services it starts. */
    private static <A extends Activity> A start(Class<A> type) throws Exception
    {
        A activity = Robolectric.setupActivity(type);
        // Running the started services lets the playlist jobs the activity queued finish, so the
        // grid holds its tracks.
        AppHost.runStartedServices();
        return activity;
    }

    private static ViewGroup grid(Activity activity)
    {
        return activity.findViewById(R.id.recyclerView);
    }

    /** Lays the launcher's grid out twice as wide as the screen: cells of (screen width / 2) then take 4 columns. */
    private static int columnsOfGridTwiceTheScreenWide()
    {
        ActivityController<Audioplayer_1587136274_7f94acaaf9> controller = Robolectric.buildActivity(LAUNCHER).create();
        ViewGroup grid = grid(controller.get());
        // The width is set after create but before the activity starts and becomes visible, so the
        // first layout pass already uses it.
        grid.getLayoutParams().width = 2 * controller.get().getResources().getDisplayMetrics().widthPixels;
        controller.start().postCreate(null).resume().visible();
        AppHost.idle();
        // This confirms the layout really applied the doubled width before the span count is read.
        assertEquals(grid.getLayoutParams().width, grid.getWidth());
        return ((GridLayoutManager) ((RecyclerView) grid).getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void gridTakesTheCalculatedColumnsOnlyOnALargeScreen() throws Exception
    {
        assertEquals(4, columnsOfGridTwiceTheScreenWide());
        // Under the normal qualifier, the same doubled width yields 2 columns instead of the 4
        // calculated on a large screen.
        RuntimeEnvironment.setQualifiers("normal");
        assertEquals(2, columnsOfGridTwiceTheScreenWide());
    }

    @Test
    public void tapPlaysTheTrack() throws Exception
    {
        Activity launcher = start(LAUNCHER);
        // The child at index 1 is the second track, so the expected URI ends in track2 and the
        // expected title is "DJ Goyang 2 Jari Slow".
        grid(launcher).getChildAt(1).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Uri track = Uri.parse(Playlist.TRACK_URI_PREFIX + "track2");
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals(track, play.getData());
        // The shadow player plays only sources registered with media info; this one lasts 1000 ms
        // and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(launcher, track), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundboardService service = AppHost.start(play);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("DJ Goyang 2 Jari Slow", service.getCurrentTitle());
    }

    /**
     * Long-presses the grid's view at index (pointed at url unless null), waits until the track info request's
     * result has removed the progress dialog, and returns the text of the info dialog shown, or null when none came.
     */
    private static String longPress(Activity activity, int index, String url) throws Exception
    {
        View view = grid(activity).getChildAt(index);
        // The item in the view's tag is pointed at another URL, so the same grid cell can test an
        // untagged file and a missing file.
        if (url != null)
            ((AudioItem) view.getTag()).downloadUrl = url;
        view.performLongClick();
        // Dialog id 3 is the progress dialog that the long press shows while the info request
        // runs.
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress.isShowing());
        // The loop idles between checks and gives up after ten seconds; the assertNull below then
        // turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(activity).getDialogById(3) != null && System.currentTimeMillis() < end; AppHost.idle())
            Thread.sleep(2);
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        // If the latest dialog is still the progress dialog, no info dialog appeared, which is the
        // missing-file case.
        if (info == progress)
            return null;
        assertTrue(info.isShowing());
        return shadowOf((AlertDialog) info).getMessage().toString();
    }

    /** Track info of the tagged first track, of a file with no tag (untagged: a format of its URL) and of a missing file. */
    private static void checkTrackInfo(Class<? extends Activity> type, String tagged, String untagged) throws Exception
    {
        Activity activity = start(type);
        assertEquals(tagged, longPress(activity, 0, null));
        File plain = new File(activity.getFilesDir(), "plain.mp3");
        try (FileOutputStream out = new FileOutputStream(plain))
        {
            // The file holds plain text rather than audio, so it has no tag, and only the item's
            // own fields can appear in the info.
            out.write("no tag, just sound".getBytes("UTF-8"));
        }
        String url = Uri.fromFile(plain).toString();
        // The untagged pattern's %s is replaced by the file URL; for the launcher the expected
        // text becomes "Tracking ID: track2\nURL: " followed by that URL.
        assertEquals(String.format(untagged, url), longPress(activity, 1, url));
        // The toast record is reset so the check below sees only the toast raised by the missing
        // file.
        ShadowToast.reset();
        assertNull(longPress(activity, 1, Uri.fromFile(new File(activity.getFilesDir(), "missing.mp3")).toString()));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTagAndItemFieldsInBothPlayers() throws Exception
    {
        // The launcher lists the tracking id, the tag's genre and date, and the URL. The second
        // player lists the name and the tag's title, author and description. Untagged files show
        // only the item's fields.
        checkTrackInfo(LAUNCHER, "Tracking ID: track1\nGenre: Remix\nDate: 2020\nURL: " + Playlist.TRACK_URI_PREFIX + "track1",
                "Tracking ID: track2\nURL: %s");
        checkTrackInfo(SECOND, "Name: DJ Remix Offline 1\nTitle: DJ Remix Offline 1\nAuthor: Lordalio\nDescription: Remix offline, part one",
                "Name: DJ Remix Offline 2\nDescription: Remix offline, part two");
    }

    @Test
    public void optionsMenuSharesAndOpensTheOtherPlayer() throws Exception
    {
        Activity launcher = start(LAUNCHER);
        Menu menu = shadowOf(launcher).getOptionsMenu();
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("DJ Goyang 2 Jari Remix Offline https://play.google.com/store/apps/details?id=" + launcher.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(menu.performIdentifierAction(R.id.menu_audioplayer_1587136346_2838f78d37, 0));
        assertEquals(SECOND.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondPlayerShowsItsOwnTracksOnFirstAndLaterStarts() throws Exception
    {
        List<String> tracks = Arrays.asList("DJ Remix Offline 1", "DJ Remix Offline 2");
        Activity first = start(SECOND);
        assertEquals("DJ Remix Offline", first.getTitle().toString());
        assertEquals(tracks, AppStartTest.gridNames(first));
        // a later start loads the playlist saved by the first
        Audioplayer_1587136346_2838f78d37_PlaylistManager.setCurrentPlaylist(null);
        Activity later = start(SECOND);
        assertEquals(tracks, AppStartTest.gridNames(later));
        // FRESH confirms the second start loaded the saved file rather than expanding the arrays
        // again.
        assertEquals(LoadStatus.FRESH, Audioplayer_1587136346_2838f78d37_PlaylistManager.readStatus(later));
    }
}
