/*
 * Finds CNC Studio desktop instances on the device's private IPv4 networks and returns their base
 * URLs. discover runs the scan on a one-off background thread; scanActiveNetwork collects the /24
 * prefix and own address of every site-local IPv4 link, tries a UDP broadcast query first and
 * sweeps every host over HTTP only when nothing answered. Both paths confirm candidates through
 * probe, which accepts only a health endpoint reporting the expected service with pairing enabled,
 * and both return a sorted list without duplicates.
 */
package cz.fenmenex.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@CapacitorPlugin(name = "CncDiscovery")
public class CncDiscoveryPlugin extends Plugin {
    @PluginMethod
    public void discover(final PluginCall call) {
        // A fresh single-thread executor per call is shut down in the finally block after
        // resolving or rejecting, so its thread ends with the scan.
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            try {
                final List<String> urls = scanActiveNetwork();
                final JSObject result = new JSObject();
                result.put("urls", new JSArray(urls));
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Vyhledání CNC Studia v místní síti selhalo.", error);
            } finally {
                worker.shutdown();
            }
        });
    }

    private List<String> scanActiveNetwork() throws Exception {
        final ConnectivityManager manager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final Set<String> prefixes = new HashSet<>();
        final Set<String> ownAddresses = new HashSet<>();
        for (final Network network : manager.getAllNetworks()) {
            final LinkProperties properties = manager.getLinkProperties(network);
            if (properties == null) continue;
            for (final LinkAddress linkAddress : properties.getLinkAddresses()) {
                final InetAddress address = linkAddress.getAddress();
                if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) continue;
                final byte[] bytes = address.getAddress();
                prefixes.add(unsigned(bytes[0]) + "." + unsigned(bytes[1]) + "."
                        + unsigned(bytes[2]) + ".");
                ownAddresses.add(address.getHostAddress());
            }
        }

        final List<String> found = discoverDesktopBroadcast(prefixes);
        // A non-empty broadcast result is returned as is; with no site-local address there is
        // nothing to sweep.
        if (!found.isEmpty()) return found;
        if (prefixes.isEmpty()) return found;
        // Fall back to probing every host of each local /24 subnet.
        final ExecutorService pool = Executors.newFixedThreadPool(64);
        // Each prefix yields up to 254 hosts (1 to 254), each trying up to ten ports, run 64 at a
        // time.
        final List<Callable<String>> probes = new ArrayList<>();
        for (final String prefix : prefixes) {
            for (int host = 1; host < 255; host++) {
                final String address = prefix + host;
                // The device's own addresses are left out of the sweep.
                if (ownAddresses.contains(address)) continue;
                probes.add(() -> probeStudio(address));
            }
        }
        try {
            // invokeAll blocks until every probe is done; probes report failure as null instead of
            // throwing, so get returns normally.
            final List<Future<String>> completed = pool.invokeAll(probes);
            for (final Future<String> future : completed) {
                final String url = future.get();
                if (url != null && !found.contains(url)) found.add(url);
            }
        } finally {
            pool.shutdownNow();
        }
        Collections.sort(found);
        return found;
    }

    // Sends a UDP discovery query and collects desktop instances that answer with their port.
    private List<String> discoverDesktopBroadcast(final Set<String> prefixes) {
        final List<String> found = new ArrayList<>();
        final byte[] query = "CNC_STUDIO_DISCOVER_V1"
                .getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // The 180 ms receive timeout lets the loop recheck the deadline between waits.
            socket.setSoTimeout(180);
            final Set<String> broadcasts = new HashSet<>();
            broadcasts.add("255.255.255.255");
            for (final String prefix : prefixes) {
                broadcasts.add(prefix + "255");
            }
            for (final String address : broadcasts) {
                final DatagramPacket packet = new DatagramPacket(
                        query,
                        query.length,
                        InetAddress.getByName(address),
                        4211);
                socket.send(packet);
            }

            // Replies are gathered for about 700 ms, but a pending receive or an HTTP probe inside
            // the loop can run past the deadline.
            final long deadline = System.currentTimeMillis() + 700L;
            while (System.currentTimeMillis() < deadline) {
                final byte[] buffer = new byte[128];
                final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(response);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                final String message = new String(
                        response.getData(),
                        0,
                        response.getLength(),
                        StandardCharsets.US_ASCII).trim();
                if (!message.startsWith("CNC_STUDIO_HERE_V1 ")) continue;
                try {
                    // substring(19) skips the 19-character prefix including its space, so
                    // "CNC_STUDIO_HERE_V1 8766" yields 8766.
                    final int port = Integer.parseInt(message.substring(19).trim());
                    // Only the same ten ports that probeStudio tries are accepted.
                    if (port < 8765 || port > 8774) continue;
                    // A reply alone is not enough: the sender's address and announced port must
                    // pass the HTTP health check.
                    final String url = probe(response.getAddress().getHostAddress(), port);
                    if (url != null && !found.contains(url)) found.add(url);
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // Also reached when socket setup or sending throws, leaving whatever was collected,
        // possibly nothing, so the caller falls back to the sweep.
        Collections.sort(found);
        return found;
    }

    private String probeStudio(final String address) {
        final int[] ports = {8765, 8766, 8767, 8768, 8769, 8770, 8771, 8772, 8773, 8774};
        // Ports are tried in order and the first confirmed one wins, so a host contributes at most
        // one URL.
        for (final int port : ports) {
            final String found = probe(address, port);
            if (found != null) return found;
        }
        return null;
    }

    private String probe(final String address, final int port) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    "http://" + address + ":" + port + "/api/health").openConnection();
            // Short timeouts keep the sweep quick, since most swept addresses have no listener.
            connection.setConnectTimeout(120);
            connection.setReadTimeout(250);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line is checked, by substring match rather than JSON parsing, so
                // the three fields must appear in exactly this compact form on that line.
                final String payload = reader.readLine();
                if (payload == null
                        || !payload.contains("\"ok\":true")
                        || !payload.contains("\"service\":\"cnc-studio-desktop\"")
                        || !payload.contains("\"remote_pairing\":true")) {
                    return null;
                }
            }
            return "http://" + address + ":" + port;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static int unsigned(final byte value) {
        // Masks to the 0–255 range, e.g. byte -64 becomes 192.
        return value & 0xff;
    }
}
