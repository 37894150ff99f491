/*
 * Robolectric tests of DnsHelper. They check that a host-name lookup delivers its list on the main
 * looper, and that the local DNS list comes from the active network's link properties with IPv6
 * servers dropped.
 */
package com.bravovik.xoslite_plugin.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnsHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Looks the name up and runs the main looper until the callback has fired on it. */
    private static List<String> lookUp(String hostName) throws InterruptedException {
        // A null in delivered means no answer yet. onMainThread records where the callback ran.
        AtomicReference<List<String>> delivered = new AtomicReference<>();
        AtomicBoolean onMainThread = new AtomicBoolean();
        DnsHelper.getIPv4AddressesWithHostName(hostName, ips -> {
            onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
            delivered.set(ips);
        });
        // Polls for up to 10 s, calling idle() on the main looper each round so that a callback
        // posted there gets to run.
        long end = System.currentTimeMillis() + 10000;
        while (delivered.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This also fails when the callback never ran, because onMainThread then stays false.
        assertTrue(onMainThread.get());
        return delivered.get();
    }

    @Test
    public void hostNameAddressesAreDeliveredOnMainThread() throws Exception {
        assertTrue(lookUp("localhost").contains("127.0.0.1"));
        // A name that cannot be resolved gives an empty list, not null.
        assertEquals(Collections.emptyList(), lookUp("[no-such-host]"));
    }

    @Test
    public void localDnsIsTheActiveNetworksIpv4Servers() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With no DNS servers on the active network, the list is empty.
        assertEquals(Collections.emptyList(), DnsHelper.getLocalDns(app));

        LinkProperties linkProperties = new LinkProperties();
        // One IPv6 address sits between two IPv4 ones; the expected list keeps only the IPv4 ones,
        // in their order.
        linkProperties.setDnsServers(Arrays.asList(InetAddress.getByName("192.0.2.53"),
                InetAddress.getByName("2001:db8::53"), InetAddress.getByName("198.51.100.53")));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), linkProperties);

        assertEquals(Arrays.asList("192.0.2.53", "198.51.100.53"), DnsHelper.getLocalDns(app));
    }
}
