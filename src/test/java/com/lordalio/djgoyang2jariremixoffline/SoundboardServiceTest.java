/*
 * Drives SoundboardService with the same action intents the app sends it, started through AppHost,
 * and checks the playback state, the shadow MediaPlayer's state, source and position, the
 * foreground notification's text, and audio focus requests. setUp registers 1000 ms media for
 * track1, track2 and the web URL, and an IOException for track3. It also makes every shadow player
 * assert on calls that a real player would refuse in its current state, so a wrong order of player
 * calls fails the test. Helpers reach the private MediaPlayer inside service.player through
 * reflection.
 */
package com.lordalio.djgoyang2jariremixoffline;

import static com.lordalio.djgoyang2jariremixoffline.AudioService.PlaybackState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Plays sounds through SoundboardService, started with the intents the app sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    private static final String URL = "https://example.com/a.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each focus request and each abandoned request, so tests can check that
     * the service used its own audioFocusRequest.
     */
    private final ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));

    @Before
    public void setUp() throws Exception
    {
        AppHost.reset();
        for (String source : new String[] {track("track1"), track("track2"), URL})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(source)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(track("track3"))), new IOException("unreadable"));
        // calls a real MediaPlayer refuses in its current state throw
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
    }

    private static String track(String name)
    {
        return Playlist.TRACK_URI_PREFIX + name;
    }

    private SoundboardService run(String action, String uri, String title) throws Exception
    {
        // The action is the fixed soundboard prefix plus the given name, such as "PLAY" or "SKIP",
        // and the data URI is left null when none is given.
        Intent intent = new Intent("com.lordalio.djgoyang2jariremixoffline.soundboard.action." + action,
                uri == null ? null : Uri.parse(uri), app, SoundboardService.class);
        return AppHost.start(intent.putExtra(AudioService.EXTRA_TITLE, title));
    }

    private SoundboardService run(String action) throws Exception
    {
        return run(action, null, null);
    }

    private static MediaPlayer player(SoundboardService service) throws Exception
    {
        // The MediaPlayer is a private field of PlayerBackend, which is held by service.player.
        Field field = PlayerBackend.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service.player);
    }

    private static ShadowMediaPlayer media(SoundboardService service) throws Exception
    {
        return shadowOf(player(service));
    }

    private static String text(SoundboardService service)
    {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The result is null when the service has no foreground notification; otherwise it is the
        // notification's text, such as "One (Playing)".
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void play(long millis)
    {
        // Idling the main looper for this long advances the shadow player's position by the same
        // amount while it is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPlaysTheSoundFromTheStartWithFocusAndNotification() throws Exception
    {
        SoundboardService service = run("PLAY", track("track1"), "One");
        assertEquals(Playing, service.playbackState);
        assertEquals(STARTED, media(service).getState());
        assertEquals(Uri.parse(track("track1")), media(service).getSourceUri());
        assertEquals("One (Playing)", text(service));
        assertSame(service.audioFocusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        play(400);
        assertEquals(400, player(service).getCurrentPosition());
        run("PLAY", track("track1"), "One");
        assertEquals(Playing, service.playbackState);
        // A second PLAY of the same track starts over from position 0 instead of continuing.
        assertEquals(0, player(service).getCurrentPosition());
    }

    @Test
    public void pauseNoisyAndPauseIfPlayingPauseWhatPlaysAndPlayIfPausedResumes() throws Exception
    {
        SoundboardService service = run("PLAY", track("track1"), "One");
        run("PAUSE");
        assertEquals(Paused, service.playbackState);
        assertEquals(PAUSED, media(service).getState());
        // Pausing removes the foreground notification and gives up audio focus.
        assertNull(text(service));
        assertSame(service.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        run("PLAY_IF_PAUSED");
        assertEquals(Playing, service.playbackState);
        assertEquals(STARTED, media(service).getState());
        assertEquals("One (Playing)", text(service));

        // The noisy broadcast goes through the app, and idling delivers it to the service's
        // receiver, which pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.idle();
        assertEquals(PAUSED, media(service).getState());
        // A PLAY_IF_PAUSED carrying the same track's URI and no title still resumes.
        run("PLAY_IF_PAUSED", track("track1"), null);
        assertEquals(STARTED, media(service).getState());
        run("PAUSE_IF_PLAYING");
        assertEquals(PAUSED, media(service).getState());
    }

    @Test
    public void stopReleasesThePlayerFocusAndNotification() throws Exception
    {
        SoundboardService service = run("PLAY", track("track1"), "One");
        ShadowMediaPlayer media = media(service);
        run("STOP");
        assertEquals(Stopped, service.playbackState);
        assertNull(service.player);
        // The old shadow is held from before STOP, and it reaches END, which means the player was
        // released.
        assertEquals(END, media.getState());
        assertSame(service.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertNull(text(service));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void skipPlaysTheNextTrackOfThePlaylistAndRewindGoesBackToTheStart() throws Exception
    {
        Playlist playlist = new Playlist("p", "P");
        playlist.tracks.add(new AudioItem("One", null, track("track1"), "track1", null));
        playlist.tracks.add(new AudioItem("Two", null, track("track2"), "track2", null));
        // The playlist is handed to AudioService's static state, which SKIP reads to find the next
        // track.
        AudioService.onPlaylistLoaded(playlist);
        SoundboardService service = run("PLAY", track("track1"), "One");
        run("SKIP");
        assertEquals(Uri.parse(track("track2")), media(service).getSourceUri());
        assertEquals("Two (Playing)", text(service));
        play(300);
        // REWIND after 300 ms of playback returns to position 0 and keeps playing.
        run("REWIND");
        assertEquals(0, player(service).getCurrentPosition());
        assertEquals(STARTED, media(service).getState());
        run("SKIP");
        // A SKIP on the last track leaves track2 as the source.
        assertEquals(Uri.parse(track("track2")), media(service).getSourceUri());
    }

    @Test
    public void urlPlaysTheUrlItCarries() throws Exception
    {
        run("PLAY", track("track1"), "One");
        SoundboardService service = run("URL", URL, "Web");
        assertEquals(Uri.parse(URL), media(service).getSourceUri());
        assertEquals(STARTED, media(service).getState());
        assertEquals("Web (Playing)", text(service));
    }

    @Test
    public void losingFocusPausesAndBindingHandsBackTheService() throws Exception
    {
        SoundboardService service = run("PLAY", track("track1"), "One");
        // The listener registered with the last focus request is called directly to simulate
        // losing focus.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Paused, service.playbackState);
        assertEquals(PAUSED, media(service).getState());
        // Binding returns a LocalBinder that hands back this same service instance.
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent(app, SoundboardService.class))).getService());
    }

    @Test
    public void stateRulesHoldAndNothingPlaysWithoutFocusOrAReadableSource() throws Exception
    {
        // With nothing ever played, neither PAUSE nor PLAY_IF_PAUSED creates a player.
        SoundboardService service = run("PAUSE");
        run("PLAY_IF_PAUSED");
        assertEquals(Stopped, service.playbackState);
        assertNull(service.player);
        // Because the source throws on load, PLAY ends Stopped with no player, and the focus it
        // took is abandoned again.
        run("PLAY", track("track3"), "Three");
        assertEquals(Stopped, service.playbackState);
        assertNull(service.player);
        assertSame(service.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());

        run("PLAY", track("track1"), "One");
        Notification shown = shadowOf(service).getLastForegroundNotification();
        run("PLAY_IF_PAUSED");
        // PLAY_IF_PAUSED while already playing leaves the same notification object, so nothing is
        // posted again.
        assertSame(shown, shadowOf(service).getLastForegroundNotification());
        run("PAUSE");
        // A PLAY_IF_PAUSED naming a different track than the paused one does not resume.
        run("PLAY_IF_PAUSED", track("track2"), null);
        assertEquals(Paused, service.playbackState);
        // Once focus is refused, resuming fails and the player stays paused.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        run("PLAY_IF_PAUSED");
        assertEquals(PAUSED, media(service).getState());
        run("STOP");
        // The refused focus response set above is still in effect, so this PLAY also ends Stopped,
        // with no player and no notification.
        run("PLAY", track("track2"), "Two");
        assertEquals(Stopped, service.playbackState);
        assertNull(service.player);
        assertNull(text(service));
    }
}
