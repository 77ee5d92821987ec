/*
 * Runs CncDiscovery.discover against real stub desktop processes on the addresses given in the
 * environment. startDesktop launches a stub and blocks until it prints "ready", and stopDesktops
 * kills every stub after each test. A stub that answers the broadcast is reported by its address
 * and port. With broadcasts off, the plugin must find the desktop by probing the /24 subnet of the
 * active network while leaving out the phone's own address. A stub on port 8800, or one that does
 * not pair, must not be reported.
 */
package cz.fenmenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

// Runs inside stubs/lan, which gives the addresses, against stubs/desktop.py.
@RunWith(RobolectricTestRunner.class)
public class CncDiscoveryPluginTest {
    /**
     * Both addresses are read once when the class loads.
     */
    private static final String PHONE = System.getenv("PHONE_ADDRESS");
    private static final String DESKTOP = System.getenv("DESKTOP_ADDRESS");
    private final RunningApp app = new RunningApp();
    private final List<Process> desktops = new ArrayList<>();

    @After
    public void stopDesktops() throws Exception {
        // waitFor blocks until the process has exited, so its port is free before the next test
        // starts a stub.
        for (final Process desktop : desktops) desktop.destroyForcibly().waitFor();
        desktops.clear();
    }

    private void startDesktop(final String... arguments) throws Exception {
        // The script path is relative to the working directory.
        final List<String> command = new ArrayList<>(List.of("python3", "stubs/desktop.py"));
        command.addAll(List.of(arguments));
        final Process desktop = new ProcessBuilder(command).start();
        desktops.add(desktop);
        // readLine blocks until the stub's first output line, which must be exactly "ready". Only
        // after that does discovery start.
        assertEquals("ready", new BufferedReader(new InputStreamReader(desktop.getInputStream())).readLine());
    }

    private JSONArray discover() throws Exception {
        final JSONObject reply = app.call("CncDiscovery", "discover", new JSONObject());
        assertTrue(reply.getBoolean("success"));
        return reply.getJSONObject("data").getJSONArray("urls");
    }

    @Test
    public void findsTheDesktopThatAnswersTheBroadcast() throws Exception {
        startDesktop(DESKTOP, "8765");
        final JSONArray urls = discover();
        assertEquals(1, urls.length());
        assertEquals("http://" + DESKTOP + ":8765", urls.getString(0));
    }

    @Test
    public void probesTheOtherHostsOfTheLocalSubnetWhenNoneAnswers() throws Exception {
        final ConnectivityManager manager =
                (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final LinkProperties phone = new LinkProperties();
        phone.addLinkAddress(new LinkAddress(PHONE + "/24"));
        // Attaching the link properties to the active network is how the plugin learns the phone's
        // address and subnet.
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), phone);
        startDesktop(DESKTOP, "8770", "--no-broadcast");
        // A stub also listens on the phone's own address. Because the test expects only the
        // desktop URL, the phone's host must be skipped when probing.
        startDesktop(PHONE, "8766", "--no-broadcast");
        final JSONArray urls = discover();
        assertEquals(1, urls.length());
        assertEquals("http://" + DESKTOP + ":8770", urls.getString(0));
    }

    @Test
    public void ignoresAPortOutsideTheRangeAndADesktopWithoutPairing() throws Exception {
        // Port 8800 is outside the ports discovery looks at, so even a stub that answers the
        // broadcast is not reported.
        startDesktop(DESKTOP, "8800");
        assertEquals(0, discover().length());
        // Called directly to kill the first stub before the second starts. @After then finds an
        // empty list.
        stopDesktops();
        // Same address and port as the first test, so only the missing pairing makes this stub go
        // unreported.
        startDesktop(DESKTOP, "8765", "--no-pairing");
        assertEquals(0, discover().length());
    }
}
