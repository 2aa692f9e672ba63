/*
 * Static pass-through wrappers around Android framework calls for notification channels,
 * foreground services, audio focus, configuration color mode, picture-in-picture parameters,
 * broadcast receivers and canvas clipping. Each method forwards its arguments to one platform call
 * and returns that call's result, if any, and the class holds no state.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Rational;

import java.util.List;

public abstract class PlatformApi {

    public static NotificationChannel createPlaybackChannel() {
        // Posts on this low-importance channel make no sound.
        return new NotificationChannel("playback_channel", "Playback", NotificationManager.IMPORTANCE_LOW);
    }

    // Notifications
    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Media playback controls");
    }

    // Service
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    // AudioFocus
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder() {
        // AUDIOFOCUS_GAIN asks for focus for an unknown length of time, not a transient gain.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static AudioFocusRequest.Builder acceptDelayedFocusGain(AudioFocusRequest.Builder builder) {
        // With delayed gain accepted, a focus request may return AUDIOFOCUS_REQUEST_DELAYED and
        // grant focus later through the focus listener.
        return builder.setAcceptsDelayedFocusGain(true);
    }

    // Configuration
    public static void setColorMode(Configuration configuration, int colorMode) {
        // Overwrites the whole colorMode field, so the caller must pass the combined bit values it
        // wants kept.
        configuration.colorMode = colorMode;
    }

    // PiP
    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void setPipActions(PictureInPictureParams.Builder builder, List actions) {
        // The raw List is passed as given; an empty list shows no custom actions in the
        // picture-in-picture window.
        builder.setActions(actions);
    }

    public static void setPipAspectRatio(PictureInPictureParams.Builder builder, Rational aspectRatio) {
        builder.setAspectRatio(aspectRatio);
    }

    public static RemoteAction newRemoteAction(Icon icon, String title, String description, PendingIntent intent) {
        return new RemoteAction(icon, title, description, intent);
    }

    public static void registerReceiverExported(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // Uses RECEIVER_NOT_EXPORTED, so only broadcasts sent from within this app reach the
        // receiver.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        // Subtracts rect from the current clip, so later drawing on this canvas skips that area
        // until the canvas is restored.
        canvas.clipOutRect(rect);
    }

    public static void noOp() {
        // no runtime action needed
    }
}
