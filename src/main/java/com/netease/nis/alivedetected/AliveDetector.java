package com.netease.nis.alivedetected;

import android.content.Context;

/**
 * Holds the Context that the caller hands in once, for the parts of the helper that need one.
 */
public class AliveDetector {
    private static final AliveDetector INSTANCE = new AliveDetector();
    private Context context;

    public static AliveDetector getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application Context, so this singleton holds no Activity alive; context must
        // not be null.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
