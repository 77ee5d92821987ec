/*
 * Downloads an app update through the system DownloadManager and opens the package installer once
 * that download finishes. load registers a receiver for download-complete broadcasts, install
 * checks the URL, queues the download and stores its id in activeDownloadId, and the receiver acts
 * only on a broadcast carrying that id. handleOnDestroy unregisters the receiver, using
 * receiverRegistered to skip unregistering when registration never happened.
 */
package cz.fenmenex.remote;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    /**
     * Id of the download whose completion should start the installer; -1 means none is pending. A
     * second install call overwrites it, so only the most recent download reaches the installer.
     */
    private long activeDownloadId = -1L;
    private boolean receiverRegistered = false;

    @Override
    public void load() {
        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 registerReceiver needs an explicit export flag, so the older
            // two-argument overload is used only below that level.
            getContext().registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(downloadReceiver, filter);
        }
        receiverRegistered = true;
    }

    @PluginMethod
    public void install(final PluginCall call) {
        // A missing url becomes the empty string, which parses to a URI with no scheme and so
        // fails the check below; malformed text makes URI.create throw, which the catch turns into
        // a rejection.
        final String value = call.getString("url", "");
        try {
            final URI uri = URI.create(value);
            // Only accept updates served over HTTPS from the official download host.
            if (!"https".equals(uri.getScheme())
                    || !"updates.example".equals(uri.getHost())) {
                call.reject("Aktualizace musí pocházet z oficiální adresy CNC Studio.");
                return;
            }
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(value));
            request.setTitle("CNC Studio Remote – aktualizace");
            request.setDescription("Po stažení potvrďte instalaci nové verze.");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes to the app-specific external Downloads folder under a fixed name.
            request.setDestinationInExternalFilesDir(
                    getContext(), Environment.DIRECTORY_DOWNLOADS, "CNC-Studio-Remote-update.apk");
            final DownloadManager manager =
                    (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns as soon as the download is queued, so the call resolves with
            // started=true before any bytes arrive; completion is handled only by the receiver.
            activeDownloadId = manager.enqueue(request);
            final JSObject result = new JSObject();
            result.put("started", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Stažení aktualizace se nepodařilo spustit.", error);
        }
    }

    // Launches the package installer once the enqueued update download finishes.
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long completed =
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // Skips broadcasts for other downloads, including an earlier update replaced by a
            // later install call.
            if (completed != activeDownloadId) return;
            final DownloadManager manager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            final Uri apk = manager.getUriForDownloadedFile(completed);
            // The id is cleared before the null check, so a failed download is not acted on again.
            activeDownloadId = -1L;
            if (apk == null) return;
            final Intent installer = new Intent(Intent.ACTION_VIEW);
            installer.setDataAndType(
                    apk, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity is started from a receiver Context rather
            // than an activity, and the read grant lets the installer open the content URI.
            installer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(installer);
        }
    };

    @Override
    protected void handleOnDestroy() {
        if (receiverRegistered) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored.
                getContext().unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
        super.handleOnDestroy();
    }
}
