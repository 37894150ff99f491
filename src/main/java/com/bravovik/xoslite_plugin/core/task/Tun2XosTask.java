/*
 * Sets up a VPN tunnel, hands it to the XosLite engine and forwards commands to that engine. run()
 * reads vpn_svc_ios.json from the app's files directory and calls configure() to build and
 * establish the VPN interface from tunnel.json. It then passes the detached tun descriptor and the
 * vpn_svc_ios array to XosLite.start. When start returns 0 and tunnel.json set checkSwitch, a
 * CheckXosLiteTask is started on its own thread. stopTask stops that monitor, then the engine,
 * then interrupts the thread that ran run().
 */
package com.bravovik.xoslite_plugin.core.task;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bravovik.XosLite;
import com.bravovik.xoslite_plugin.core.SpeedVpnService;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tun2XosTask implements Runnable {
    private static final String TAG = "Tun2XosTask";

    private final SpeedVpnService vpnService;
    private final ConnectivityManager connectivityManager;

    private final static String TUN_IP = "10.0.0.1";

    private final static String TUN_IP_V6 = "fc00::1";

    /**
     * This default applies when tunnel.json has no mtu key.
     */
    public final static int MTU = 1300;
    /**
     * These fallback DNS servers are used when tunnel.json lacks a non-empty tunDns array.
     */
    private final JSONArray TUN_DNS = new JSONArray(Arrays.asList("223.5.5.5", "223.6.6.6"));

    /**
     * configure() sets this only when checkSwitch is true. It is read by run() and by stopTask,
     * which may run on another thread.
     */
    private volatile CheckXosLiteTask checkXosLiteTask;

    /**
     * run() records its own thread here so stopTask can interrupt it. The field stays null until
     * run() begins.
     */
    private volatile Thread taskThread;

    public Tun2XosTask(SpeedVpnService vpnService, ConnectivityManager connectivityManager) {
        this.vpnService = vpnService;
        this.connectivityManager = connectivityManager;

    }

    public String queryInterfaces() {
        try {
            Log.d(TAG, "interface query");
            // This is the same query that CheckXosLiteTask polls with. Any exception gives an
            // empty string.
            return XosLite.doCmd("{\"cmd\":\"interface query\"}");
        } catch (Exception e) {
            return "";
        }
    }

    public String doCmd(String cmd) {
        try {
            Log.d(TAG, "doCmd " + cmd);
            return XosLite.doCmd(cmd);
        } catch (Exception e) {
            return "";
        }
    }

    public String reloadByCmdList(String cmdList) {
        try {
            Log.d(TAG, "tun2XosTask reloadByCmdList...." + cmdList);

            // A null or empty cmdList falls back to vpn_svc_ios.json, the same file run() starts
            // from. A call with no argument therefore reapplies the stored config.
            if (cmdList == null || cmdList.isEmpty()) {
                File srcFile = new File(vpnService.getApplicationContext().getFilesDir(), "vpn_svc_ios.json");
                try (FileInputStream jsonFis = new FileInputStream(srcFile)) {
                    byte[] buffer = new byte[(int) srcFile.length()];
                    jsonFis.read(buffer); // 读取配置数据

                    cmdList = new String(buffer, StandardCharsets.UTF_8);
                }
            }

            JSONObject jsonObject = new JSONObject(cmdList);

            // workPath defaults to an empty string and is set on the engine before reload, the
            // same order run() uses.
            String workPath = jsonObject.optString(
                    "workPath",
                    ""
            );

            XosLite.setWorkPath(workPath);

            // Only the vpn_svc_ios array is sent to the engine, as JSON text. A missing key
            // throws, and the method then returns an empty string.
            JSONArray xosConfig = jsonObject.getJSONArray("vpn_svc_ios");
            int reloadRet = XosLite.reload(
                    xosConfig.toString()
            );
            Log.d(TAG, "reloadByCmdList: " + reloadRet);

            // The engine's return code comes back as a decimal string, so 0 becomes "0". An empty
            // string means the method failed before reload gave a code.
            return "" + reloadRet;
        } catch (Exception e) {
            Log.e(TAG, "tun2XosTask reloadByCmdList err:" + e);
            return "";
        }
    }

    /**
     * Every key in tunnel.json is optional: mtu, tunIp, tunIpV6, tunDns, supportIpv6, apps with
     * allow, and checkSwitch with its timings. The result is null when the file is missing or
     * unreadable, when its JSON fails to parse, or when establish itself gives null because VPN
     * permission has not been granted.
     */
    private ParcelFileDescriptor configure() {

        File pluginSrcFile = new File(vpnService.getApplicationContext().getFilesDir(), "tunnel.json");
        try (
                FileInputStream fis = new FileInputStream(pluginSrcFile)
        ) {

            byte[] configBytes = new byte[(int) pluginSrcFile.length()];
            fis.read(configBytes); // 读取配置数据

            JSONObject pluginConfigJson = new JSONObject(new String(configBytes, StandardCharsets.UTF_8));
            ParcelFileDescriptor parcelFileDescriptor;
            VpnService.Builder builder = vpnService.new Builder();
            builder.setMtu(pluginConfigJson.optInt("mtu", MTU));

            builder.addAddress(pluginConfigJson.optString("tunIp", TUN_IP), 30);

            JSONArray tunDns = pluginConfigJson.optJSONArray("tunDns");
            if (tunDns == null || tunDns.length() <= 0) {
                tunDns = TUN_DNS;
            }
            for (int i = 0; i < tunDns.length(); i++) {
                builder.addDnsServer(tunDns.getString(i));
            }

            builder.addRoute("0.0.0.0", 0);

            // IPv6 is on unless supportIpv6 is false. The ::/0 route then captures all IPv6
            // traffic too.
            if (pluginConfigJson.optBoolean("supportIpv6", true)) {
                builder.addAddress(pluginConfigJson.optString("tunIpV6", TUN_IP_V6), 126);
                builder.addRoute("::", 0);
            }

            try {
                JSONArray apps = pluginConfigJson.optJSONArray("apps");
                boolean allow = pluginConfigJson.optBoolean("allow", false);

                // With a non-empty apps list, allow=true limits the VPN to those packages.
                // allow=false, the default, leaves those packages outside it.
                if (apps != null && apps.length() > 0) {
                    if (allow) {
                        Log.w(TAG, "allowedApps " + "允许加速的应用总数=" + apps.length());
                        for (int i = 0; i < apps.length(); i++) {
                            String allowAppPackage = apps.getString(i);
                            // A package that is not installed is skipped, not the rest of the list.
                            try {
                                builder.addAllowedApplication(allowAppPackage);
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.d(TAG, "configure addAllowedApplication", e);
                            }
                        }
                    } else {
                        Log.w(TAG, "disallowedApps " + "允许加速的应用总数=" + apps.length());
                        for (int i = 0; i < apps.length(); i++) {
                            String disallowAppPackage = apps.getString(i);
                            try {
                                builder.addDisallowedApplication(disallowAppPackage);
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.d(TAG, "configure addDisallowedApplication", e);
                            }
                        }
                    }
                } else {
                    // With no apps list, only this app is excluded, so its own traffic bypasses
                    // the tunnel. A NameNotFoundException from this call lands in the outer catch.
                    builder.addDisallowedApplication(vpnService.getPackageName());
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "configure addAllowedApplication", e);
            }


            // setMetered exists only from Android 10, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }

            // The current active network is declared as the VPN's underlying network. With no
            // active network this step is skipped.
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                builder.setUnderlyingNetworks(new Network[]{activeNetwork});
            }

            // Holding the service's monitor keeps establish from running alongside other code that
            // synchronizes on the same object.
            synchronized (vpnService) {
                parcelFileDescriptor = builder.establish();
            }

            // The monitor is created here, but only run() starts it, after the engine starts
            // successfully. Absent or zero timings mean 5000 and 1000 ms.
            if (pluginConfigJson.optBoolean("checkSwitch", false)) {
                long duration = pluginConfigJson.optLong("checkDuration", 0);
                long interval = pluginConfigJson.optLong("checkInterval", 0);
                checkXosLiteTask = new CheckXosLiteTask(vpnService, duration, interval);
            }

            return parcelFileDescriptor;
        } catch (Exception e) {
            Log.e(TAG, "configure parse plugin config err:" + e);
            return null;
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "tun2XosTask startXosLite....");
        // This is recorded first so stopTask can interrupt the thread even while it is still
        // reading config.
        taskThread = Thread.currentThread();

        File srcFile = new File(vpnService.getApplicationContext().getFilesDir(), "vpn_svc_ios.json");
        try (
                FileInputStream jsonFis = new FileInputStream(srcFile)
        ) {
            byte[] buffer = new byte[(int) srcFile.length()];
            jsonFis.read(buffer); // 读取配置数据

            JSONObject xosConfigJson = new JSONObject(new String(buffer, StandardCharsets.UTF_8));

            String workPath = xosConfigJson.optString(
                    "workPath",
                    ""
            );

            // The engine config is parsed before the tunnel is built, so a bad vpn_svc_ios.json
            // fails without establishing a VPN.
            JSONArray xosConfig = xosConfigJson.getJSONArray("vpn_svc_ios");

            ParcelFileDescriptor tunFd = configure();
            // Without a tunnel the engine is never started.
            if (tunFd == null) {
                Log.e(TAG, "startXosLite vpnService ParcelFileDescriptor is null");
                return;
            }
            XosLite.setWorkPath(workPath);
            // detachFd passes ownership of the raw descriptor to the engine, and the
            // ParcelFileDescriptor no longer closes it.
            int startRet = XosLite.start(vpnService, tunFd.detachFd(), xosConfig.toString());
            Log.d(TAG, "startXosLite: " + startRet);
            // A nonzero start code leaves the monitor unstarted.
            if (startRet == 0 && checkXosLiteTask != null) {
                new Thread(checkXosLiteTask).start();
            }
        } catch (Exception e) {
            Log.e(TAG, "startXosLite parse xosLite config err:" + e);
        }

    }

    public void stopTask() {
        try {
            // The monitor's flag is cleared before the engine stops. Queries that fail during
            // shutdown then end the loop without calling stopService.
            if (checkXosLiteTask != null) {
                checkXosLiteTask.stop();
            }
            XosLite.stop();
            // Interrupts the thread running run(), not the thread that calls stopTask.
            if (taskThread != null) {
                taskThread.interrupt();
            }
        } catch (Exception e) {
            Log.d(TAG, "stopTask: error: ", e);
        }
    }
}
