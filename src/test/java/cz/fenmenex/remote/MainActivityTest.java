package cz.fenmenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPluginsAndTheStartPage() throws Exception {
        final RunningApp app = new RunningApp();
        assertNotNull(app.activity.getBridge().getPlugin("CncDiscovery"));
        assertNotNull(app.activity.getBridge().getPlugin("AppUpdater"));

        // A dynamic proxy stands in for WebResourceRequest without a real WebView. Only getUrl,
        // getMethod and getRequestHeaders get real answers, and every other method returns false.
        final WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse("https://localhost/");
                    case "getMethod" -> "GET";
                    case "getRequestHeaders" -> Collections.emptyMap();
                    default -> false;
                });
        // Asks the bridge's local server directly, the way the WebView client would, so the page
        // comes from the app's bundled assets.
        final WebResourceResponse page = app.activity.getBridge().getLocalServer().shouldInterceptRequest(request);
        assertEquals(200, page.getStatusCode());
        final String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("Capacitor.Plugins.CncDiscovery.discover()"));

        final Intent downloadComplete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(downloadComplete));
        // The lifecycle runs in order, pause then stop then destroy. The receiver must be
        // unregistered by the end of that sequence.
        app.controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(downloadComplete));
    }
}
