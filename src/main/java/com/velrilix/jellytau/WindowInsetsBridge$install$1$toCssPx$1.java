package com.velrilix.jellytau;

/** Turns raw pixels into CSS pixels at the display's density. */
final class WindowInsetsBridge$install$1$toCssPx$1 {
    private final float density;

    WindowInsetsBridge$install$1$toCssPx$1(float density) {
        this.density = density;
    }

    public final Float invoke(int px) {
        return px / density;
    }
}
