/*
 * Drives the app's player through the calls the core makes and checks the results under
 * Robolectric. The calls are loading with metadata, pause, play, stop, audio settings and track
 * indexes. The results are the ExoPlayer's state, the activity's window flag and content views,
 * and the shadow AudioManager's focus requests. Focus changes are delivered by calling the
 * listener of the last focus request directly, so a test can change focus only after a load has
 * requested it. The equalizer and loudness enhancer are private to the player and are read by
 * reflection. Each action is followed by idle() or runUntil before anything is asserted.
 */
package com.velrilix.jellytau;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.TrackSelector;

import com.velrilix.jellytau.player.JellyTauPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Video playback, audio focus, audio settings and track selection as the core drives the player. */
public class VideoPlaybackTest extends HostTestBase {

    private static ExoPlayer exo() {
        return player().getExoPlayer();
    }

    private static ShadowAudioManager audio() {
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    private static AudioManager.OnAudioFocusChangeListener focusListener() {
        // Uses the most recent focus request, so it sees the listener the player registered on its
        // latest load or play.
        return audio().getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    }

    private static String vtt(String text) throws IOException {
        File f = File.createTempFile("subs", ".vtt");
        f.deleteOnExit();
        // Writes a WebVTT file with one cue from 0 to 5 seconds whose text is the given string.
        Files.writeString(f.toPath(), "WEBVTT\n\n00:00.000 --> 00:05.000\n" + text + "\n");
        // Returns one subtitle entry for the JSON array the load takes, with the language set to
        // the same string, so vtt("en") becomes a text track whose format language is "en".
        return "{\"url\":\"" + f.toURI() + "\",\"language\":\"" + text + "\"}";
    }

    private static void load(String type, String subs) throws IOException {
        // Loads a 10-second WAV, with 10000 ms passed both to wav and as the duration. The type
        // ("video" or "audio") and the subtitle array are passed through unchanged.
        player().loadWithMetadata(wav(10000), "id1", "Title", "Artist", "Album", null, 10000L, type, subs, false);
        idle();
    }

    private static List<Tracks.Group> groups(int type) {
        // Keeps ExoPlayer's group order, so the subtitle tests can match index n of the text
        // groups to the nth entry they loaded.
        return exo().getCurrentTracks().getGroups().stream().filter(g -> g.getType() == type).collect(Collectors.toList());
    }

    private static TrackSelector selector() {
        return exo().getTrackSelector();
    }

    private static void focus(int change) {
        focusListener().onAudioFocusChange(change);
        idle();
    }

    private boolean screenKeptOn() {
        idle();
        // The window flag is read after idle(), so a pause or load has already been applied to the
        // window.
        return (activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void videoShowsUnderTheWebViewKeepsScreenOnAndStopDetaches() throws IOException {
        load("video", "[" + vtt("en") + "]");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The children run bottom to top: the surface at 0, subtitles at 1 and the web view at 2,
        // so the video is drawn beneath the web page.
        assertSame(player().getSurfaceView(), content.getChildAt(0));
        assertSame(player().getSubtitleView(), content.getChildAt(1));
        assertTrue(content.getChildAt(2) instanceof WebView);
        runUntil("video playing", () -> exo().isPlaying());
        assertEquals(1, groups(C.TRACK_TYPE_TEXT).size());
        assertEquals("en", groups(C.TRACK_TYPE_TEXT).get(0).getTrackFormat(0).language);
        assertTrue(screenKeptOn());

        player().pause();
        idle();
        assertFalse(screenKeptOn());

        // Captured before stop, so the check below proves that the same request object is the one
        // abandoned.
        AudioFocusRequest request = audio().getLastAudioFocusRequest().audioFocusRequest;
        player().stop();
        idle();
        // Only the web view is left after stop, so both the surface and the subtitle view were
        // removed.
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof WebView);
        assertSame(request, audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void delayedFocusHoldsVideoUntilGain() throws IOException {
        // The shadow answers the next request as delayed, so after loading, playWhenReady must
        // stay false until a GAIN arrives.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        load("video", "[]");
        runUntil("media loaded", () -> coreCount("onMediaLoaded") > 0);
        assertFalse(exo().getPlayWhenReady());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        runUntil("video playing", () -> exo().isPlaying());
    }

    @Test
    public void refusedFocusHoldsVideoAndALossDropsTheHold() throws IOException {
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        load("video", "[]");
        assertFalse(exo().getPlayWhenReady());
        // A transient loss while focus was refused clears the pending hold, so the later GAIN does
        // not start playback.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(exo().getPlayWhenReady());
    }

    @Test
    public void duckLowersLossPausesAndRefusedPlayWaitsForGain() throws IOException {
        load("video", "[]");
        runUntil("video playing", () -> exo().isPlaying());
        // Ducking only lowers the volume to 0.3 and keeps playing. A full loss then pauses.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, exo().getVolume(), 0f);
        assertTrue(exo().getPlayWhenReady());

        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(exo().getPlayWhenReady());

        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // A play while focus is refused does not start playback. The later GAIN both resumes it
        // and restores the volume to 1.
        player().play();
        idle();
        assertFalse(exo().getPlayWhenReady());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, exo().getVolume(), 0f);
        runUntil("video playing again", () -> exo().isPlaying());
    }

    /** The host's effects (SDK 35) are not listed by ShadowAudioEffect, so read the player's own. */
    private static Equalizer equalizer() {
        return ReflectionHelpers.getField(player(), "equalizer");
    }

    private static float gain() {
        // getTargetGain is in millibels, so 600 is +6 dB for "loud", -600 for "quiet" and 0 for
        // "medium".
        return ReflectionHelpers.<LoudnessEnhancer>getField(player(), "loudnessEnhancer").getTargetGain();
    }

    private static void settings(String json) {
        player().setAudioSettings(json);
        idle();
    }

    @Test
    public void audioSettingsSetEqualizerLoudnessAndGapless() {
        // Ten gains in dB, one for each canonical centre from 31 to 16000 Hz, as listed in the
        // resampleBands test.
        String eq = "\"equalizerEnabled\":true,\"equalizerBands\":[1,2.5,3,-20,5,6.25,7,8,9,20]";
        settings("{" + eq + ",\"normalizeVolume\":true,\"volumeLevel\":\"loud\",\"gaplessPlayback\":false}");
        // gaplessPlayback false turns on pausing at item ends. The second settings call omits the
        // key and gives false.
        assertTrue(exo().getPauseAtEndOfMediaItems());
        assertEquals(600, gain(), 0f);
        Equalizer equalizer = equalizer();
        assertTrue(equalizer.getEnabled());

        // The host's equalizer has no level range and no centres: give it a device's five bands.
        equalizer.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1500});
        int[] centresHz = {60, 375, 910, 3600, 14000};
        for (int b = 0; b < centresHz.length; b++) {
            // Equalizer centre frequencies are in milliHertz, hence the ×1000.
            equalizer.setParameter(new int[] {Equalizer.PARAM_CENTER_FREQ, b}, new int[] {centresHz[b] * 1000});
        }
        settings("{" + eq + ",\"normalizeVolume\":true,\"volumeLevel\":\"quiet\"}");
        short[] levels = new short[5];
        for (short b = 0; b < 5; b++) levels[b] = equalizer.getBandLevel(b);
        // 62 Hz; 375 Hz ties 250 and 500 Hz and keeps 250 (clamped); 1000, 4000, 16000 Hz (clamped).
        assertArrayEquals(new short[] {250, -1500, 625, 800, 1500}, levels);
        assertEquals(-600, gain(), 0f);
        assertFalse(exo().getPauseAtEndOfMediaItems());

        // A new audio session gets new effects with the last settings.
        exo().setAudioSessionId(7);
        idle();
        assertNotSame(equalizer, equalizer());
        assertTrue(equalizer().getEnabled());
        assertEquals(-600, gain(), 0f);

        // Without equalizerEnabled the equalizer is turned off, and "medium" sets the gain to 0.
        settings("{\"normalizeVolume\":true,\"volumeLevel\":\"medium\"}");
        assertEquals(0, gain(), 0f);
        assertFalse(equalizer().getEnabled());
    }

    @Test
    public void resampleBandsGivesFlatZerosForEmptyInputs() {
        int[] canonical = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
        // Empty input bands give one flat 0 for each device centre, and no device centres give an
        // empty result.
        assertArrayEquals(new float[] {0f, 0f}, JellyTauPlayer.resampleBands(new float[0], canonical, new int[] {60, 1000}), 0f);
        assertEquals(0, JellyTauPlayer.resampleBands(new float[] {3f}, canonical, new int[0]).length);
    }

    @Test
    public void subtitleAndAudioTrackIndexesPickGroups() throws IOException {
        load("video", "[" + vtt("en") + "," + vtt("fr") + "]");
        runUntil("two subtitle groups", () -> groups(C.TRACK_TYPE_TEXT).size() == 2);
        List<Tracks.Group> text = groups(C.TRACK_TYPE_TEXT);

        // Index 1 puts an override on the second text group, which is fr.
        player().setSubtitleTrack(1);
        idle();
        TrackSelectionParameters p = selector().getParameters();
        assertTrue(p.overrides.containsKey(text.get(1).getMediaTrackGroup()));

        // -1 disables the text type and drops the earlier override.
        player().setSubtitleTrack(-1);
        idle();
        p = selector().getParameters();
        assertTrue(p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertFalse(p.overrides.containsKey(text.get(1).getMediaTrackGroup()));

        // Index 0 re-enables text and overrides the first (en) group, which then becomes selected.
        player().setSubtitleTrack(0);
        idle();
        p = selector().getParameters();
        assertFalse(p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertTrue(p.overrides.containsKey(text.get(0).getMediaTrackGroup()));
        runUntil("english subtitles selected", () -> groups(C.TRACK_TYPE_TEXT).get(0).isSelected());

        Tracks.Group audioGroup = groups(C.TRACK_TYPE_AUDIO).get(0);
        player().setAudioTrack(0);
        idle();
        p = selector().getParameters();
        assertTrue(p.overrides.containsKey(audioGroup.getMediaTrackGroup()));

        // Indexes beyond the groups loaded here change nothing, so the parameters still equal the
        // last ones read.
        player().setSubtitleTrack(2);
        player().setAudioTrack(1);
        idle();
        assertEquals(p, selector().getParameters());
    }

    @Test
    public void videoWithNoAudioSelectedPicksTheFirstSupportedTrack() throws IOException {
        // Audio is disabled before any load, so the test can check whether each type of load keeps
        // or undoes that.
        selector().setParameters(selector().getParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        load("audio", "[]");
        runUntil("audio playing", () -> exo().isPlaying());
        // An audio load leaves the audio type disabled.
        assertTrue(selector().getParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        assertFalse(screenKeptOn()); // only video keeps the screen on

        load("video", "[]");
        // A video load re-enables audio and overrides the first audio group, which is then
        // selected.
        runUntil("audio picked", () -> groups(C.TRACK_TYPE_AUDIO).size() == 1 && groups(C.TRACK_TYPE_AUDIO).get(0).isSelected());
        TrackSelectionParameters p = selector().getParameters();
        assertFalse(p.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        assertTrue(p.overrides.containsKey(groups(C.TRACK_TYPE_AUDIO).get(0).getMediaTrackGroup()));
    }
}
