/*
 * Builds MainActivity in Robolectric and calls its Capacitor plugins the way the web layer does.
 * The constructor sets the WebView package the shadow reports, then runs the activity's setup.
 * call posts a message to the "androidBridge" interface, then keeps idling the main looper and
 * reading the last evaluated script. It returns once a fromNative reply carries its callback id,
 * or fails after 30 seconds.
 */
package cz.fenmenex.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// MainActivity started in Robolectric, called through its bridge as the web layer calls it.
final class RunningApp {
    /**
     * The bridge sends each reply as a call to this function, with the reply JSON as the only
     * argument.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Pre-incremented in call, so the callback ids on one instance are "1", "2", and so on, and
     * never repeat.
     */
    private int lastCallbackId = 0;

    RunningApp() {
        final PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        // Set before setup() so the shadow reports this package when the activity's WebView is
        // created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() moves the activity through create, start and resume, so the bridge and plugins
        // exist before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // Posts the call to the "androidBridge" interface and returns the bridge's reply to it.
    JSONObject call(final String pluginId, final String methodName, final JSONObject options) throws Exception {
        final String callbackId = String.valueOf(++lastCallbackId);
        final WebView webView = activity.getBridge().getWebView();
        final MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString());
        // Polling every 20 ms for up to 30 000 ms allows for plugins that answer from other
        // threads, such as the network discovery.
        final long deadline = System.currentTimeMillis() + 30_000L;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs any work posted to the main thread, including the bridge's evaluation of
            // the reply script.
            shadowOf(Looper.getMainLooper()).idle();
            final String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(REPLY)) {
                // For "window.Capacitor.fromNative({...})", this drops the prefix and the final
                // ")" to leave the JSON object.
                final JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                // A reply with another callback id is ignored, and polling continues.
                if (callbackId.equals(reply.getString("callbackId"))) return reply;
            }
            Thread.sleep(20L);
        }
        // Reached only when no matching reply arrived before the deadline.
        throw new AssertionError("no reply to " + pluginId + "." + methodName);
    }
}
