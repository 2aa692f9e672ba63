/*
 * Mutable holder for one keep-screen-on flag.
 */
package com.velrilix.jellytau;

public final class ScreenWakeState {
    public boolean keepScreenOn;
}
