package com.example.main;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

/**
 * The application named in the manifest. It holds the USB serial driver that ControlActivity
 * replaces when it opens a serial device and closes when it leaves any device.
 */
public class MyApplication extends Application {
    public static CH34xUARTDriver driver;

    @Override
    public void onCreate() {
        super.onCreate();
        // ControlActivity.onDestroy closes the driver for TCP devices too, so one exists from the start.
        driver = new CH34xUARTDriver((UsbManager) getSystemService(Context.USB_SERVICE), this, "cn.wch.wchusbdriver.USB_PERMISSION");
    }
}
