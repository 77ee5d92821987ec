/*
 * Tests the AppUpdater plugin's install call, made through the running app's bridge, against
 * Robolectric's shadow of the activity's DownloadManager. An https URL on updates.example queues
 * one APK download with a fixed title and a fixed file in the app's external downloads folder. An
 * http URL, another host, or no URL at all is refused with one error message, and nothing is
 * queued. The last test marks the queued download successful and broadcasts completion, and
 * expects the installer to open only when the broadcast carries that download's id.
 */
package cz.fenmenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {
    private static final String APK = "application/vnd.android.package-archive";
    private static final long FIRST_DOWNLOAD = 0L; // Robolectric's DownloadManager counts from 0
    private final RunningApp app = new RunningApp();
    /**
     * Field initializers run in order, so app already exists here. Wrapping that activity's
     * DownloadManager lets the tests see every request the plugin queues, with ids starting at
     * FIRST_DOWNLOAD.
     */
    private final ShadowDownloadManager downloads =
            shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));

    /**
     * Each call gets a fresh callback id from RunningApp and returns the bridge's whole reply,
     * holding either data or error.
     */
    private JSONObject install(final JSONObject options) throws Exception {
        return app.call("AppUpdater", "install", options);
    }

    @Test
    public void downloadsAnUpdateFromTheOfficialHost() throws Exception {
        final JSONObject reply = install(new JSONObject().put("url", "https://updates.example/remote.apk"));
        assertTrue(reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("data").getBoolean("started"));
        // A single accepted install queues exactly one request, so its id is FIRST_DOWNLOAD.
        assertEquals(1, downloads.getRequestCount());
        final ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(FIRST_DOWNLOAD));
        assertEquals(APK, request.getMimeType().toString());
        assertEquals("CNC Studio Remote – aktualizace", request.getTitle().toString());
        final File folder = app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Comparing paths checks both the app-specific downloads folder and the fixed file name.
        assertEquals(new File(folder, "CNC-Studio-Remote-update.apk").getPath(), request.getDestination().getPath());
    }

    @Test
    public void rejectsUpdatesFromAnywhereElse() throws Exception {
        // Covers three cases: the right host over plain http, https on another host, and options
        // with no url key. Each must fail with the same message.
        for (final JSONObject options : new JSONObject[] {
                new JSONObject().put("url", "http://updates.example/remote.apk"),
                new JSONObject().put("url", "https://elsewhere.example/remote.apk"),
                new JSONObject()}) {
            final JSONObject reply = install(options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Aktualizace musí pocházet z oficiální adresy CNC Studio.",
                    reply.getJSONObject("error").getString("message"));
        }
        // Checked after the loop, so none of the three refused calls may have queued a download.
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void opensTheInstallerWhenThatDownloadSucceeds() throws Exception {
        // The download provider is another app: a receiver that is not exported never hears from it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(receiver ->
                receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        && (receiver.flags & Context.RECEIVER_EXPORTED) != 0));
        install(new JSONObject().put("url", "https://updates.example/remote.apk"));
        // Without a successful status, the plugin's lookup of this download would not report
        // success.
        shadowOf(downloads.getRequest(FIRST_DOWNLOAD)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The id is one past the only queued download, so nothing matches it and no activity may
        // start. Broadcasts are delivered on the main looper, so idle() runs the receiver before
        // the check.
        app.activity.sendBroadcast(completed(FIRST_DOWNLOAD + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        app.activity.sendBroadcast(completed(FIRST_DOWNLOAD));
        shadowOf(Looper.getMainLooper()).idle();
        final Intent installer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(APK, installer.getType());
        // Strict equality means no other flag may be set. The read grant lets the installer open
        // the downloaded file's URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION,
                installer.getFlags());
    }

    /**
     * Builds the completion broadcast the download provider sends, carrying the download id as a
     * long extra.
     */
    private static Intent completed(final long id) {
        return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
    }
}
