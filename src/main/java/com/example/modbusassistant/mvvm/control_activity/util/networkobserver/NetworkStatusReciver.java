/*
 * Turns each connectivity broadcast into exactly one of two listener calls, decided by the active
 * network at that moment. The listener must be set before the first broadcast, because onReceive
 * calls it without a null check.
 */
package com.example.modbusassistant.mvvm.control_activity.util.networkobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity broadcasts and tells the listener whether a network is still connected.
 */
public class NetworkStatusReciver extends BroadcastReceiver {
    private NetWorkStatusLinstener netWorkStatusLinstener;

    public void setNetWorkStatus(NetWorkStatusLinstener netWorkStatusLinstener) {
        this.netWorkStatusLinstener = netWorkStatusLinstener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing active network counts as disconnected, and so does one that is not connected
        // yet. Repeated broadcasts repeat the call even when the state has not changed.
        if (info == null || !info.isConnected()) {
            netWorkStatusLinstener.NetWorkDisconnect();
        } else {
            netWorkStatusLinstener.NetWorkConnect();
        }
    }
}
