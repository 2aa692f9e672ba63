/*
 * Wraps one ExoPlayer for the app and passes its events to native code through external callbacks,
 * while the native side drives it through the public control methods. Each control method posts
 * its work to the main looper, so commands run in the order they were posted and only after the
 * method returns. A load records the media type first, and that type decides whether a TextureView
 * and SubtitleView are built and audio focus is requested by hand (video), or the views are
 * cleared and the player manages focus itself (audio). Player listener events produce the native
 * state, position, error and ended callbacks, refresh the playback-service notification and update
 * the screen-wake state. The companion object loads the native library and holds the single
 * instance; initialize must run before getInstance. It also maps canonical equalizer gains onto
 * the device's bands.
 */
package com.velrilix.jellytau.player

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.accessibility.CaptioningManager
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.velrilix.jellytau.PlatformApi
import com.velrilix.jellytau.VideoOverlayManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/** Singleton managing ExoPlayer lifecycle and bridging to Rust via JNI. */
internal class JellyTauPlayer(val appContext: Context) {
    /**
     * Chosen on each loadWithMetadata. VIDEO turns on the TextureView, manual audio focus, the
     * screen-wake flag and the missing-audio recovery in onTracksChanged. AUDIO clears the surface
     * and leaves focus to the player. stop resets the type to AUDIO.
     */
    enum class MediaType {
        AUDIO,
        VIDEO,
    }

    /**
     * Every public control method posts its work here, so calls arriving from other threads run on
     * the main looper in posting order rather than inline.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Main-dispatcher scope for the position ticker and the artwork loads. The SupervisorJob keeps
     * one failed child from cancelling the others, and release cancels the whole scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * At most one ticker exists: startPositionUpdates cancels the previous job before it launches
     * a new one, and stopPositionUpdates cancels the job and clears the field.
     */
    private var positionUpdateJob: Job? = null
    /**
     * Sent with every native state change so the native side can tell which item an event belongs
     * to. It is null after stop, which reports idle with a null id.
     */
    private var currentMediaId: String? = null

    // Video surface view
    private var videoView: TextureView? = null
    // Subtitles are rendered in-app over the video.
    var subtitleView: SubtitleView? = null
        private set
    /**
     * Wraps the TextureView's SurfaceTexture. It is created in onSurfaceTextureAvailable after any
     * earlier one is released, and released again on destroy, so only one Surface is held at a
     * time.
     */
    private var videoSurface: Surface? = null
    /**
     * Written only by loadWithMetadata and stop. The plain load overloads therefore keep whatever
     * type the previous load set.
     */
    private var currentMediaType: MediaType = MediaType.AUDIO
    /**
     * Stays null until setAudioSettings parses a JSON object. After a session change, the effects
     * are re-applied only when this is set.
     */
    private var lastAudioSettings: org.json.JSONObject? = null

    // Playback notification data
    private var currentTitle: String = ""
    private var currentArtist: String = ""
    private var currentAlbum: String? = null
    /**
     * Taken from the caller in loadWithMetadata, not read from the player, and passed to the
     * notification as given. It is 0 until the first loadWithMetadata.
     */
    private var currentDurationMs: Long = 0
    /**
     * The artwork coroutine compares its own URL against this field, so a bitmap that arrives for
     * an earlier item is dropped.
     */
    private var currentArtworkUrl: String? = null

    /** Current album art bitmap (if loaded) */
    var currentArtworkBitmap: android.graphics.Bitmap? = null
        /**
         * Reset to null on each loadWithMetadata and filled only by the artwork coroutine, and
         * only while its URL is still the current one.
         */
        private set

    // Guards against duplicate onPlaybackEnded calls (can be triggered by
    // repeated STATE_ENDED events or double-fires on some content)
    private var endedNotified = false

    // Android native audio effects, attached on the player's audio session.
    // Each effect is tried independently, so an equalizer failure can't take the
    // normalizer down with it, and vice versa.
    private var equalizer: Equalizer? = null
    /**
     * Both effects are created on first enable and then reused. releaseAudioEffects sets both
     * fields to null, so the next apply builds fresh effects on the current session.
     */
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Called from setAudioSettings and, with the cached settings, after a session change. While
     * the session id is 0 nothing is created; the settings wait in lastAudioSettings, and the next
     * session-change callback applies them.
     */
    private fun applyAudioEffects(settings: org.json.JSONObject) {
        val sessionId = exoPlayer.audioSessionId
        if (sessionId == 0) return // no audio session yet
        try {
            applyEqualizer(sessionId, settings)
        } catch (e: Exception) {
            Log.e(TAG, "Equalizer unavailable on this device", e)
        }
        try {
            applyNormalization(sessionId, settings)
        } catch (e: Exception) {
            Log.e(TAG, "LoudnessEnhancer unavailable on this device", e)
        }
    }

    /**
     * A disable only switches off an existing equalizer, so a later enable reuses the same
     * instance. An enabled setting with a missing or empty band array creates the effect and then
     * turns it off. Otherwise each device band gets the gain of its nearest canonical band,
     * converted to millibels and clamped to the device's range.
     */
    private fun applyEqualizer(sessionId: Int, settings: org.json.JSONObject) {
        if (!settings.optBoolean("equalizerEnabled", false)) {
            equalizer?.enabled = false
            return
        }
        // Created before the band array is checked, so enabling with zero bands still allocates
        // the effect and then disables it below.
        val eq = equalizer ?: Equalizer(EFFECT_PRIORITY, sessionId).also { equalizer = it }
        val bands = settings.optJSONArray("equalizerBands")
        val count = bands?.length() ?: 0
        // Gains are in dB, and entries that are not numbers read as 0.0. The !! cannot fail: when
        // bands is null, count is 0 and the lambda never runs.
        val canonicalGains = FloatArray(count) { i -> bands!!.optDouble(i, 0.0).toFloat() }
        if (count == 0) {
            eq.enabled = false
            return
        }
        // The device's bands need not sit at the canonical frequencies, so resample by
        // nearest centre frequency instead of applying the bands positionally.
        val deviceCount = eq.numberOfBands.toInt()
        // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz to match the canonical
        // table; a band centred at 60000 mHz becomes 60 Hz.
        val deviceCentresHz = IntArray(deviceCount) { b -> eq.getCenterFreq(b.toShort()) / 1000 }
        // A two-element array holding the lowest and highest band level in millibels.
        val range = eq.bandLevelRange
        val perBand = resampleBands(canonicalGains, CANONICAL_BAND_CENTRES_HZ, deviceCentresHz)
        for (b in 0 until deviceCount) {
            // Converts dB to millibels: 3.5 dB becomes 350 mB. A 20 dB gain becomes 2000 mB, which
            // on a device whose range were -1500..1500 is clamped to 1500 before the Short
            // conversion.
            val mb = (perBand[b] * 100f).coerceIn(range[0].toFloat(), range[1].toFloat()).toInt().toShort()
            eq.setBandLevel(b.toShort(), mb)
        }
        eq.enabled = true
    }

    /**
     * As with the equalizer, a disable only switches off an existing enhancer. When enabled,
     * volumeLevel picks the target gain in millibels: loud is +600 (6 dB), quiet is -600, and
     * normal or any unrecognised value gives 0.
     */
    private fun applyNormalization(sessionId: Int, settings: org.json.JSONObject) {
        if (!settings.optBoolean("normalizeVolume", false)) {
            loudnessEnhancer?.enabled = false
            return
        }
        val le = loudnessEnhancer ?: LoudnessEnhancer(sessionId).also { loudnessEnhancer = it }
        le.setTargetGain(
            when (settings.optString("volumeLevel", "normal")) {
                "loud" -> 600
                "quiet" -> -600
                else -> 0
            },
        )
        le.enabled = true
    }

    /**
     * Called on an audio session change and from release. Both fields are set to null even when a
     * release throws, so the next apply creates new effects instead of touching a failed one.
     */
    private fun releaseAudioEffects() {
        // Each release is isolated: a stuck equalizer must not stop the normalizer
        // being released too (and vice versa).
        try {
            equalizer?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Equalizer release failed", e)
        }
        try {
            loudnessEnhancer?.release()
        } catch (e: Exception) {
            Log.w(TAG, "LoudnessEnhancer release failed", e)
        }
        equalizer = null
        loudnessEnhancer = null
    }

    // Activity reference for Surface attachment
    private var currentActivity: WeakReference<android.app.Activity>? = null

    /**
     * Shared between the load calls and the load-error policy. Each load calls onLoad before
     * prepare, and playerMayRetry is read whenever a load fails.
     */
    private val streamRetry = StreamRetryDecision()

    /**
     * Assigned once in init and never replaced. It is public, so other classes can read player
     * state from it directly.
     */
    val exoPlayer: ExoPlayer

    /**
     * Builds the player with a custom load-error policy and one listener. Both read fields that
     * later load calls set, so they act on whatever item is current when an error or event
     * arrives.
     */
    init {
        // Music content with player-managed focus (the true flag below) is the starting setup;
        // loadWithMetadata replaces both for each item.
        val audioAttributes =
            AudioAttributes
                .Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()

        // A stream that cannot be resumed in place declines the player's own retry, so the
        // error surfaces at once and the backend can re-open the stream. Every other load
        // keeps the default retry behaviour.
        val loadErrorHandlingPolicy =
            object : DefaultLoadErrorHandlingPolicy() {
                // Returning C.TIME_UNSET tells ExoPlayer not to retry. The load error then becomes
                // a player error and reaches onPlayerError, which reports it through
                // nativeOnError.
                override fun getRetryDelayMsFor(
                    loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
                ): Long {
                    // playerMayRetry is consulted on every load error. streamRetry.onLoad is
                    // called for each load and loadWithMetadata before the new item is prepared,
                    // so it reflects the current stream.
                    if (!streamRetry.playerMayRetry) {
                        android.util.Log.w(
                            TAG,
                            "Load error on a stream that cannot be resumed in place — " +
                                "declining the player's retry so the backend can re-open it: " +
                                "${loadErrorInfo.exception}",
                        )
                        return C.TIME_UNSET
                    }
                    // Every other stream gets the default delay, so ordinary network failures are
                    // retried by the player as usual.
                    return super.getRetryDelayMsFor(loadErrorInfo)
                }
            }

        // Enable extension decoders as fallback.
        exoPlayer =
            ExoPlayer
                .Builder(appContext)
                .setRenderersFactory(
                    DefaultRenderersFactory(appContext)
                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON),
                ).setMediaSourceFactory(
                    DefaultMediaSourceFactory(appContext)
                        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy),
                ).setAudioAttributes(audioAttributes, true)
                .setHandleAudioBecomingNoisy(true)
                .build()

        // A single listener turns player events into native callbacks, wake-state changes,
        // notification refreshes, view resizing and the audio-track recovery for video.
        exoPlayer.addListener(
            object : Player.Listener {
                // If setAudioSettings has never been called, the effects are only released here,
                // not recreated.
                override fun onAudioSessionIdChanged(audioSessionId: Int) {
                    Log.d(TAG, "▶▶▶ AUDIO SESSION ID CHANGED: $audioSessionId")
                    // Effects are bound to the old session; re-attach them to the new one.
                    releaseAudioEffects()
                    lastAudioSettings?.let { applyAudioEffects(it) }
                }

                // Cues go straight to the in-app SubtitleView. When no view exists, as during
                // audio playback or after clearVideoSurface, they are dropped.
                override fun onCues(cueGroup: CueGroup) {
                    subtitleView?.setCues(cueGroup.cues)
                }

                // READY reports the duration and the current play state, BUFFERING reports 0
                // percent, and ENDED stops the ticker and notifies native at most once per load.
                // IDLE only logs.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    val statusName =
                        when (playbackState) {
                            Player.STATE_IDLE -> "IDLE"
                            Player.STATE_BUFFERING -> "BUFFERING"
                            Player.STATE_READY -> "READY"
                            Player.STATE_ENDED -> "ENDED"
                            else -> "UNKNOWN"
                        }
                    Log.d(TAG, "▶ State: $statusName | playWhenReady=${exoPlayer.playWhenReady} | isPlaying=${exoPlayer.isPlaying}")

                    when (playbackState) {
                        Player.STATE_IDLE -> Log.d(TAG, "▶ Player idle")
                        Player.STATE_BUFFERING -> {
                            Log.d(TAG, "▶ Buffering...")
                            // Always reports 0 percent; no buffered fraction is computed here.
                            nativeOnBuffering(0)
                        }
                        Player.STATE_READY -> {
                            // Check duration immediately - it should now be available
                            val duration = exoPlayer.duration / 1000.0
                            Log.d(TAG, "▶ Media ready! Duration: $duration seconds")
                            // ExoPlayer durations are in milliseconds, so dividing by 1000.0 gives
                            // seconds: 215500 ms becomes 215.5.
                            nativeOnMediaLoaded(duration)
                            // READY can arrive while paused, for example when a video was refused
                            // audio focus, so the state comes from isPlaying instead of being
                            // assumed to be playing.
                            val state = if (exoPlayer.isPlaying) "playing" else "paused"
                            nativeOnStateChanged(state, currentMediaId)
                            updatePlaybackServiceNotification(exoPlayer.isPlaying)
                        }
                        // The flag is reset only by load and loadWithMetadata. Seeking back and
                        // playing the same item to its end again therefore does not notify native
                        // a second time.
                        Player.STATE_ENDED -> {
                            Log.d(TAG, "▶ Playback ended")
                            // The ticker stops here too, because ENDED may come without a separate
                            // isPlaying change having stopped it first.
                            stopPositionUpdates()
                            if (!endedNotified) {
                                endedNotified = true
                                nativeOnPlaybackEnded()
                            } else {
                                Log.d(TAG, "▶ Playback ended already notified - ignoring")
                            }
                        }
                    }
                }

                // During playback this is where the position ticker starts and stops, and where
                // the screen is kept awake only while video is actually playing. Each change also
                // refreshes the notification.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    Log.d(TAG, "▶▶▶ IS PLAYING CHANGED: $isPlaying")
                    val state = if (isPlaying) "playing" else "paused"
                    nativeOnStateChanged(state, currentMediaId)
                    // Keep screen on during video playback, allow sleep when paused
                    val isVideo = currentMediaType == MediaType.VIDEO
                    com.velrilix.jellytau.ScreenWakeManager.INSTANCE
                        .updateWakeState(isPlaying, isVideo)
                    if (isPlaying) {
                        startPositionUpdates()
                    } else {
                        stopPositionUpdates()
                    }
                    updatePlaybackServiceNotification(isPlaying)
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "▶▶▶ PLAYER ERROR: ${error.errorCodeName}", error)
                    Log.e(TAG, "  Error code: ${error.errorCode}")
                    Log.e(TAG, "  Error message: ${error.message}")
                    // The exception's message is used when present; otherwise a fixed text is
                    // sent.
                    val errorMessage = error.message ?: "Unknown playback error"
                    // Every error except an unspecified one is reported as recoverable.
                    val recoverable =
                        error.errorCode != PlaybackException.ERROR_CODE_UNSPECIFIED
                    // For example, a source I/O error code is reported as recoverable, while
                    // ERROR_CODE_UNSPECIFIED is reported as not recoverable.
                    nativeOnError(errorMessage, recoverable)
                }

                // Only logs. Player-initiated jumps log at warn level. Other jumps log only when
                // they move back by more than one second: 50000 ms to 48500 ms logs because 48500
                // < 49000, while any forward seek stays silent.
                override fun onPositionDiscontinuity(
                    oldPosition: Player.PositionInfo,
                    newPosition: Player.PositionInfo,
                    reason: Int,
                ) {
                    val msg =
                        "▶ Position discontinuity: ${oldPosition.positionMs}ms -> ${newPosition.positionMs}ms (reason=$reason)"
                    if (reason == Player.DISCONTINUITY_REASON_INTERNAL) {
                        Log.w(TAG, "$msg — player-initiated")
                    } else if (newPosition.positionMs < oldPosition.positionMs - 1000) {
                        Log.d(TAG, msg)
                    }
                }

                override fun onVolumeChanged(volume: Float) {
                    Log.d(TAG, "▶ Volume: $volume")
                }

                // Stores the display width after applying the pixel aspect ratio, then refits the
                // view. For example, 720x576 with ratio 1.4222 gives 1024x576.
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    Log.d(
                        TAG,
                        "▶ Video size: ${videoSize.width}x${videoSize.height} par=${videoSize.pixelWidthHeightRatio}",
                    )
                    // Account for pixel aspect ratio
                    videoWidth = (videoSize.width * videoSize.pixelWidthHeightRatio).toInt()
                    // Height is left as-is; only the width carries the pixel aspect correction.
                    videoHeight = videoSize.height
                    fitSurfaceToScreen()
                }

                override fun onRenderedFirstFrame() {
                    Log.d(TAG, "▶▶▶ FIRST VIDEO FRAME RENDERED!")
                }

                // Logs every audio and video group. For video only, when audio groups exist but no
                // audio track is selected, it takes the first supported track, scanning groups and
                // then tracks in order, and forces it with an override while re-enabling the audio
                // type.
                override fun onTracksChanged(tracks: androidx.media3.common.Tracks) {
                    Log.d(TAG, "▶▶▶ TRACKS CHANGED")
                    val audioGroups =
                        tracks.groups.filter { it.type == androidx.media3.common.C.TRACK_TYPE_AUDIO }
                    val videoGroups =
                        tracks.groups.filter { it.type == androidx.media3.common.C.TRACK_TYPE_VIDEO }
                    var hasSelectedAudio = false

                    Log.d(TAG, "  Audio tracks: ${audioGroups.size}")
                    audioGroups.forEach { group ->
                        Log.d(TAG, "    Audio group: ${group.length} tracks, selected=${group.isSelected}")
                        for (i in 0 until group.length) {
                            val format = group.getTrackFormat(i)
                            val isSelected = group.isTrackSelected(i)
                            if (isSelected) hasSelectedAudio = true
                            Log.d(
                                TAG,
                                "      Track $i: ${format.sampleMimeType}, ${format.sampleRate}Hz, ${format.channelCount}ch, selected=$isSelected",
                            )
                        }
                    }

                    Log.d(TAG, "  Video tracks: ${videoGroups.size}")
                    videoGroups.forEach { group ->
                        Log.d(TAG, "    Video group: ${group.length} tracks, selected=${group.isSelected}")
                    }

                    // Audio-only items and media with no audio groups skip the recovery entirely.
                    if (!hasSelectedAudio && audioGroups.isNotEmpty() && currentMediaType == MediaType.VIDEO) {
                        Log.w(TAG, "⚠️  NO AUDIO TRACK SELECTED! Looking for a supported audio track...")
                        val trackSelector = exoPlayer.trackSelector
                        if (trackSelector != null) {
                            try {
                                var chosen: androidx.media3.common.Tracks.Group? = null
                                var trackIdx = -1
                                for (audioGroup in audioGroups) {
                                    for (i in 0 until audioGroup.length) {
                                        // The first supported track wins even if a later group
                                        // would suit better. The break leaves the inner loop, and
                                        // the null check after it leaves the outer one.
                                        if (audioGroup.isTrackSupported(i)) {
                                            chosen = audioGroup
                                            trackIdx = i
                                            break
                                        }
                                    }
                                    if (chosen != null) break
                                }
                                val targetGroup = chosen
                                if (targetGroup == null || trackIdx < 0) {
                                    // No supported audio at all: the device cannot decode any
                                    // of these, expected a transcode.
                                    Log.e(
                                        TAG,
                                        "✗ No supported audio track in ${audioGroups.size} group(s) - " +
                                            "device cannot decode any of them, expected a transcode",
                                    )
                                    // Returns from onTracksChanged and leaves the selection as it
                                    // was.
                                    return
                                }
                                val format = targetGroup.getTrackFormat(trackIdx)
                                val override =
                                    TrackSelectionOverride(
                                        targetGroup.mediaTrackGroup,
                                        trackIdx,
                                    )
                                // Clearing any existing audio overrides first leaves the chosen
                                // track as the only one. Assigning the parameters below triggers a
                                // new track selection.
                                val newParams =
                                    trackSelector.parameters
                                        .buildUpon()
                                        .setTrackTypeDisabled(
                                            androidx.media3.common.C.TRACK_TYPE_AUDIO,
                                            false,
                                        ).clearOverridesOfType(androidx.media3.common.C.TRACK_TYPE_AUDIO)
                                        .addOverride(override)
                                        .build()
                                trackSelector.parameters = newParams
                                Log.d(
                                    TAG,
                                    "✓ Auto-selected supported audio track $trackIdx (${format.sampleMimeType}, ${format.channelCount}ch)",
                                )
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to auto-select audio track", e)
                            }
                        }
                    }
                }
            },
        )
    }

    /**
     * Display size of the current video after pixel aspect correction. Both stay 0 until the first
     * size event, and while either is 0, fitSurfaceToScreen does nothing.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    /**
     * Posts the overlay attachment instead of running it inline. With no stored Activity, because
     * setActivity was never called or the Activity has been collected, the video view stays
     * detached.
     */
    private fun autoAttachSurface() {
        try {
            Log.d(TAG, "autoAttachSurface called - Activity reference needed")
            // The Activity reference is set via setActivity()
            val activity = currentActivity?.get()
            if (activity != null) {
                mainHandler.post {
                    attachSurfaceToActivity(activity)
                }
            } else {
                Log.w(TAG, "Cannot attach surface - no Activity reference")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to auto-attach surface", e)
        }
    }

    /**
     * Creates the TextureView and SubtitleView only when they are absent, so repeated calls return
     * the same hash code until clearVideoSurface drops the view and the next call builds a new
     * one.
     */
    fun getOrCreateSurfaceView(): Int {
        if (videoView == null) {
            videoView =
                TextureView(appContext).apply {
                    layoutParams =
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        )
                    // The view is marked opaque, so nothing behind it is blended through the video
                    // area.
                    isOpaque = true
                    surfaceTextureListener =
                        object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(
                                st: android.graphics.SurfaceTexture,
                                width: Int,
                                height: Int,
                            ) {
                                // Replace any prior surface to avoid leaks across rotations or re-attach
                                videoSurface?.release()
                                val surface = Surface(st)
                                videoSurface = surface
                                // Each new SurfaceTexture gets a new Surface handed to the player.
                                // A TextureView re-attached after its texture was destroyed
                                // resumes output this way.
                                exoPlayer.setVideoSurface(surface)
                                Log.d(TAG, "Video surface attached to ExoPlayer")
                            }

                            override fun onSurfaceTextureSizeChanged(
                                st: android.graphics.SurfaceTexture,
                                width: Int,
                                height: Int,
                            ) {}

                            override fun onSurfaceTextureDestroyed(st: android.graphics.SurfaceTexture): Boolean {
                                // Detach player first, then release Surface — never the reverse
                                exoPlayer.setVideoSurface(null)
                                videoSurface?.release()
                                videoSurface = null
                                // Returning true lets the TextureView release the SurfaceTexture
                                // itself once the callback returns.
                                return true
                            }

                            override fun onSurfaceTextureUpdated(st: android.graphics.SurfaceTexture) {}
                        }
                }
            Log.d(TAG, "Video TextureView created")
        }
        // Created together with the video view; fitSurfaceToScreen later sizes both views to the
        // same rectangle.
        if (subtitleView == null) {
            subtitleView =
                SubtitleView(appContext).apply {
                    layoutParams =
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        )
                    // Style follows the user's Android accessibility caption settings, drawn
                    // without a backing box and with an outline when no edge style is set.
                    setStyle(captionStyle())
                    // Track their size like text anywhere else, not raw pixels.
                    setUserDefaultTextSize()
                }
            Log.d(TAG, "SubtitleView created")
        }
        // The !! holds because the block above assigns the view whenever it was null.
        return videoView!!.hashCode()
    }

    /**
     * The user's Android accessibility caption style without background or window colour,
     * with a black outline forced on when no edge style is set -- see [getOrCreateSurfaceView].
     */
    private fun captionStyle(): CaptionStyleCompat {
        // Uses the user's style only when captioning is switched on in system settings. Otherwise,
        // or when the lookup throws, the library default is used.
        val base: CaptionStyleCompat =
            try {
                val cm = appContext.getSystemService(Context.CAPTIONING_SERVICE) as? CaptioningManager
                if (cm != null && cm.isEnabled) {
                    CaptionStyleCompat.createFromCaptionStyle(cm.userStyle)
                } else {
                    CaptionStyleCompat.DEFAULT
                }
            } catch (e: Exception) {
                Log.w(TAG, "Captioning preferences unavailable", e)
                CaptionStyleCompat.DEFAULT
            }
        // The outline is forced only when the chosen style has no edge. A user style with a drop
        // shadow keeps both its shadow and its edge colour.
        val noEdge = base.edgeType == CaptionStyleCompat.EDGE_TYPE_NONE
        return CaptionStyleCompat(
            base.foregroundColor,
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            if (noEdge) CaptionStyleCompat.EDGE_TYPE_OUTLINE else base.edgeType,
            if (noEdge) Color.BLACK else base.edgeColor,
            base.typeface,
        )
    }

    /**
     * Used when switching to audio and when stopping after video. It always resets the wake state;
     * only if a view exists does it clear the player's output, detach the overlay and forget both
     * views, so the next video load builds new ones.
     */
    private fun clearVideoSurface() {
        // Allow the screen to sleep again
        com.velrilix.jellytau.ScreenWakeManager.INSTANCE
            .updateWakeState(false, false)

        // Only clear if we actually have a surface to clear
        if (videoView != null) {
            // Clear ExoPlayer's video surface reference
            exoPlayer.clearVideoSurface()

            // Detach from overlay container
            VideoOverlayManager.INSTANCE.detachVideoSurface()

            videoView = null
            subtitleView = null
            Log.d(TAG, "Video surface cleared and detached")
        }
    }

    // Track audio focus state
    private var hasAudioFocus = false
    /**
     * Set when a video start is held for lack of focus. A later GAIN callback starts playback and
     * clears it, and any focus loss, abandon or successful play also clears it.
     */
    private var pendingPlayOnFocusGain = false

    /**
     * Returns true only when focus is granted now. On API 26 and up it builds a request whose
     * listener handles gain, loss and ducking. Older versions use the legacy call, whose listener
     * only logs, so focus changes there do not pause or duck.
     */
    @Suppress("DEPRECATION")
    private fun requestAudioFocus(): Boolean {
        Log.d(TAG, "Requesting audio focus for video playback")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes =
                android.media.AudioAttributes
                    .Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()

            val requestBuilder =
                // Accept a delayed focus grant.
                PlatformApi
                    .acceptDelayedFocusGain(
                        android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttributes),
                    )
                    .setOnAudioFocusChangeListener { focusChange ->
                        Log.d(TAG, "Audio focus changed: $focusChange")
                        // Permanent and transient loss both pause and cancel any held start.
                        // Ducking lowers volume to 0.3, and a later GAIN raises anything below 1.0
                        // back to full.
                        when (focusChange) {
                            AudioManager.AUDIOFOCUS_GAIN -> {
                                Log.d(TAG, "✓ Audio focus GAINED - ensuring full volume")
                                hasAudioFocus = true
                                // Restore per-player volume to full
                                if (exoPlayer.volume < 1.0f) {
                                    exoPlayer.volume = 1.0f
                                    Log.d(TAG, "  Volume restored to 1.0 from ${exoPlayer.volume}")
                                }
                                // If we were holding play from a DELAYED grant, start now
                                if (pendingPlayOnFocusGain) {
                                    pendingPlayOnFocusGain = false
                                    Log.d(TAG, "  Delayed focus granted - starting held playback")
                                    exoPlayer.playWhenReady = true
                                }
                            }

                            AudioManager.AUDIOFOCUS_LOSS -> {
                                Log.d(TAG, "Audio focus LOST - pausing")
                                hasAudioFocus = false
                                pendingPlayOnFocusGain = false
                                // pause() posts to the main handler, so the player pauses in a
                                // later main-thread message, not inside this callback.
                                pause()
                            }

                            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                                Log.d(TAG, "Audio focus LOST TRANSIENT - pausing")
                                hasAudioFocus = false
                                pendingPlayOnFocusGain = false
                                pause()
                            }

                            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                                Log.d(TAG, "Audio focus LOST TRANSIENT CAN DUCK - lowering volume")
                                exoPlayer.volume = 0.3f
                            }
                        }
                    }.build()

            // Kept so that abandonAudioFocus can release this exact request object.
            audioFocusRequest = requestBuilder
            val result = audioManager.requestAudioFocus(requestBuilder)

            // Only GRANTED lets playback start now. DELAYED and FAILED hold playback;
            // callers mark it pending, and a later GAIN starts it.
            return when (result) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    Log.d(TAG, "✓ Audio focus GRANTED")
                    hasAudioFocus = true
                    true
                }

                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    Log.d(TAG, "⏳ Audio focus DELAYED - holding playback until GAIN")
                    false
                }

                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    Log.e(TAG, "✗ Audio focus REQUEST FAILED - holding playback")
                    false
                }

                else -> {
                    Log.w(TAG, "Unknown audio focus result: $result - holding playback")
                    false
                }
            }
        }

        // Pre-O path: only an immediate grant counts. Any other result holds playback the same way
        // a refusal does.
        val result =
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                legacyFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN,
            )
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "✓ Audio focus GRANTED (legacy)")
            hasAudioFocus = true
            return true
        }
        Log.e(TAG, "✗ Audio focus REQUEST FAILED (legacy)!")
        return false
    }

    /**
     * Clears both flags before releasing focus, so a later GAIN cannot start held playback. On API
     * 26 and up nothing is abandoned while audioFocusRequest is null.
     */
    @Suppress("DEPRECATION")
    private fun abandonAudioFocus() {
        Log.d(TAG, "Abandoning audio focus")
        pendingPlayOnFocusGain = false // an explicit stop must not silently resume later
        hasAudioFocus = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                val result = audioManager.abandonAudioFocusRequest(it)
                Log.d(TAG, "Audio focus abandoned: result=$result")
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(legacyFocusListener)
        }
        audioFocusRequest = null
    }

    private var audioFocusRequest: android.media.AudioFocusRequest? = null

    // The same listener is passed to abandonAudioFocus, which releases focus only for it.
    private val legacyFocusListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            Log.d(TAG, "Audio focus changed (legacy): $focusChange")
        }

    /**
     * Looked up on first use from the application context and reused afterwards.
     */
    private val audioManager: AudioManager by lazy {
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Ticks every 250 ms, about four times a second, on the main dispatcher, but reports only
     * while isPlaying is true. Positions are offset by the service's handoffBaseMs, or 0 without a
     * service: with a base of 600000 and a player position of 12345 ms it reports 612.345 s, and a
     * 1800000 ms duration becomes 2400.0 s. An unknown duration is sent as 0.0.
     */
    private fun startPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob =
            coroutineScope.launch {
                Log.d(TAG, "Started position updates coroutine")
                while (isActive) {
                    if (exoPlayer.isPlaying) {
                        val service = JellyTauPlaybackService.getInstance()
                        val base = service?.handoffBaseMs ?: 0L
                        // Negative positions are clamped to 0 before the base is added.
                        val position = exoPlayer.currentPosition.let { if (it < 0) 0L else it } + base
                        val duration =
                            if (exoPlayer.duration > 0L) (exoPlayer.duration + base).toDouble() / 1000.0 else 0.0
                        val positionSec = position.toDouble() / 1000.0
                        Log.v(TAG, "Position update: $positionSec / $duration")
                        nativeOnPositionUpdate(positionSec, duration)
                        // Update playback service notification with rebased position
                        service?.updatePlaybackPosition(position, true)
                    }
                    delay(POSITION_UPDATE_INTERVAL_MS)
                }
                Log.d(TAG, "Position updates coroutine ended")
            }
    }

    /**
     * Cancelling is enough to end the loop, because delay and isActive both observe cancellation.
     */
    private fun stopPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob = null
    }

    /** Update the playback service notification with current player state */
    fun updatePlaybackServiceNotification(isPlaying: Boolean) {
        // Sends the stored metadata with the player's current position. Without a running service
        // it only logs, and exceptions from the service are logged rather than thrown.
        try {
            val service = JellyTauPlaybackService.getInstance()
            if (service != null) {
                service.updateMediaMetadata(
                    title = currentTitle,
                    artist = currentArtist,
                    album = currentAlbum,
                    durationMs = currentDurationMs,
                    positionMs = exoPlayer.currentPosition.let { if (it < 0) 0L else it },
                    isPlaying = isPlaying,
                )
            } else {
                Log.w(TAG, "Playback service not available for notification update")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update playback service notification", e)
        }
    }

    // Native callbacks
    private external fun nativeOnPositionUpdate(
        positionSeconds: Double,
        durationSeconds: Double,
    )

    /**
     * Implemented in jellytau_lib, which the companion init loads. The state strings sent from
     * this class are playing, paused and idle.
     */
    private external fun nativeOnStateChanged(
        state: String,
        mediaId: String?,
    )

    private external fun nativeOnError(
        message: String,
        recoverable: Boolean,
    )

    /**
     * Called on every READY transition, so a seek that rebuffers reports the duration again.
     */
    private external fun nativeOnMediaLoaded(durationSeconds: Double)

    /**
     * Reached at most once per load, because of endedNotified.
     */
    private external fun nativeOnPlaybackEnded()

    /**
     * Muted is always sent as false; a volume of 0 is not reported as muted.
     */
    private external fun nativeOnVolumeChanged(
        volume: Float,
        muted: Boolean,
    )

    /**
     * Receives 0 on each BUFFERING transition.
     */
    private external fun nativeOnBuffering(percent: Int)

    // Player control methods (called from JNI)

    fun load(
        url: String,
        mediaId: String,
    ) {
        // A start of 0 takes the branch that keeps the player's default start position.
        load(url, mediaId, 0.0)
    }

    fun load(
        url: String,
        mediaId: String,
        startSeconds: Double,
    ) {
        // Unlike loadWithMetadata, this keeps the media type, audio attributes, surfaces, focus
        // and notification metadata from the previous load, and always starts playing once ready.
        mainHandler.post {
            currentMediaId = mediaId
            endedNotified = false // Reset for new media
            // Passes false for this item before prepare, so any load error on the new stream is
            // judged against the new value.
            streamRetry.onLoad(false)
            val mediaItem = MediaItem.fromUri(url)
            if (startSeconds > 0) {
                // Converts seconds to milliseconds: 12.5 becomes 12500. A start of zero or less
                // takes the other branch.
                exoPlayer.setMediaItem(mediaItem, (startSeconds * 1000).toLong())
            } else {
                exoPlayer.setMediaItem(mediaItem)
            }
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }

    /**
     * Full load path: records metadata and media type, switches audio attributes and focus
     * handling to match, prepares surfaces for video, attaches subtitle tracks from JSON, prepares
     * the item and starts playback unless a video was refused focus. All of it runs as one posted
     * main-thread message.
     */
    fun loadWithMetadata(
        url: String,
        mediaId: String,
        title: String,
        artist: String?,
        album: String?,
        artworkUrl: String?,
        durationMs: Long,
        mediaType: String = "audio",
        subtitlesJson: String = "[]",
        resumeOnFocus: Boolean = false,
    ) {
        mainHandler.post {
            currentMediaId = mediaId
            endedNotified = false // Reset for new media
            // resumeOnFocus is passed to streamRetry as-is; the load-error policy reads the result
            // on later failures.
            streamRetry.onLoad(resumeOnFocus)

            // Store metadata for notification updates
            currentTitle = title
            currentArtist = artist ?: ""
            currentAlbum = album
            currentDurationMs = durationMs
            currentArtworkUrl = artworkUrl
            currentArtworkBitmap = null // Clear old artwork

            // Set media type BEFORE creating surface view
            currentMediaType = if (mediaType.equals("video", ignoreCase = true)) {
                MediaType.VIDEO
            } else {
                MediaType.AUDIO
            }

            Log.d(TAG, "Loading media: type=$currentMediaType, url=$url")

            // Set audio attributes for proper audio routing
            val audioAttributes = if (currentMediaType == MediaType.VIDEO) {
                // Video playback - movie content type
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build()
            } else {
                // Audio-only playback - music stream
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build()
            }
            
            // False for video so we request focus ourselves and can keep it paused when refused.
            val handleAudioFocus = currentMediaType == MediaType.AUDIO
            // With handleAudioFocus false, the player neither requests focus nor pauses on loss,
            // which leaves video focus entirely to requestAudioFocus.
            exoPlayer.setAudioAttributes(audioAttributes, handleAudioFocus)
            Log.d(TAG, "Audio attributes set for $currentMediaType (handleAudioFocus=$handleAudioFocus)")
            Log.d(TAG, "Audio settings: usage=${audioAttributes.usage}, contentType=${audioAttributes.contentType}")
            Log.d(TAG, "ExoPlayer audio session ID: ${exoPlayer.audioSessionId}")

            // playWhenReady decides whether playback starts once the media is ready;
            // prepare() below still loads the stream, so a stream refused audio focus
            // stays loaded but does not play.
            val playImmediately: Boolean
            // For video: create TextureView and set as ExoPlayer output with activity attachment
            if (currentMediaType == MediaType.VIDEO) {
                // Create video TextureView
                getOrCreateSurfaceView()
                // The surface is created before focus is requested, so the view exists even when
                // playback is held.
                Log.d(TAG, "Video surface created for playback")

                // For video, attach surface to active Activity
                autoAttachSurface()

                // Request audio focus explicitly for video
                playImmediately = requestAudioFocus()
            } else {
                // For audio-only playback, ensure video surface is cleared
                clearVideoSurface()
                // Ensure we don't have lingering video audio focus
                abandonAudioFocus()
                // Audio never holds playback; the player's own focus handling covers it.
                playImmediately = true
            }

            // Create MediaMetadata for notification display
            val metadataBuilder =
                MediaMetadata
                    .Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle(album)

            // Add artwork URL if available
            if (artworkUrl != null) {
                // Only the URI is set on the metadata; the bitmap is loaded separately below.
                metadataBuilder.setArtworkUri(android.net.Uri.parse(artworkUrl))
            }

            val metadata = metadataBuilder.build()

            // Parse subtitles JSON and convert to SubtitleConfiguration list
            val subtitleConfigs = mutableListOf<MediaItem.SubtitleConfiguration>()
            try {
                // Expects an array of objects with a required url and optional language, label and
                // mime_type. A missing url throws, which ends parsing but keeps the tracks added
                // before it; malformed JSON adds none.
                val subtitlesArray = org.json.JSONArray(subtitlesJson)
                Log.d(TAG, "Parsing ${subtitlesArray.length()} subtitle tracks")
                for (i in 0 until subtitlesArray.length()) {
                    val subObj = subtitlesArray.getJSONObject(i)
                    val subUrl = subObj.getString("url")
                    val lang = subObj.optString("language", null)
                    // The label falls back to the language and then to Track plus the index, so a
                    // third entry with neither becomes Track 2.
                    val label = subObj.optString("label", lang ?: "Track $i")
                    // Entries without a mime_type are treated as WebVTT.
                    val mimeType = subObj.optString("mime_type", "text/vtt")

                    val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(android.net.Uri.parse(subUrl))
                        .setMimeType(mimeType)
                        .setLanguage(lang)
                        .setLabel(label)
                        .build()
                    subtitleConfigs.add(subtitleConfig)
                    Log.d(TAG, "Added subtitle: $label ($lang) - $subUrl")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse subtitles JSON: ${e.message}")
            }

            // Create MediaItem with subtitles for proper video playback
            val mediaItemBuilder =
                MediaItem
                    .Builder()
                    .setUri(url)
                    .setMediaId(mediaId)
                    .setMediaMetadata(metadata)

            // With no parsed subtitles the item carries none, leaving only tracks embedded in the
            // stream itself.
            if (subtitleConfigs.isNotEmpty()) {
                mediaItemBuilder.setSubtitleConfigurations(subtitleConfigs)
                Log.d(TAG, "Configured ${subtitleConfigs.size} subtitle tracks")
            }

            val mediaItem = mediaItemBuilder.build()

            // setMediaItem replaces the whole playlist with this one item and resets the position.
            exoPlayer.setMediaItem(mediaItem)
            Log.d(TAG, "Media item set, calling prepare()...")
            exoPlayer.prepare()
            Log.d(TAG, "prepare() called")

            // Check volume and set to max if needed
            if (exoPlayer.volume < 0.1f) {
                exoPlayer.volume = 1.0f
                Log.w(TAG, "⚠️  Volume was low (${exoPlayer.volume}), set to 1.0")
            }
            Log.d(
                TAG,
                "✓ Current volume: ${exoPlayer.volume}, " +
                    "deviceVolume: ${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}",
            )

            // A held video start is marked pending so a later GAIN callback starts it. Audio loads
            // and granted video clear the flag.
            pendingPlayOnFocusGain = !playImmediately
            exoPlayer.playWhenReady = playImmediately
            Log.d(TAG, "playWhenReady set to $playImmediately (pendingPlayOnFocusGain=$pendingPlayOnFocusGain). Current state: ${exoPlayer.playbackState}")

            // Start the background playback service for notification
            startPlaybackService()

            // Load artwork into the notification asynchronously, keeping the bitmap
            // on this object.
            currentArtworkUrl?.let { url ->
                coroutineScope.launch {
                    try {
                        val bitmap =
                            com.velrilix.jellytau.player.AlbumArtCache
                                .getInstance(appContext)
                                .getArtwork(url)
                        // A later load has moved on to other artwork; this art is no longer shown.
                        if (url != currentArtworkUrl) return@launch
                        // The bitmap is stored first and then pushed to the notification, so the
                        // refresh below can read it from this object.
                        currentArtworkBitmap = bitmap
                        updatePlaybackServiceNotification(exoPlayer.isPlaying)
                        Log.d(TAG, "Album art loaded: ${bitmap?.width}x${bitmap?.height}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to load album art", e)
                    }
                }
            }
        }
    }

    /**
     * For video, focus already held is used; otherwise focus is requested, and when it is refused
     * the pending flag is set instead of playing. Audio plays at once and clears any pending flag.
     */
    fun play() {
        mainHandler.post {
            if (currentMediaType == MediaType.VIDEO) {
                // Video: ensure we have focus if needed, but respect it if we don't
                if (hasAudioFocus || requestAudioFocus()) {
                    pendingPlayOnFocusGain = false
                    exoPlayer.play()
                } else {
                    // Can't get focus right now -- hold playback until focus is gained
                    pendingPlayOnFocusGain = true
                    Log.d(TAG, "play() without audio focus - holding until GAIN")
                }
            } else {
                // Audio: play without checking focus
                pendingPlayOnFocusGain = false
                exoPlayer.play()
            }
        }
    }

    /**
     * Only pauses the player. The ticker, wake state and notification follow through
     * onIsPlayingChanged.
     */
    fun pause() {
        mainHandler.post {
            exoPlayer.pause()
        }
    }

    /**
     * The ticker stops before the player does. For video, the surface is cleared and focus
     * abandoned before the type is reset to AUDIO, because that check reads the type. Audio
     * effects and the playback service are left running.
     */
    fun stop() {
        mainHandler.post {
            stopPositionUpdates()
            exoPlayer.stop()
            exoPlayer.clearMediaItems()

            // If we were playing video, clear the video surface and abandon focus
            if (currentMediaType == MediaType.VIDEO) {
                clearVideoSurface()
                abandonAudioFocus()
            }

            currentMediaId = null
            currentMediaType = MediaType.AUDIO // Reset to AUDIO on stop
            nativeOnStateChanged("idle", null)
        }
    }

    /**
     * Posted like the other controls, so commands posted earlier still run first. Afterwards
     * instance is null, isInitialized is false and getInstance throws until initialize builds a
     * new player.
     */
    fun release() {
        mainHandler.post {
            stopPositionUpdates()
            // Allow screen to sleep when player is released
            com.velrilix.jellytau.ScreenWakeManager.INSTANCE
                .updateWakeState(false, false)
            // Cancels the ticker and any artwork load still running in this scope.
            coroutineScope.cancel()
            releaseAudioEffects()
            exoPlayer.release()
            instance = null
        }
    }

    /**
     * Resize the video surface to fit the screen.
     */
    fun resizeSurface(
        width: Int,
        height: Int,
    ) {
        fitSurfaceToScreen()
    }

    /**
     * Fit the video surface to the screen preserving the video's aspect ratio (letterbox/pillarbox).
     */
    fun fitSurfaceToScreen() {
        // Sizes the video view to the largest rectangle with the video's shape that fits the
        // parent, or the display if the parent is missing or not yet measured, then centres it.
        // Both views are left alone until a view and the video size are known.
        mainHandler.post {
            val view = videoView ?: return@post
            val parent = view.parent as? android.view.ViewGroup
            val dm = appContext.resources.displayMetrics
            // A parent with width or height 0, typically before layout, falls back to the display
            // size.
            val targetW = if (parent != null && parent.width > 0) parent.width else dm.widthPixels
            val targetH = if (parent != null && parent.height > 0) parent.height else dm.heightPixels

            // Nothing to fit until the video size is known
            val vw = videoWidth
            val vh = videoHeight
            if (vw <= 0 || vh <= 0 || targetW <= 0 || targetH <= 0) {
                return@post
            }

            val videoAR = vw.toFloat() / vh.toFloat()
            val parentAR = targetW.toFloat() / targetH.toFloat()

            val newW: Int
            val newH: Int
            // Portrait 1080x1920 with 1920x800 video: 2.4 > 0.5625, so 1080x450. Landscape
            // 2400x1080 with 1440x1080 video: 1.333 < 2.222, so 1440x1080.
            if (videoAR > parentAR) {
                // Wider than parent -> bound by width
                newW = targetW
                newH = (targetW / videoAR).toInt()
            } else {
                // Taller/narrower than parent -> bound by height
                newH = targetH
                newW = (targetH * videoAR).toInt()
            }

            // Center via FrameLayout.LayoutParams if possible
            val view2 = view
            val lp = view2.layoutParams
            // Gravity is set only on FrameLayout params; other params still get the new size but
            // keep their own placement.
            if (lp is FrameLayout.LayoutParams) {
                lp.gravity = android.view.Gravity.CENTER
            }
            lp.width = newW
            lp.height = newH
            view2.layoutParams = lp
            view2.requestLayout()

            // Subtitles share that rect exactly, so they land on the image rather than
            // on the bars around it.
            subtitleView?.let { subs ->
                val slp = subs.layoutParams
                // Uses the same width, height and centring, so the subtitle rectangle matches the
                // picture exactly.
                if (slp is FrameLayout.LayoutParams) slp.gravity = android.view.Gravity.CENTER
                slp.width = newW
                slp.height = newH
                subs.layoutParams = slp
                subs.requestLayout()
            }

            Log.d(
                TAG,
                "Video surface fitted to ${newW}x$newH (video ${vw}x$vh, avail ${targetW}x$targetH)",
            )
        }
    }

    /** Get the view that displays video, if one has been created. */
    fun getSurfaceView(): TextureView? = videoView

    /**
     * Converts seconds to milliseconds with truncation: 90.2999 becomes 90299.
     */
    fun seek(positionSeconds: Double) {
        mainHandler.post {
            exoPlayer.seekTo((positionSeconds * 1000).toLong())
        }
    }

    /**
     * The value is clamped before use (1.5 becomes 1.0, -0.2 becomes 0.0), and the clamped value
     * is what native receives.
     */
    fun setVolume(volume: Float) {
        mainHandler.post {
            exoPlayer.volume = volume.coerceIn(0f, 1f)
            nativeOnVolumeChanged(exoPlayer.volume, false)
        }
    }

    /** Apply audio settings from JSON: equalizer, normalization, gapless. */
    fun setAudioSettings(json: String) {
        // Invalid JSON is logged and changes nothing. gaplessPlayback defaults to true, so the
        // player pauses at item ends only when the setting is explicitly false.
        mainHandler.post {
            try {
                val settings = org.json.JSONObject(json)
                // Cache so the effects can be re-attached if the audio session changes,
                // which would otherwise leave them on a dead session.
                lastAudioSettings = settings

                // When gapless playback is off, pause at the end of each media item.
                exoPlayer.pauseAtEndOfMediaItems = !settings.optBoolean("gaplessPlayback", true)

                applyAudioEffects(settings)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to apply audio settings", e)
            }
        }
    }

    /** Set audio track by index */
    fun setAudioTrack(index: Int) {
        // The index counts audio track groups, not tracks, and always picks track 0 of the chosen
        // group. An index at or past the group count logs a warning; a negative index throws
        // inside the try and is logged as a failure.
        mainHandler.post {
            try {
                val trackSelector = exoPlayer.trackSelector
                val supportedType = androidx.media3.common.C.TRACK_TYPE_AUDIO

                if (trackSelector != null) {
                    Log.d(TAG, "Setting audio track to index: $index")

                    // Get current tracks
                    val tracks = exoPlayer.currentTracks
                    val audioTrackGroups =
                        tracks.groups.filter {
                            it.type == supportedType
                        }

                    // Groups are counted in the order currentTracks lists them, so with three
                    // audio groups only indices 0 to 2 are accepted.
                    if (audioTrackGroups.isNotEmpty() && index < audioTrackGroups.size) {
                        val trackGroup = audioTrackGroups[index]
                        val override =
                            TrackSelectionOverride(
                                trackGroup.mediaTrackGroup,
                                0,
                            )

                        val newParams =
                            trackSelector.parameters
                                .buildUpon()
                                .clearOverridesOfType(supportedType)
                                .addOverride(override)
                                .build()

                        trackSelector.parameters = newParams
                        Log.d(TAG, "Audio track set successfully")
                    } else {
                        Log.w(
                            TAG,
                            "Invalid audio track index: $index (available: ${audioTrackGroups.size})",
                        )
                    }
                } else {
                    Log.w(TAG, "TrackSelector not available")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set audio track", e)
            }
        }
    }

    /** Set subtitle track by index (or -1 to disable) */
    fun setSubtitleTrack(index: Int) {
        // Any negative index disables the text type and drops its overrides. Otherwise the index
        // picks a text group and its track 0, and the type is re-enabled so that an earlier
        // disable does not block the choice.
        mainHandler.post {
            try {
                val trackSelector = exoPlayer.trackSelector
                val supportedType = androidx.media3.common.C.TRACK_TYPE_TEXT

                if (trackSelector != null) {
                    if (index < 0) {
                        // Disable subtitles - clear all overrides and disable the type
                        Log.d(TAG, "Disabling subtitles")
                        val newParams =
                            trackSelector.parameters
                                .buildUpon()
                                .clearOverridesOfType(supportedType)
                                .setTrackTypeDisabled(supportedType, true)
                                .build()
                        trackSelector.parameters = newParams
                        Log.d(TAG, "Subtitles disabled successfully")
                    } else {
                        Log.d(TAG, "Setting subtitle track to index: $index")

                        // Get current tracks
                        val tracks = exoPlayer.currentTracks
                        val subtitleTrackGroups =
                            tracks.groups.filter {
                                it.type == supportedType
                            }

                        if (subtitleTrackGroups.isNotEmpty() && index < subtitleTrackGroups.size) {
                            val trackGroup = subtitleTrackGroups[index]
                            val override =
                                TrackSelectionOverride(
                                    trackGroup.mediaTrackGroup,
                                    0,
                                )

                            val newParams =
                                trackSelector.parameters
                                    .buildUpon()
                                    .clearOverridesOfType(supportedType)
                                    .setTrackTypeDisabled(supportedType, false)
                                    .addOverride(override)
                                    .build()

                            trackSelector.parameters = newParams
                            Log.d(TAG, "Subtitle track set successfully")
                        } else {
                            Log.w(
                                TAG,
                                "Invalid subtitle track index: $index (available: ${subtitleTrackGroups.size})",
                            )
                        }
                    }
                } else {
                    Log.w(TAG, "TrackSelector not available")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set subtitle track", e)
            }
        }
    }

    /**
     * Buffering counts as loaded, so a stream that has not reached READY yet already reports true.
     */
    fun isLoaded(): Boolean = exoPlayer.playbackState == Player.STATE_READY || exoPlayer.playbackState == Player.STATE_BUFFERING

    /**
     * Raw player position in seconds; unlike the ticker, no handoffBaseMs offset is added.
     */
    fun getPosition(): Double {
        val position = exoPlayer.currentPosition
        return position / 1000.0
    }

    /**
     * ExoPlayer reports an unknown duration as C.TIME_UNSET, a negative value, which is returned
     * here as 0.0.
     */
    fun getDuration(): Double {
        val duration = exoPlayer.duration
        return if (duration > 0) duration / 1000.0 else 0.0
    }

    fun getVolume(): Float = exoPlayer.volume

    /** Returns true if currently playing video (for screen wake handling) */
    fun isPlayingVideo(): Boolean = currentMediaType == MediaType.VIDEO

    /** Start the background playback service for notification controls */
    fun startPlaybackService() {
        // Uses a foreground-service start through PlatformApi on API 26 and up and startService
        // before that. Failures are logged and not thrown.
        try {
            val intent = android.content.Intent(appContext, JellyTauPlaybackService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PlatformApi.startForegroundService(appContext, intent)
            } else {
                appContext.startService(intent)
            }
            Log.d(TAG, "Playback service started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start playback service", e)
        }
    }

    /** Stop the background playback service */
    fun stopPlaybackService() {
        // Stopping an already stopped service has no effect; exceptions are logged.
        try {
            val intent = android.content.Intent(appContext, JellyTauPlaybackService::class.java)
            appContext.stopService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop playback service", e)
        }
    }

    /** Attach video surface to the active Activity */
    fun attachSurfaceToActivity(activity: android.app.Activity) {
        // Does nothing unless a video view exists and the current item is video, so a late post
        // after switching to audio is dropped.
        if (videoView != null && currentMediaType == MediaType.VIDEO) {
            VideoOverlayManager.INSTANCE.attachVideoSurface(activity)
            Log.d(TAG, "Surface attached to Activity")
        }
    }

    companion object {
        private const val TAG = "JellyTauPlayer"
        /**
         * Priority passed when the Equalizer is created.
         */
        private const val EFFECT_PRIORITY = 1000
        /**
         * Spacing between position reports: 250 ms, so four per second while playing.
         */
        private const val POSITION_UPDATE_INTERVAL_MS = 250L

        /**
         * Volatile so the unsynchronised first check in initialize and the reads in getInstance
         * see a fully published player.
         */
        @Volatile
        private var instance: JellyTauPlayer? = null

        /**
         * Holds the Activity given before the player exists; initialize copies it into the new
         * instance.
         */
        @Volatile
        private var pendingActivity: WeakReference<android.app.Activity>? = null

        /**
         * Runs when the class is first used, which loads the native library before any external
         * method here can be called.
         */
        init {
            System.loadLibrary("jellytau_lib")
        }

        // Native method to report detected codecs to Rust
        private external fun nativeOnCodecsDetected(
            videoCodecs: String,
            audioCodecs: String,
            maxAudioChannels: Int,
        )

        /** ISO octave centre frequencies in Hz, on which the canonical EQ gains are given. */
        private val CANONICAL_BAND_CENTRES_HZ = intArrayOf(
            31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000,
        )

        /**
         * Resample canonical EQ gains (dB) onto a device's actual bands by nearest centre
         * frequency. Returns one gain per device band. If the canonical set lacks a band
         * near a device centre, the nearest canonical band wins rather than leaving that
         * hardware band unset.
         */
        @JvmStatic
        fun resampleBands(
            canonicalGains: FloatArray,
            canonicalCentresHz: IntArray,
            deviceCentresHz: IntArray,
        ): FloatArray {
            // With no gains or no device bands, the result is an all-zero array with one entry per
            // device band, possibly empty.
            if (canonicalGains.isEmpty() || deviceCentresHz.isEmpty()) {
                return FloatArray(deviceCentresHz.size)
            }
            // Only pairs that have both a gain and a centre are compared, so extra entries in the
            // longer array are ignored.
            val n = minOf(canonicalGains.size, canonicalCentresHz.size)
            return FloatArray(deviceCentresHz.size) { i ->
                val target = deviceCentresHz[i]
                var bestIndex = 0
                var bestDelta = Int.MAX_VALUE
                for (j in 0 until n) {
                    val delta = kotlin.math.abs(canonicalCentresHz[j] - target)
                    // Strict less-than breaks ties towards the lower band: at 1500 Hz, 1000 and
                    // 2000 are both 500 Hz away, and 1000 wins. Typical device centres 60, 230,
                    // 910, 3600 and 14000 Hz map to 62, 250, 1000, 4000 and 16000.
                    if (delta < bestDelta) {
                        bestDelta = delta
                        bestIndex = j
                    }
                }
                canonicalGains[bestIndex]
            }
        }

        /**
         * Detect device codec support and report to Rust.
         * Called during initialization to ensure Rust knows what the device can play.
         */
        @JvmStatic
        fun detectAndReportCodecs(context: Context) {
            // Reads hardware codec support and the maximum audio channel count, then sends them to
            // native as comma-joined lists.
            val detector = CodecDetector
            val capabilities = detector.detectHardwareCodecs()

            val videoCodecs = capabilities.videoCodecs.joinToString(",")
            val audioCodecs = capabilities.audioCodecs.joinToString(",")
            val maxAudioChannels = detector.detectMaxAudioChannels(context)

            Log.i(TAG, "Reporting codecs to Rust: video=$videoCodecs, audio=$audioCodecs, maxAudioChannels=$maxAudioChannels")
            nativeOnCodecsDetected(videoCodecs, audioCodecs, maxAudioChannels)
        }

        @JvmStatic
        val isInitialized: Boolean
            get() = instance != null

        @JvmStatic
        fun initialize(context: Context) {
            // Double-checked locking: the outer check skips the lock once the player exists, and
            // the inner check stops two racing callers from both creating one.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // Use applicationContext to avoid leaking the Activity
                        val appCtx = context.applicationContext
                        // Built from the application context, so the player never holds an
                        // Activity through its context.
                        val newInstance = JellyTauPlayer(appCtx)

                        // Apply any pending Activity reference first
                        pendingActivity?.let { weakRef ->
                            newInstance.currentActivity = weakRef
                            Log.d(TAG, "Applied pending Activity reference to new instance")
                        }

                        // Published only after the pending Activity is applied, so other threads
                        // never see an instance without it.
                        instance = newInstance

                        // Detect and report device codec capabilities to Rust
                        detectAndReportCodecs(context.applicationContext)
                    }
                }
            }
        }

        /**
         * Throws IllegalStateException before initialize and again after release.
         */
        @JvmStatic
        fun getInstance(): JellyTauPlayer = checkNotNull(instance) { "JellyTauPlayer not initialized" }

        /** Set the Activity reference for Surface attachment */
        @JvmStatic
        fun setActivity(activity: android.app.Activity) {
            // Always store the Activity reference, even if instance isn't initialized yet
            pendingActivity = WeakReference(activity)
            // Stored even when no player exists yet, so a later initialize can apply it.
            Log.d(TAG, "Activity reference stored in companion object")

            // If instance is already initialized, pass it along
            instance?.let {
                // Shares the same WeakReference, so the player never keeps the Activity alive.
                it.currentActivity = pendingActivity
                Log.d(TAG, "Activity reference also set in player instance")
            }
        }
    }
}
