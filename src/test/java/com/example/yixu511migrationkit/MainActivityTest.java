/*
 * Robolectric tests that run MainActivity's whole migration against a device folder (files such as
 * api, rooted, packages, settings, grants and the package-restrictions XML) and a StubUpdateServer
 * serving a per-test temporary folder. Before each test, setUp resets the folder from the sample
 * and starts the server. A test then edits device files or serves files, calls runMigration, and
 * checks the device files, the status text and the next started activity. tearDown stops the
 * server so that the next setUp can bind the same address.
 */
package com.example.yixu511migrationkit;

import static com.example.yixu511migrationkit.MigrationStart.DEVICE;
import static com.example.yixu511migrationkit.MigrationStart.RESTRICTIONS;
import static com.example.yixu511migrationkit.MigrationStart.read;
import static com.example.yixu511migrationkit.MigrationStart.runMigration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected launches are built from this name: the component class CLIENT +
     * ".init.BootActivity", and "CLIENT/.init.BootActivity" in the restrictions XML.
     */
    private static final String CLIENT = "com.msd.wallboard.client";
    /**
     * Contents of the sample's packages file; when a run refuses, packages must still equal this,
     * showing nothing was uninstalled.
     */
    private static final String OLD_APPS = "com.keywest.breezeplayer2\ncom.qbic.launcher\n";
    /**
     * StubUpdateServer maps a request path to the file at that path under its root, so a file here
     * is downloadable and its absence gives a 404.
     */
    private static final String CLIENT_APK = "api/storage/update/client-release.apk";

    /**
     * A fresh folder for each test that is deleted afterwards, so a file served in one test is not
     * served in the next.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private HttpsServer server;

    /** Each test's device starts as the sample: API 22, rooted, both old apps, no WebView, no client app. */
    @Before
    public void setUp() throws Exception {
        MigrationStart.copySampleDevice();
        server = StubUpdateServer.start(served.getRoot());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * mkdirs lets nested device paths such as the restrictions file be created; Files.write
     * replaces any existing contents.
     */
    private void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /** Serves the stand-in client APK of stubs/www at the URL that the kit downloads. */
    private void serveClient() throws Exception {
        File target = new File(served.getRoot(), CLIENT_APK);
        target.getParentFile().mkdirs();
        // Files.copy without REPLACE_EXISTING throws if the target exists, so each test may call
        // serveClient at most once. The source path is resolved against the working directory.
        Files.copy(new File("stubs/www", CLIENT_APK).toPath(), target.toPath());
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    @Test
    public void refusesDeviceAboveApi22() throws Exception {
        // runMigration sets SDK_INT from this file; 35 is above 22, so the kit refuses and
        // packages stays as it was.
        write(new File(DEVICE, "api"), "35");
        MainActivity activity = runMigration();
        assertTrue(status(activity).startsWith("ERROR: This Migration Kit is designed for YIXU 5.1.1 devices only."));
        assertTrue(status(activity).contains("Android Version 35"));
        assertEquals(OLD_APPS, read("packages"));
    }

    @Test
    public void migratesDeviceAndLaunchesClient() throws Exception {
        serveClient();
        MainActivity activity = runMigration();

        // Both old apps are gone, and WebView and the client are installed, in that order.
        assertEquals("com.android.webview\n" + CLIENT + "\n", read("packages"));
        assertTrue(read("settings").contains("global install_non_market_apps 1"));
        assertEquals(9, read("grants").split("\n").length);
        assertTrue(read("grants").contains(CLIENT + " android.permission.WRITE_SETTINGS"));
        String restrictions = read(RESTRICTIONS);
        assertTrue(restrictions.startsWith("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"));
        assertTrue(restrictions.contains("<activity name=\"" + CLIENT + "/.init.BootActivity\" />"));
        assertTrue(restrictions.contains("<cat name=\"android.intent.category.HOME\" />"));
        // The sample's empty preferred-activities element must have been replaced, not kept beside
        // the new entry.
        assertFalse(restrictions.contains("<preferred-activities />"));
        assertEquals("the APK copies are deleted", 0, activity.getCacheDir().list().length);

        assertTrue(status(activity).startsWith("Migration complete.\nLaunching "));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CLIENT + ".init.BootActivity", started.getComponent().getClassName());
        assertEquals(CLIENT, started.getComponent().getPackageName());
    }

    @Test
    public void refusesDeviceWithoutRootOrWithClientInstalled() throws Exception {
        // Without the rooted file the device reports no root, so the kit stops before touching
        // packages.
        new File(DEVICE, "rooted").delete();
        MainActivity activity = runMigration();
        assertTrue(status(activity).startsWith("ERROR: NO ROOT ACCESS"));
        assertEquals(OLD_APPS, read("packages"));

        // The device is reset because the first run deleted the rooted file.
        MigrationStart.copySampleDevice();
        write(new File(DEVICE, "packages"), OLD_APPS + CLIENT + "\n");
        activity = runMigration();
        // (?s) turns on DOTALL only from that point on, so the first .* stays on the first line
        // while the last one may span the remaining lines.
        assertTrue(status(activity).matches("ERROR: .* is already installed on this device\\.(?s).*"));
        assertEquals(OLD_APPS + CLIENT + "\n", read("packages"));
        // install_non_market_apps is still 0, so the installed-client check ends the run before
        // any setting changes.
        assertTrue(read("settings").contains("install_non_market_apps 0"));
    }

    @Test
    public void stopsWhenClientIsNotServedOrDoesNotInstall() throws Exception {
        write(new File(DEVICE, "packages"), "com.android.webview\n");
        MainActivity activity = runMigration();
        // Nothing is served yet, so the download gets a 404, no permission is granted and nothing
        // is launched.
        assertTrue(status(activity).matches("ERROR: .* APK download failed \\(HTTP 404\\)(?s).*"));
        assertEquals("", read("grants"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The download now succeeds but the bytes are not an APK, so installation fails and
        // packages, grants and the restrictions file stay as they were.
        write(new File(served.getRoot(), CLIENT_APK), "not an apk");
        activity = runMigration();
        assertTrue(status(activity).startsWith("ERROR: Installation failed."));
        assertEquals("com.android.webview\n", read("packages"));
        assertEquals("", read("grants"));
        assertTrue(read(RESTRICTIONS).contains("<preferred-activities />"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void warnsWhenHomeAppIsNotSetAndStillLaunchesClient() throws Exception {
        // An empty restrictions file is logged as a failure and left empty, yet the grants still
        // happen and the client is still launched.
        write(new File(DEVICE, RESTRICTIONS), "");
        write(new File(DEVICE, "packages"), "com.android.webview\n");
        serveClient();
        MainActivity activity = runMigration();
        assertTrue(ShadowLog.getLogsForTag("WB_MIGRATION").stream()
                .anyMatch(log -> log.msg.equals("FAIL: package-restrictions.xml is empty or unreadable")));
        assertEquals("", read(RESTRICTIONS));
        assertEquals(9, read("grants").split("\n").length);
        assertTrue(status(activity).startsWith("ERROR: Failed to set home app."));
        assertEquals(CLIENT, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // Another home app already preferred: the file is kept as it is and the user is told.
        MigrationStart.copySampleDevice();
        // A filled preferred-activities element stands for another preferred home app; the kit
        // must leave the file byte-for-byte unchanged.
        String preferred = "<package-restrictions>\n    <preferred-activities>\n"
                + "        <item name=\"android.intent.action.MAIN\" match=\"200000\" always=\"true\" set=\"1\" />\n"
                + "    </preferred-activities>\n</package-restrictions>\n";
        write(new File(DEVICE, RESTRICTIONS), preferred);
        write(new File(DEVICE, "packages"), "com.android.webview\n");
        activity = runMigration();
        assertEquals(preferred, read(RESTRICTIONS));
        assertTrue(status(activity).startsWith("ERROR: Failed to set home app."));

        // An empty element written with a tab in it is replaced.
        MigrationStart.copySampleDevice();
        // A tab-indented empty element still counts as empty, so it is replaced and the migration
        // completes.
        write(new File(DEVICE, RESTRICTIONS),
                "<package-restrictions>\n\t<preferred-activities>\n\t</preferred-activities>\n</package-restrictions>\n");
        write(new File(DEVICE, "packages"), "com.android.webview\n");
        activity = runMigration();
        assertTrue(read(RESTRICTIONS).contains("<activity name=\"" + CLIENT + "/.init.BootActivity\" />"));
        assertTrue(status(activity).startsWith("Migration complete."));
    }
}
