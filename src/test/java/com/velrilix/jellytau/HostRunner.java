package com.velrilix.jellytau;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the host. Robolectric turns System.loadLibrary into a no-op in the classes that
 * it instruments; the player and the FFmpeg extension are left uninstrumented so that their own
 * loadLibrary calls load the core stand-in from java.library.path, or fail, as on a device.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("com.velrilix.jellytau.player")
                .doNotInstrumentPackage("androidx.media3.decoder.ffmpeg")
                .build();
    }
}
