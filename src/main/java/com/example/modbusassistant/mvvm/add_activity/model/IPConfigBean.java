/*
 * Host and port for a TCP device, fixed at construction and Serializable so they travel inside
 * DeviceBean.
 */
package com.example.modbusassistant.mvvm.add_activity.model;

import java.io.Serializable;

/**
 * Where a TCP device listens.
 */
public class IPConfigBean implements Serializable {
    private final String url;
    private final int port;

    public IPConfigBean(String url, int port) {
        this.url = url;
        this.port = port;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }
}
