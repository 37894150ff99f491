/*
 * Robolectric shadow of VpnService.Builder. SpeedVpnServiceTest reads the static
 * allowedApplications after a start, to see which packages the service got past verifyApp.
 */
package com.bravovik.xoslite_plugin.core;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-side stand-in for the device's tunnel: the String forms hand on to the InetAddress forms,
 * a package that isn't installed is refused, and establish() gives one end of a pipe and keeps
 * the allowed applications.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Package-private and static so the test can read it. It holds the list from the latest
     * establish() call and is only written there.
     */
    static List<String> allowedApplications;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        // getApplicationInfo throws NameNotFoundException for a package that is not installed, and
        // that exception is the refusal; the returned info is unused.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Reads the real Builder's private mConfig by reflection to copy out its
        // allowedApplications list.
        Object config = ReflectionHelpers.getField(realBuilder, "mConfig");
        allowedApplications = ReflectionHelpers.getField(config, "allowedApplications");
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // With the write end closed, reads from the returned end see end of stream at once instead
        // of blocking.
        pipe[1].close();
        return pipe[0];
    }
}
