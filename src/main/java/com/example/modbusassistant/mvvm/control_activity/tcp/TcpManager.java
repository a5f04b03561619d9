package com.example.modbusassistant.mvvm.control_activity.tcp;

import com.example.modbusassistant.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The one shared TCP link to a device. It carries Modbus RTU frames as they are, CRC included,
 * with no MBAP header.
 */
public class TcpManager {
    private static final TcpManager tcpManager = new TcpManager();

    private Socket socket;
    private volatile boolean connected;
    private ConnectLinstener connectLinstener;

    public static TcpManager getTcpManager() {
        return tcpManager;
    }

    public void setConnectLinstener(ConnectLinstener connectLinstener) {
        this.connectLinstener = connectLinstener;
    }

    /**
     * Closes any earlier link and opens a new one; returns the exception when that fails, else null.
     */
    public Exception initTCP(String url, int port) {
        destryTCP();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(url, port), 3000);
        } catch (IOException e) {
            return e;
        }
        connected = true;
        connectLinstener.onSuccess(R.string.Tcp_ConnectSuccess);
        return null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            lost();
        }
    }

    /**
     * Waits up to a second for a reply, then takes bytes until none come for 20 ms. Returns what
     * came, empty when nothing did.
     */
    public byte[] read() {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            socket.setSoTimeout(1000);
            for (int length; (length = socket.getInputStream().read(buffer)) > 0; socket.setSoTimeout(20)) {
                received.write(buffer, 0, length);
            }
            // The device closed the link.
            lost();
        } catch (SocketTimeoutException e) {
            // The reply is complete, or none came.
        } catch (IOException e) {
            lost();
        }
        return received.toByteArray();
    }

    public void destryTCP() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void lost() {
        if (connected) {
            connected = false;
            connectLinstener.onError(R.string.Tcp_Disconnect);
        }
    }
}
