/*
 * Receiver that, on each broadcast, reads the active network from ConnectivityManager. It reports
 * the network's type to the single listener when connected, and no network otherwise.
 * getNetWorkState makes the same connected check synchronously, and both share
 * getActiveNetworkInfo.
 */
package com.velnodor.suregna.culab.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered at run time for connectivity and Wi-Fi changes; tells the listener whether a network
 * is connected now.
 */
public class NetStateReceiver extends BroadcastReceiver {

    private NetWorkChangedListener listener;

    public interface NetWorkChangedListener {
        /**
         * @param type ConnectivityManager.TYPE_WIFI, TYPE_MOBILE …
         */
        void onNetWorkConnected(int type);

        void onNetworkNone();
    }

    public void setListener(NetWorkChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener the broadcast is dropped, so setListener must be called before
        // registering, or early changes go unseen.
        if (listener == null) {
            return;
        }
        // The intent's extras are not read. The current state is queried instead, so each callback
        // reflects the network at handling time.
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null && info.isConnected()) {
            listener.onNetWorkConnected(info.getType());
        } else {
            listener.onNetworkNone();
        }
    }

    public static boolean getNetWorkState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
