/*
 * Capacitor bridge activity that makes the discovery and updater plugins available to the web app.
 */
package cz.fenmenex.remote;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate.
        registerPlugin(CncDiscoveryPlugin.class);
        registerPlugin(AppUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
