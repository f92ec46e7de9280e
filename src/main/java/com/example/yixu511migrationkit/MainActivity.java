/*
 * Runs a one-shot device migration on a rooted device at API 22 or lower. onCreate shows the
 * status screen and starts MigrationTask, whose background method works through a fixed order of
 * stages: validation, removal of two packages, WebView and client install, permission grants, and
 * home-screen setup. Each stage sends shell commands through RootUtils and confirms results by
 * listing packages again with isPackageInstalled. Progress strings go from publishProgress to the
 * one status TextView. Failures go through showError and end the task with false. On success,
 * onPostExecute starts the installed client's boot activity.
 */
package com.example.yixu511migrationkit;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    /**
     * One logcat tag for every message, so a whole run can be followed by filtering on it.
     */
    private static final String TAG = "WB_MIGRATION";
    /**
     * This is the only status display. It is set in onCreate before the task starts and is written
     * only on the UI thread, either through runOnUiThread or from the AsyncTask's UI callbacks.
     */
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.statusText);

        Log.i(TAG, "=== Wallboard YIXU 5.1.1 Migration Kit Started ===");
        // Starts the whole migration off the main thread. The layout must already be set and
        // statusText found, because the task's callbacks write to it.
        new MigrationTask().execute();
    }

    /**
     * Can be called from the background task, because the text change is posted to the UI thread.
     * onPostExecute looks for the ERROR: prefix to keep this message on screen.
     */
    private void showError(String message) {
        runOnUiThread(() -> statusText.setText("ERROR: " + message));
    }

    private boolean isInternetAvailable() {
        try {
            // A DNS lookup of the update host serves as the connectivity test. A failed lookup
            // throws UnknownHostException, which lands in the catch and returns false.
            InetAddress address = InetAddress.getByName("updates.vendor.example");
            Log.i(TAG, "Internet check resolved: " + address);
            // InetAddress.toString yields the host name, a slash and the address, so after a
            // successful lookup this is never empty and the method returns true.
            return !address.toString().isEmpty();
        } catch (Exception e) {
            Log.e(TAG, "Internet check failed: " + e.getMessage());
            return false;
        }
    }

    private boolean isPackageInstalled(String pkg) {
        // Runs the package list through grep in the root shell, then checks the output text for
        // pkg. Empty output means not installed.
        String output = RootUtils.executeCommandWithOutput(
                "pm list packages | grep " + pkg);
        Log.i(TAG, "Package check [" + pkg + "]: " + output);
        return output.contains(pkg);
    }

    /**
     * Adds a preferred HOME activity entry for the client's BootActivity to the system
     * package-restrictions file for user 0. It returns false rather than throwing on any failure.
     */
    private boolean setHomeActivity() {
        try {
            Log.i(TAG, "Reading package-restrictions.xml...");
            String xml = RootUtils.executeCommandWithOutput(
                    "cat /data/system/users/0/package-restrictions.xml");

            // An empty read covers both a missing file and a failed root command, so nothing is
            // written in either case.
            if (xml.isEmpty()) {
                Log.e(TAG, "FAIL: package-restrictions.xml is empty or unreadable");
                return false;
            }
            Log.i(TAG, "package-restrictions.xml read successfully, length: " + xml.length());

            String homeActivity = "<preferred-activities>\n"
                    + "<item name=\"android.intent.action.MAIN\" match=\"200000\" always=\"true\" set=\"1\">\n"
                    + "<set>\n"
                    + "<activity name=\"com.msd.wallboard.client/.init.BootActivity\" />\n"
                    + "</set>\n"
                    + "<filter>\n"
                    + "<action name=\"android.intent.action.MAIN\" />\n"
                    + "<cat name=\"android.intent.category.HOME\" />\n"
                    + "<cat name=\"android.intent.category.DEFAULT\" />\n"
                    + "</filter>\n"
                    + "</item>\n"
                    + "</preferred-activities>";

            // Fills an empty element written with an explicit closing tag, with or without
            // whitespace between the tags. The replacement text holds no $ or backslash, so
            // replaceAll inserts it literally.
            xml = xml.replaceAll("<preferred-activities>\\s*</preferred-activities>", homeActivity);
            // Covers the self-closing form of the same empty element.
            xml = xml.replace("<preferred-activities />", homeActivity);
            // If the file already held preferred activities with content, neither replacement
            // matched. The file is then left untouched and false is returned.
            if (!xml.contains(homeActivity)) {
                Log.e(TAG, "FAIL: no empty preferred-activities element in package-restrictions.xml");
                return false;
            }

            // Writes the whole file back through one single-quoted shell echo. Each single quote
            // becomes '\'' to close the quoting, escape the quote and reopen it, so it's turns
            // into it'\''s and the shell rebuilds the original text.
            RootUtils.executeCommand("echo '" + xml.replace("'", "'\\''") + "' > /data/system/users/0/package-restrictions.xml");
            Log.i(TAG, "package-restrictions.xml updated successfully");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setHomeActivity exception: " + e.getClass().getName() + " - " + e.getMessage());
            return false;
        }
    }

    /**
     * The background side returns false as soon as any required stage fails, after reporting it
     * with showError. True means the client package was confirmed installed, even if setting the
     * home app failed.
     */
    private class MigrationTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            // ── Stage 1: Validation ─────────────────────────────
            Log.i(TAG, "--- Stage 1: Validation ---");

            int osVersion = Build.VERSION.SDK_INT;
            Log.i(TAG, "Device API level: " + osVersion);
            publishProgress("Checking Android version...");

            try { Thread.sleep(1500); } catch (Exception ignored) {}
            // LOLLIPOP_MR1 is API 22, so API 22 and lower pass; an API 23 device stops here.
            if (osVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                Log.e(TAG, "FAIL: Unsupported Android version: " + osVersion);
                showError("This Migration Kit is designed for YIXU 5.1.1 devices only.\n"
                        + "This device is on Android Version " + osVersion
                        + "\nContact Wallboard support: support@vendor.example");
                return false;
            }
            Log.i(TAG, "PASS: Android version is valid");

            publishProgress("Checking root access...");
            Log.i(TAG, "Checking root access...");
            if (!RootUtils.isRooted()) {
                Log.e(TAG, "FAIL: Root access not available");
                showError("NO ROOT ACCESS: Root access required.\n"
                        + "Contact Wallboard support: support@vendor.example");
                return false;
            }
            Log.i(TAG, "PASS: Root access confirmed");

            publishProgress("Checking internet connection...");
            Log.i(TAG, "Checking internet connectivity...");
            if (!isInternetAvailable()) {
                Log.e(TAG, "FAIL: No internet connection");
                showError("No internet connection detected.\n"
                        + "Check network connection and try again.");
                return false;
            }
            Log.i(TAG, "PASS: Internet connection confirmed");

            publishProgress("Checking for existing Wallboard install...");
            Log.i(TAG, "Checking if Wallboard is already installed...");
            // Aborts if the client is already present, so every later stage can assume a fresh
            // install.
            if (isPackageInstalled("com.msd.wallboard.client")) {
                Log.e(TAG, "FAIL: Wallboard is already installed on this device");
                showError("Wallboard is already installed on this device.\n\n"
                        + "Need help? Contact: support@vendor.example");
                return false;
            }
            Log.i(TAG, "PASS: Wallboard not present, proceeding with migration");

            publishProgress("Checking for Breeze...");
            Log.i(TAG, "Checking if Breeze is installed...");
            // Only recorded here; the removal decision comes in the next stage.
            boolean isBreeze = isPackageInstalled("com.keywest.breezeplayer2");
            Log.i(TAG, "Breeze installed: " + isBreeze);

            // ── Stage 2: Remove Breeze ──────────────────────────
            Log.i(TAG, "--- Stage 2: Remove Breeze ---");
            if (isBreeze) {
                publishProgress("Stopping Breeze...");
                Log.i(TAG, "Force-stopping Breeze...");
                // The force-stop and uninstall outputs are only logged; the package check after
                // uninstall decides success.
                String forceStopResult = RootUtils.executeCommandWithOutput("am force-stop com.keywest.breezeplayer2");
                Log.i(TAG, "Force-stop result: " + forceStopResult);

                publishProgress("Uninstalling Breeze...");
                Log.i(TAG, "Uninstalling Breeze...");
                String uninstallResult = RootUtils.executeCommandWithOutput("pm uninstall com.keywest.breezeplayer2");
                Log.i(TAG, "Uninstall result: " + uninstallResult);

                // Success is judged by listing packages again, not by the uninstall output text.
                if (isPackageInstalled("com.keywest.breezeplayer2")) {
                    Log.e(TAG, "FAIL: Breeze still installed after uninstall attempt");
                    showError("Failed to uninstall Breeze.\n"
                            + "Contact: support@vendor.example");
                    return false;
                }
                Log.i(TAG, "PASS: Breeze successfully removed");
            } else {
                Log.i(TAG, "Breeze not installed, skipping removal");
            }

            // ── Stage 2a: Remove QuickLauncher if present ───────
            Log.i(TAG, "--- Stage 2a: Check for QuickLauncher ---");
            publishProgress("Checking for QuickLauncher...");
            boolean isQuickLauncher = isPackageInstalled("com.qbic.launcher");
            Log.i(TAG, "QuickLauncher installed: " + isQuickLauncher);
            // Unlike the earlier package, this removal is not verified. Its output is only logged
            // and the run continues either way.
            if (isQuickLauncher) {
                Log.i(TAG, "QuickLauncher found - stopping and uninstalling...");
                RootUtils.executeCommand("am force-stop com.qbic.launcher");
                String quickLauncherUninstallResult = RootUtils.executeCommandWithOutput("pm uninstall com.qbic.launcher");
                Log.i(TAG, "QuickLauncher uninstall result: " + quickLauncherUninstallResult);
            } else {
                Log.i(TAG, "QuickLauncher not present, skipping");
            }

            // ── Stage 3: Prepare device ─────────────────────────
            Log.i(TAG, "--- Stage 3: Prepare Device ---");
            publishProgress("Preparing device...");
            Log.i(TAG, "Enabling unknown sources...");
            // Sets the global install_non_market_apps flag to 1. The result is logged but not
            // checked.
            String unknownSourcesResult = RootUtils.executeCommandWithOutput(
                    "settings put global install_non_market_apps 1");
            Log.i(TAG, "Unknown sources result: " + unknownSourcesResult);

            // ── Stage 3.5: Silent WebView install if missing ────
            Log.i(TAG, "--- Stage 3.5: Install WebView ---");
            publishProgress("Checking for WebView...");
            if (isPackageInstalled("com.android.webview")) {
                Log.i(TAG, "PASS: WebView already installed, skipping");
            } else {
                Log.i(TAG, "WebView not found - installing...");
                publishProgress("Installing WebView...");
                // The APK ships in the app assets and is copied into this app's cache directory,
                // so pm install can be given a file path.
                String webviewPath = getCacheDir().getPath() + "/webview.apk";
                Log.i(TAG, "Extracting WebView APK to: " + webviewPath);
                try (InputStream is = getAssets().open("webview.apk");
                     FileOutputStream fos = new FileOutputStream(webviewPath)) {
                    // Copies in 4096-byte chunks until read returns -1. The try-with-resources
                    // closes both streams even if a read or write throws.
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1) fos.write(buf, 0, len);
                    Log.i(TAG, "PASS: WebView APK extracted successfully");
                } catch (Exception e) {
                    Log.e(TAG, "FAIL: WebView extraction failed: " + e.getMessage());
                    showError("Failed to extract WebView.\nContact Wallboard support: support@vendor.example");
                    return false;
                }

                Log.i(TAG, "Installing WebView APK...");
                // Makes the copied file readable to all users, so the install run through the root
                // shell can read a file in this app's private cache.
                RootUtils.executeCommand("chmod 644 " + webviewPath);
                String wvResult = RootUtils.executeCommandWithOutput(
                        "pm install -r " + webviewPath);
                Log.i(TAG, "WebView install result: " + wvResult);

                // Waits a fixed 8 seconds before checking again; the install output alone does not
                // decide success.
                try { Thread.sleep(8000); } catch (Exception ignored) {}

                if (!isPackageInstalled("com.android.webview")) {
                    Log.e(TAG, "FAIL: WebView not found after install. Output: " + wvResult);
                    showError("WebView installation failed.\n"
                            + "Contact Wallboard support: support@vendor.example");
                    return false;
                }
                Log.i(TAG, "PASS: WebView installed successfully");
                // Removes the extracted file only after the install is confirmed.
                RootUtils.executeCommand("rm " + webviewPath);
                Log.i(TAG, "WebView APK cleaned up");
            }

            // ── Stage 4: Download and install Wallboard ─────────
            Log.i(TAG, "--- Stage 4: Download and Install Wallboard ---");
            publishProgress("Downloading Wallboard...");
            // Same cache directory as the WebView copy; the file is deleted after a confirmed
            // install.
            String apkPath = getCacheDir().getPath() + "/wallboard.apk";
            Log.i(TAG, "Downloading Wallboard APK to: " + apkPath);
            try {
                URL url = new URL("https://updates.vendor.example/api/storage/update/client-release.apk");
                Log.i(TAG, "Connecting to: " + url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Allows 30 s to connect and 60 s per read. A timeout throws an exception, which
                // the catch below turns into a failed run.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                conn.connect();

                int responseCode = conn.getResponseCode();
                Log.i(TAG, "HTTP response code: " + responseCode);
                // Any status other than 200 aborts before the body is read.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "FAIL: Bad HTTP response: " + responseCode);
                    showError("Wallboard APK download failed (HTTP " + responseCode
                            + ").\nPlease check your connection and try again.");
                    return false;
                }
                // getContentLength reports -1 when the server sends no length. The value is only
                // logged.
                Log.i(TAG, "APK file size: " + conn.getContentLength() + " bytes");

                // Counts the bytes written, for the log. For example, reads of 4096, 4096 and 100
                // bytes give 8292.
                int total = 0;
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(apkPath)) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        total += len;
                    }
                } finally {
                    // The connection is released whether the copy finished or threw.
                    conn.disconnect();
                }
                Log.i(TAG, "PASS: APK downloaded successfully, total bytes: " + total);
            } catch (Exception e) {
                Log.e(TAG, "FAIL: APK download exception: " + e.getClass().getName() + " - " + e.getMessage());
                showError("Wallboard APK download failed.\n"
                        + "Please check your connection and try again.");
                return false;
            }

            publishProgress("Installing Wallboard...");
            Log.i(TAG, "Installing Wallboard APK...");
            RootUtils.executeCommand("chmod 644 " + apkPath);
            // -r allows replacing an existing install. The output is logged, and the package check
            // below decides success.
            String installResult = RootUtils.executeCommandWithOutput("pm install -r " + apkPath);
            Log.i(TAG, "Install result: " + installResult);

            // Waits a fixed 3 seconds so the package list reflects the install before the check.
            try { Thread.sleep(3000); } catch (Exception ignored) {}

            if (!isPackageInstalled("com.msd.wallboard.client")) {
                Log.e(TAG, "FAIL: Wallboard not found after install. Install output: " + installResult);
                showError("Installation failed.\nContact Wallboard support: support@vendor.example");
                return false;
            }
            Log.i(TAG, "PASS: Wallboard installed successfully");

            Log.i(TAG, "Cleaning up downloaded APK...");
            RootUtils.executeCommand("rm " + apkPath);

            // ── Stage 4a: Grant permissions ─────────────────────
            Log.i(TAG, "--- Stage 4a: Granting Permissions ---");
            publishProgress("Granting permissions...");
            // Each permission is granted with its own pm grant. Failures are logged and do not
            // stop the run.
            String[] perms = {
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.CAMERA",
                    "android.permission.RECORD_AUDIO",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.READ_CONTACTS",
                    "android.permission.SYSTEM_ALERT_WINDOW",
                    "android.permission.WRITE_SETTINGS"
            };
            for (String perm : perms) {
                String result = RootUtils.executeCommandWithOutput(
                        "pm grant com.msd.wallboard.client " + perm);
                Log.i(TAG, "Grant " + perm + ": " + result);
            }

            // ── Stage 4.5: Set Wallboard as home app ────────────
            Log.i(TAG, "--- Stage 4.5: Set Home App ---");
            publishProgress("Setting Wallboard as home app...");
            // A failure here is not fatal. The error text stays on screen, but the task still
            // returns true, so the client is launched.
            if (!setHomeActivity()) {
                Log.w(TAG, "WARNING: Could not set home app - user must set manually");
                showError("Failed to set home app.\n"
                        + "Set Wallboard as Home App after install completes.");
            } else {
                Log.i(TAG, "PASS: Wallboard set as home app");
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Shows only the first string; every publishProgress call in the task passes exactly
            // one.
            statusText.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Log.i(TAG, "=== Migration complete - launching Wallboard ===");
                // Keeps a home-app error from showError visible instead of covering it with the
                // completion message.
                if (!statusText.getText().toString().startsWith("ERROR: ")) {
                    statusText.setText("Migration complete.\nLaunching Wallboard...");
                }
                Intent launchIntent = new Intent();
                // Explicit component for the installed client's BootActivity.
                launchIntent.setClassName("com.msd.wallboard.client", "com.msd.wallboard.client.init.BootActivity");
                // NEW_TASK starts the client in its own task rather than in this app's task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            } else {
                // On failure, the screen keeps the error already set by showError.
                Log.e(TAG, "=== Migration FAILED - see errors above ===");
            }
        }
    }
}
