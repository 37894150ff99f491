/*
 * Keeps one Tun2XosTask for the service's life. onCreate builds the task, and onStartCommand
 * launches it on a new thread only while running is false. stopService and onDestroy clear running
 * before stopping the task. The binder that is returned depends on the bind Intent, and each proxy
 * call either reads running or goes straight to the task.
 */
package com.bravovik.xoslite_plugin.core;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.IBinder;

import com.bravovik.xoslite_plugin.core.aidl.ProxyAIDLService;
import com.bravovik.xoslite_plugin.core.task.Tun2XosTask;

/**
 * The VPN service: starting it runs a Tun2XosTask on its own thread, and clients that bind it get
 * a ProxyAIDLService that hands their calls on to that task.
 */
public class SpeedVpnService extends VpnService {
    private Tun2XosTask tun2XosTask;
    /**
     * Volatile because proxy calls read it on binder threads while the lifecycle methods write it
     * on the main thread.
     */
    private volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        tun2XosTask = new Tun2XosTask(this, getSystemService(ConnectivityManager.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start command while running is true launches no second thread. START_STICKY
        // asks the system to recreate the service if its process is killed.
        if (!running) {
            running = true;
            new Thread(tun2XosTask, "Tun2XosTask").start();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The platform binds with SERVICE_INTERFACE and needs VpnService's own binder. Any other
        // Intent, or a null one, gets the proxy.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return new ProxyAIDLService.Stub() {
            @Override
            public boolean isRunning() {
                return running;
            }

            @Override
            public String queryInterfaces() {
                return tun2XosTask.queryInterfaces();
            }

            @Override
            public String doCmd(String cmd) {
                return tun2XosTask.doCmd(cmd);
            }

            @Override
            public String reloadByCmdList(String cmdList) {
                return tun2XosTask.reloadByCmdList(cmdList);
            }
        };
    }

    /**
     * Stops the engine and its monitor, then the service itself.
     */
    public void stopService() {
        // Cleared first, so isRunning already answers false while the task is stopping.
        running = false;
        tun2XosTask.stopTask();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        tun2XosTask.stopTask();
        super.onDestroy();
    }
}
