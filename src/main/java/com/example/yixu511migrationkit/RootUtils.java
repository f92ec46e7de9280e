package com.example.yixu511migrationkit;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Runs shell commands as root through the device's su, as `su -c COMMAND`. */
public class RootUtils {

    private static final String TAG = "WB_MIGRATION";

    /** True only when su runs a command as root. */
    public static boolean isRooted() {
        // When su cannot run, the result is an empty string, so that counts as not rooted too.
        return executeCommandWithOutput("id").contains("uid=0");
    }

    public static void executeCommand(String command) {
        executeCommandWithOutput(command);
    }

    /** What the command printed, or an empty string when it printed nothing or su could not run. */
    public static String executeCommandWithOutput(String command) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // Closing stdin gives the command end of input at once, so nothing waits on it.
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            // The exit status is never checked, so a failing command still returns whatever it
            // printed.
            process.waitFor();
            return out.toString().trim();
        } catch (Exception e) {
            Log.e(TAG, "su failed: " + e.getMessage());
            return "";
        }
    }
}
