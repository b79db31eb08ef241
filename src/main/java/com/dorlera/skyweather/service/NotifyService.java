/*
 * Owns one NotifyHandler for the service's life: onCreate builds it with an empty callback list
 * and calls init, onDestroy ends its thread before the service goes away, and binding hands out a
 * Messenger.
 */
package com.dorlera.skyweather.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteCallbackList;

/**
 * Runs the NotifyHandler; a bound client sends what = 1 when a setting changed.
 */
public class NotifyService extends Service {
    private NotifyHandler handler;

    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other what value is dropped; the null check covers a message arriving while no
            // handler has been built.
            if (msg.what == 1 && handler != null)
                handler.updateConf();
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new NotifyHandler(this, new RemoteCallbackList<IRemoteServiceCallback>());
        handler.init();
    }

    @Override
    public void onDestroy() {
        handler.destroyThread();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
