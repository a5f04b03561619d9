package com.example.modbusassistant.mvvm.control_activity.tcp;

/**
 * Callbacks from TcpManager; the ints are string resource ids.
 */
public interface ConnectLinstener {
    void onReceiveData(byte[] data);

    void onError(int res);

    void onSuccess(int res);
}
