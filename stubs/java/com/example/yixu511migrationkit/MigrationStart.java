package com.example.yixu511migrationkit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host's start, not a test: runs the real MainActivity under Robolectric on the stand-in device folder that
 * $DEVICE_DIR names (a fresh copy of stubs/device, unless -Ddevice=FOLDER gives one), with the stand-in update server
 * serving stubs/www (or -Dwww=FOLDER), until its migration task ends; then prints the screen and the device's state.
 * Run with `mvn test -Dtest=MigrationStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationStart {

    static final File DEVICE = new File(System.getenv("DEVICE_DIR"));
    static final String RESTRICTIONS = "data/system/users/0/package-restrictions.xml";

    /** Makes the device folder a fresh copy of the sample device, stubs/device. */
    static void copySampleDevice() throws Exception {
        new ProcessBuilder("sh", "-c", "rm -rf \"$DEVICE_DIR\" && cp -r stubs/device \"$DEVICE_DIR\"")
                .inheritIO().start().waitFor();
    }

    /** Starts MainActivity on a device of the folder's API level, as the host does, until its task has ended. */
    static MainActivity runMigration() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(read("api").trim()));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.MINUTES);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A file of the device folder, empty when there is none. */
    static String read(String path) throws Exception {
        File file = new File(DEVICE, path);
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void start() throws Exception {
        if (DEVICE.equals(new File("target/device").getAbsoluteFile())) copySampleDevice();
        ShadowLog.stream = System.out;
        HttpsServer server = StubUpdateServer.start(new File(System.getProperty("www")));
        try {
            MainActivity activity = runMigration();
            ShadowLog.stream = null;
            System.out.println("\n== Screen ==\n" + ((TextView) activity.findViewById(R.id.statusText)).getText());
            System.out.println("== Started ==\n" + shadowOf(activity).getNextStartedActivity());
            System.out.println("== Device " + DEVICE + " ==");
            for (String path : new String[]{"packages", "settings", "grants", RESTRICTIONS}) {
                System.out.println("-- " + path + " --\n" + read(path));
            }
        } finally {
            server.stop(0);
        }
    }
}
