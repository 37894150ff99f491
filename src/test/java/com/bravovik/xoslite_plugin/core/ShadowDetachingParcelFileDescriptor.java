package com.bravovik.xoslite_plugin.core;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Test-side: detachFd() hands on the descriptor's number, which the sandbox can't detach.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        // getFd keeps ownership with the ParcelFileDescriptor, so closing it still closes the
        // descriptor.
        return getFd();
    }
}
