/*
 * Offers two static DNS lookups. The first resolves a host name on an AsyncTask background thread
 * and hands the address strings to a DnsCallback on the main thread. The second synchronously
 * reads the DNS servers from the active network's link properties and keeps only the IPv4 ones.
 * Neither method throws: failures are logged and give an empty or partial list.
 */
package com.bravovik.xoslite_plugin.core.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.AsyncTask;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsHelper {
    private static final String TAG = "DnsHelper";

    /**
     * Every address that getAllByName returns with non-empty text is kept, so IPv6 results are
     * included too. A failed lookup still calls onSuccess, with an empty list. callback is used
     * without a null check, so it must be non-null.
     */
    public static void getIPv4AddressesWithHostName(String hostName, DnsCallback callback) {
        new AsyncTask<String, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(String... strings) {
                List<String> addresses = new ArrayList<>();
                try {
                    InetAddress[] result = InetAddress.getAllByName(strings[0]);
                    for (InetAddress address : result) {
                        if (address.getHostAddress() != null && !address.getHostAddress().isEmpty()) {
                            addresses.add(address.getHostAddress());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<String> result) {
                callback.onSuccess(result);
            }
        }.execute(hostName);
    }

    public static ArrayList<String> getLocalDns(Context context) {
        ArrayList<String> lanDns = new ArrayList<>();
        try {
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            // With no link properties for the active network, the empty list is returned at once.
            if (linkProperties == null) {
                return lanDns;
            }
            for (InetAddress dns : linkProperties.getDnsServers()) {
                // Only IPv4 servers enter the result; IPv6 servers are logged and dropped.
                if (dns instanceof Inet4Address) {
                    String address = dns.getHostAddress();
                    lanDns.add(address);
                    Log.d(TAG, "getLocalInterfaceDns V4: " + address);
                } else {
                    Log.d(TAG, "getLocalInterfaceDns V6: " + dns.getHostAddress());
                }
            }
        } catch (Exception e) {
            // An exception keeps whatever servers were already added before it, so the caller may
            // get a partial list.
            Log.e(TAG, "getLocalInterfaceDns V4: " + e);
        }

        return lanDns;
    }

    public interface DnsCallback {

        void onSuccess(List<String> ips);


    }
}
