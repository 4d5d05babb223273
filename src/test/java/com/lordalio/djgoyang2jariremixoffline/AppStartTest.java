/*
 * Starts the launcher activity twice in Robolectric: once with nothing stored and once after the
 * first run has saved its playlist. Each time it runs the services the activity recorded, reads
 * the grid and expects the same two track names in the same order. The second start must also
 * report FRESH as its load status.
 */
package com.lordalio.djgoyang2jariremixoffline;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app (the README's start command): launches the launcher, runs the services it starts
 * and prints the screen's title and the tracks its grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Before
    public void setUp() throws Exception
    {
        // Clears services and broadcast receivers left over from an earlier test, so the first
        // start really begins empty.
        AppHost.reset();
    }

    /**
     * Reads only the children the RecyclerView has laid out, and treats each one as a TextView.
     */
    static List<String> gridNames(android.app.Activity activity)
    {
        ViewGroup grid = activity.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i)).getText().toString());
        return names;
    }

    @Test
    public void launcherShowsItsTracksOnFirstAndLaterStarts() throws Exception
    {
        ActivityController<Audioplayer_1587136274_7f94acaaf9> first = Robolectric.buildActivity(Audioplayer_1587136274_7f94acaaf9.class).setup();
        // Robolectric only records the services that setup started; they have to run here before
        // the grid holds tracks.
        AppHost.runStartedServices();
        System.out.println("Screen: " + first.get().getTitle());
        for (String name : gridNames(first.get()))
            System.out.println("  track: " + name);
        List<String> expected = java.util.Arrays.asList("DJ Goyang 2 Jari Remix", "DJ Goyang 2 Jari Slow");
        // The check is on order too: the grid must show these names in this sequence.
        assertEquals(expected, gridNames(first.get()));
        first.destroy();

        // a later start loads the playlist saved by the first
        Audioplayer_1587136274_7f94acaaf9_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1587136274_7f94acaaf9 later = Robolectric.setupActivity(Audioplayer_1587136274_7f94acaaf9.class);
        // The new activity records its own service starts, so they must be run again.
        AppHost.runStartedServices();
        assertEquals(expected, gridNames(later));
        // The load status is read from the later activity after its services have run.
        assertEquals(LoadStatus.FRESH, Audioplayer_1587136274_7f94acaaf9_PlaylistManager.readStatus(later));
    }
}
