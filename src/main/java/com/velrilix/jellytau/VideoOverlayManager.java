/*
 * Places the native player's video surface and optional subtitle view into an activity's content
 * view and keeps the surface fitted to that view's size. attachVideoSurface takes both views from
 * the JellyTauPlayer instance, removes them from any previous parent, inserts them at child
 * indices 0 and 1, and installs one layout listener that calls fitSurfaceToScreen when the size
 * changes. detachVideoSurface undoes this in the order listener, subtitles, video. State lives in
 * static fields, so one surface and one listener are tracked at a time and a second attach
 * replaces the first listener. Both methods catch and log any exception instead of passing it to
 * the caller.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.media3.ui.SubtitleView;

import com.velrilix.jellytau.player.JellyTauPlayer;

import kotlin.jvm.internal.Intrinsics;

/**
 * Moves the native player's video surface and subtitle view into the
 * activity's content view, with the video at the bottom and the subtitles
 * directly above it.
 */
public final class VideoOverlayManager {

    /**
     * Non-null from a successful attach until detach; isVideoSurfaceAttached reads only this
     * field.
     */
    private static TextureView attachedSurfaceView;
    /**
     * Stays null if the player had no subtitle view at the last attach.
     */
    private static SubtitleView attachedSubtitleView;

    // Re-fits the surface whenever the content view's size changes.
    private static ViewGroup listenerContentView;
    /**
     * Stored with the view it was added to, so removal targets that same view.
     */
    private static View.OnLayoutChangeListener contentLayoutListener;

    public static final VideoOverlayManager INSTANCE = new VideoOverlayManager();

    private VideoOverlayManager() {}

    /**
     * Can be called repeatedly: both fields end up null whether or not a listener was installed.
     */
    private final void removeLayoutListener() {
        View.OnLayoutChangeListener contentLayoutListener = VideoOverlayManager.contentLayoutListener;
        if (contentLayoutListener != null) {
            View listenerContentView = VideoOverlayManager.listenerContentView;
            if (listenerContentView != null) {
                listenerContentView.removeOnLayoutChangeListener(contentLayoutListener);
            }
        }
        VideoOverlayManager.contentLayoutListener = null;
        VideoOverlayManager.listenerContentView = null;
    }

    public final void attachVideoSurface(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        try {
            JellyTauPlayer playerService = JellyTauPlayer.Companion.getInstance();
            TextureView surfaceView = playerService.getSurfaceView();
            if (surfaceView == null) {
                Log.w("VideoOverlayManager", "No SurfaceView available to attach");
                return;
            }

            // The standard content FrameLayout that holds the views set with setContentView.
            ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

            ViewParent parent = surfaceView.getParent();
            ViewGroup viewGroup;
            if (parent instanceof ViewGroup) {
                viewGroup = (ViewGroup) parent;
            } else {
                viewGroup = null;
            }

            // A view can have only one parent, and addView throws IllegalStateException for a view
            // still attached elsewhere.
            if (viewGroup != null) {
                viewGroup.removeView(surfaceView);
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Index 0 puts the video under every existing child, so the rest of the content draws
            // over it.
            contentView.addView(surfaceView, 0, layoutParams);
            attachedSurfaceView = surfaceView;

            SubtitleView subtitleView = playerService.getSubtitleView();
            if (subtitleView != null) {
                ViewParent subParent = subtitleView.getParent();
                ViewGroup viewGroup2;
                if (subParent instanceof ViewGroup) {
                    viewGroup2 = (ViewGroup) subParent;
                } else {
                    viewGroup2 = null;
                }

                if (viewGroup2 != null) {
                    viewGroup2.removeView(subtitleView);
                }

                FrameLayout.LayoutParams subtitleLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Index 1 puts the subtitles directly above the video at index 0 and below every
                // other child.
                contentView.addView(subtitleView, 1, subtitleLayout);
                attachedSubtitleView = subtitleView;
                Log.d("VideoOverlayManager", "Subtitle view attached above the video");
            }

            // Drops the listener of any earlier attach so repeated attaches do not stack
            // listeners.
            removeLayoutListener();
            View.OnLayoutChangeListener onLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                Intrinsics.checkNotNullParameter(playerService, "$player");
                int newWidth = right - left;
                int oldWidth = oldRight - oldLeft;
                int newHeight = bottom - top;
                // Layout listeners fire on every layout pass, so only size changes refit:
                // 1080x2400 rotating to 2400x1080 refits, while a pass with the same width and
                // height does not.
                if (newWidth != oldWidth || newHeight != oldBottom - oldTop) {
                    playerService.fitSurfaceToScreen();
                }
            };
            contentView.addOnLayoutChangeListener(onLayoutChangeListener);
            contentLayoutListener = onLayoutChangeListener;
            listenerContentView = contentView;

            // The listener reacts only to later size changes, so the surface is fitted once now.
            playerService.fitSurfaceToScreen();

            Log.d("VideoOverlayManager", "Video surface attached to view hierarchy");
        } catch (Exception e) {
            // Any failure, including a null content view, is logged, and views already added stay
            // in place.
            Log.e("VideoOverlayManager", "Failed to attach video surface", e);
        }
    }

    public final void detachVideoSurface() {
        try {
            // Runs even when nothing is attached, so a stray listener is still removed.
            removeLayoutListener();

            View subtitleView = attachedSubtitleView;
            if (subtitleView != null) {
                ViewGroup viewGroup;
                ViewParent parent = subtitleView.getParent();
                if (parent instanceof ViewGroup) {
                    viewGroup = (ViewGroup) parent;
                } else {
                    viewGroup = null;
                }

                if (viewGroup != null) {
                    viewGroup.removeView(subtitleView);
                }
                // Cleared even if the view had no parent, so a later attach starts fresh.
                attachedSubtitleView = null;
            }

            View surfaceView = attachedSurfaceView;
            if (surfaceView != null) {
                ViewGroup viewGroup2;
                ViewParent parent2 = surfaceView.getParent();
                if (parent2 instanceof ViewGroup) {
                    viewGroup2 = (ViewGroup) parent2;
                } else {
                    viewGroup2 = null;
                }

                if (viewGroup2 != null) {
                    viewGroup2.removeView(surfaceView);
                }

                attachedSurfaceView = null;
                Log.d("VideoOverlayManager", "Video surface detached from view hierarchy");
            }
        } catch (Exception e) {
            Log.e("VideoOverlayManager", "Failed to detach video surface", e);
        }
    }

    public final boolean isVideoSurfaceAttached() {
        // Reports only the video surface; the subtitle view is not checked.
        return attachedSurfaceView != null;
    }
}
