package com.velrilix.jellytau;

import android.os.Looper;

import com.velrilix.jellytau.player.JellyTauPlayer;
import com.velrilix.jellytau.security.SecureStorage;

import app.tauri.plugin.PluginManager;

import host.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as Android does and reads what the core stand-in was told. */
@RunWith(HostRunner.class)
public abstract class HostTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws ReflectiveOperationException {
        // Each test is a new process: no activity registered, no storage opened yet.
        PluginManager.activity = null;
        Field storage = SecureStorage.class.getDeclaredField("instance");
        storage.setAccessible(true);
        storage.set(null, null);
        ShadowLog.clear();
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void releasePlayer() {
        if (JellyTauPlayer.isInitialized()) {
            JellyTauPlayer.getInstance().release();
            idle();
        }
    }

    protected static JellyTauPlayer player() {
        return JellyTauPlayer.getInstance();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the host's clock run in 10 ms steps, with the player's thread working, until done. */
    protected static void runUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** What the core stand-in logged. */
    protected static List<String> core() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JellyTauCore")) calls.add(item.msg);
        return calls;
    }

    protected static long coreCount(String prefix) {
        return core().stream().filter(m -> m.startsWith(prefix)).count();
    }

    /** A mono 16-bit WAV file of silence, millis long. */
    protected static String wav(long millis) throws IOException {
        int rate = 8000;
        int samples = (int) (rate * millis / 1000);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        File f = File.createTempFile("audio", ".wav");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f.toURI().toString();
    }
}
