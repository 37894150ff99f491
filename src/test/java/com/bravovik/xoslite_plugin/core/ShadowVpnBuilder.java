package com.bravovik.xoslite_plugin.core;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test-side stand-in for the device's tunnel: the String forms hand on to the InetAddress forms,
 * package checks pass, and establish() gives one end of a pipe.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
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
    protected void verifyApp(String packageName) {
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
