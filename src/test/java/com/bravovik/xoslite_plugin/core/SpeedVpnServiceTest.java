/*
 * Robolectric tests for SpeedVpnService. Each test writes the two config files, starts the service
 * and waits for its task thread. It then checks the engine through XosLite's static doCmd and
 * private static fields, through a proxy client, through log lines, or through whether the service
 * stopped itself. The @After method destroys the service. Tests that destroy it themselves set
 * controller to null so it is not destroyed twice.
 */
package com.bravovik.xoslite_plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.bravovik.XosLite;
import com.bravovik.xoslite_plugin.core.aidl.ProxyAIDLService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpeedVpnServiceTest {
    /**
     * The engine answers this with each configured if_tag and a status: 1 after start and 0 after
     * the service is destroyed.
     */
    private static final String QUERY = "{\"cmd\":\"interface query\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SpeedVpnService> controller;

    /**
     * Builds an engine config. For example, engineConfig("wan","lte") gives
     * {"workPath":"/data/xos","vpn_svc_ios":[{"if_tag":"wan"},{"if_tag":"lte"}]}; a comma is added
     * only once the array already holds an entry.
     */
    private static String engineConfig(String... tags) {
        StringBuilder array = new StringBuilder();
        for (String tag : tags) {
            array.append(array.length() == 0 ? "" : ",").append("{\"if_tag\":\"").append(tag).append("\"}");
        }
        return "{\"workPath\":\"/data/xos\",\"vpn_svc_ios\":[" + array + "]}";
    }

    /**
     * The expected reply to QUERY. For example, answer(1,"wan") gives
     * {"result":[{"if_tag":"wan","status":1}]}.
     */
    private static String answer(int status, String... tags) {
        StringBuilder result = new StringBuilder();
        for (String tag : tags) {
            result.append(result.length() == 0 ? "" : ",")
                    .append("{\"if_tag\":\"").append(tag).append("\",\"status\":").append(status).append("}");
        }
        return "{\"result\":[" + result + "]}";
    }

    /** Writes the two config files, starts the service by its Intent and waits for its task. */
    private SpeedVpnService start(String engine, String tunnel) throws Exception {
        // vpn_svc_ios.json holds the engine's interfaces and is also what an empty reload list
        // falls back to. tunnel.json holds the tunnel and monitor settings.
        Files.write(new File(app.getFilesDir(), "vpn_svc_ios.json").toPath(), engine.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app.getFilesDir(), "tunnel.json").toPath(), tunnel.getBytes(StandardCharsets.UTF_8));
        // startCommand(0, 1) passes flags 0 and startId 1 to onStartCommand, which launches the
        // task thread.
        controller = Robolectric.buildService(SpeedVpnService.class, new Intent(app, SpeedVpnService.class))
                .create().startCommand(0, 1);
        // Finds the task by its thread name and joins it for up to 5 s. A thread that has already
        // ended is not listed, so the loop then waits for nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Tun2XosTask")) {
                thread.join(5000);
            }
        }
        return controller.get();
    }

    /** A client on the Proxy path: every call is marshalled through a binder that is not local. */
    private ProxyAIDLService bind() {
        // An Intent without the VPN action takes onBind's proxy branch.
        IBinder stub = controller.get().onBind(new Intent(app, SpeedVpnService.class));
        // A plain Binder has no local interface attached, so asInterface returns the Proxy class.
        // Every call is then marshalled through Parcels into the stub's transact, as it would be
        // across processes.
        ProxyAIDLService client = ProxyAIDLService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        });
        assertFalse(client instanceof ProxyAIDLService.Stub);
        return client;
    }

    /**
     * Reads a private static field of XosLite, so get(null) needs no instance.
     */
    private static Object engineState(String name) throws Exception {
        Field field = XosLite.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Polls every 20 ms until the condition holds or time runs out. It never fails by itself, so
     * callers assert afterwards.
     */
    private static void waitFor(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @After
    public void stopService() {
        // Null when the test has already destroyed the service itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void startEstablishesTunnelAndStartsEngine() throws Exception {
        start(engineConfig("wan", "lte"), "{\"mtu\":1400,\"tunDns\":[\"10.0.0.53\"]}");

        String interfaces = XosLite.doCmd(QUERY);
        System.out.println("engine interface query: " + interfaces);
        assertEquals(answer(1, "wan", "lte"), interfaces);
        assertEquals("/data/xos", engineState("workPath"));
        // -1 means no tunnel descriptor is held, as the broken-config test checks.
        assertNotEquals(-1, engineState("tunFd"));
    }

    @Test
    public void startWithBrokenEngineConfigStartsNoEngine() throws Exception {
        // Stops the engine first, so the tunFd check below reflects only this start.
        XosLite.stop();
        // An engine config cut off in the middle of its array, which cannot be parsed.
        start("{\"vpn_svc_ios\":[", "{}");

        assertEquals(-1, engineState("tunFd"));
        assertFalse(logged("Tun2XosTask", "startXosLite: "));
    }

    @Test
    public void allowListSkipsAppThatIsNotInstalled() throws Exception {
        start(engineConfig("wan"), "{\"allow\":true,\"apps\":[\"com.example.missing\",\"" + app.getPackageName() + "\"]}");

        // Only the installed package remains, because ShadowVpnBuilder's verifyApp refused
        // com.example.missing.
        assertEquals(Collections.singletonList(app.getPackageName()), ShadowVpnBuilder.allowedApplications);
    }

    @Test
    public void clientBindsAndAsksIsRunningAndInterfaces() throws Exception {
        start(engineConfig("wan"), "{}");
        // The platform action gets VpnService's own binder, not the proxy.
        IBinder vpnBinder = controller.get().onBind(new Intent(VpnService.SERVICE_INTERFACE));
        assertFalse(vpnBinder instanceof ProxyAIDLService);
        ProxyAIDLService client = bind();

        assertTrue(client.isRunning());
        assertEquals(answer(1, "wan"), client.queryInterfaces());

        // After destroy the same client still answers: isRunning is false and the interface
        // reports status 0.
        controller.destroy();
        controller = null;
        assertFalse(client.isRunning());
        assertEquals(answer(0, "wan"), client.queryInterfaces());
    }

    @Test
    public void doCmdReachesEngineAndBringsItsAnswer() throws Exception {
        start(engineConfig("wan"), "{}");
        ProxyAIDLService client = bind();

        assertEquals(answer(1, "wan"), client.doCmd(QUERY));
        // An unknown command comes back as an error JSON that names it.
        assertEquals("{\"error\":\"unknown cmd: reboot\"}", client.doCmd("{\"cmd\":\"reboot\"}"));
    }

    @Test
    public void reloadByCmdListReloadsGivenListOrStoredFile() throws Exception {
        start(engineConfig("wan"), "{}");
        ProxyAIDLService client = bind();

        // A parseable list replaces the interfaces and returns "0".
        assertEquals("0", client.reloadByCmdList(engineConfig("wifi", "5g")));
        assertEquals(answer(1, "wifi", "5g"), client.queryInterfaces());

        // An empty list reloads the stored vpn_svc_ios.json, which brings wan back.
        assertEquals("0", client.reloadByCmdList(""));
        assertEquals(answer(1, "wan"), client.queryInterfaces());

        // An unparseable list returns an empty string and leaves the interfaces as they were.
        assertEquals("", client.reloadByCmdList("{\"vpn_svc_ios\":"));
        assertEquals(answer(1, "wan"), client.queryInterfaces());
    }

    @Test
    public void monitorStopsServiceOnceInterfaceStaysDown() throws Exception {
        SpeedVpnService service = start(engineConfig("wan"),
                "{\"checkSwitch\":true,\"checkDuration\":300,\"checkInterval\":50}");

        // Stopping the engine directly takes its interface down while the service keeps running,
        // which is what the monitor watches for.
        XosLite.stop();
        waitFor(5000, () -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void monitorResetsTimerWhenInterfaceComesBack() throws Exception {
        SpeedVpnService service = start(engineConfig("wan"),
                "{\"checkSwitch\":true,\"checkDuration\":1000,\"checkInterval\":50}");

        XosLite.stop();
        // Waits until the monitor logs that it noted the first down time, then brings the engine
        // back with the same interface.
        waitFor(2000, () -> logged("CheckXosLiteTask", "set firstLogExitTime"));
        XosLite.start(service, 1, "[{\"if_tag\":\"wan\"}]");
        waitFor(2000, () -> logged("CheckXosLiteTask", "firstLogExitTime rest"));
        // Sleeps past the 1000 checkDuration. Without the reset, the first down time would now be
        // old enough for the monitor to stop the service.
        Thread.sleep(1200);

        assertTrue(logged("CheckXosLiteTask", "firstLogExitTime rest"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stoppingServiceStopsMonitorAndEngine() throws Exception {
        SpeedVpnService service = start(engineConfig("wan"),
                "{\"checkSwitch\":true,\"checkDuration\":200,\"checkInterval\":50}");

        // Destroying runs onDestroy, which stops the task, so the engine reports status 0.
        controller.destroy();
        controller = null;
        assertEquals(answer(0, "wan"), XosLite.doCmd(QUERY));

        // Waits three times the 200 checkDuration. A monitor that was still running would have
        // stopped the service by now.
        Thread.sleep(600);
        assertTrue(logged("CheckXosLiteTask", "stopTask success"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
