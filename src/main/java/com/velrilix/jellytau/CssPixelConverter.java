package com.velrilix.jellytau;

/** Turns raw pixels into CSS pixels at the display's density. */
final class CssPixelConverter {
    private final float density;

    CssPixelConverter(float density) {
        this.density = density;
    }

    public final Float invoke(int px) {
        return px / density;
    }
}
