/*
 * Callback pair that NetworkStatusReciver calls once for each connectivity broadcast.
 */
package com.example.modbusassistant.mvvm.control_activity.util.networkobserver;

public interface NetWorkStatusLinstener {
    void NetWorkDisconnect();

    void NetWorkConnect();
}
