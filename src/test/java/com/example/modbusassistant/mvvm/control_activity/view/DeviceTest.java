/*
 * Base class for the screen tests. Each test gets a free loopback port and may start a Modbus
 * slave there with given values. It then opens the screen as a TCP or serial device and waits,
 * driving the main looper, for rows to show expected text.
 */
package com.example.modbusassistant.mvvm.control_activity.view;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

import device.ModbusDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the screen for a device on a free loopback port, where the Modbus device stand-in may
 * listen, and closes both after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    int port;
    ModbusSlave device;
    Screen screen;

    @Before
    public void choosePort() throws IOException {
        // Port 0 asks the system for any free port. The socket is closed at once so the device or
        // a test's own server can bind to that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @After
    public void closeAll() throws Exception {
        // A test that closes the screen itself sets it to null, so the screen is not closed twice
        // here.
        if (screen != null) {
            screen.close();
        }
        if (device != null) {
            device.close();
        }
    }

    void device(String coils, String discretes, String inputs, String holdings) throws Exception {
        device = ModbusDevice.start(port, coils, discretes, inputs, holdings);
    }

    void tcp(String registers) throws IOException {
        screen = new Screen("name=Boiler\ntype=网络设备\nport=" + port + "\n" + registers);
    }

    void serial(String registers) throws IOException {
        System.setProperty("ch34x.endpoint", "localhost:" + port);
        screen = new Screen("name=Boiler\ntype=串口设备\nbaudRate=115200\n" + registers);
    }

    void loseNetwork() {
        Context context = screen.activity.getApplicationContext();
        // The shadow reports no active network, which NetworkStatusReciver reads as disconnected.
        // The broadcast then makes registered receivers check again.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    boolean shows(String name, String value) throws InterruptedException {
        // Waits up to five seconds, running the looper, for the named row to show exactly this
        // text. It returns false on timeout, and row throws if the row is not laid out.
        return screen.run(5000, () -> value.equals(screen.value(name)));
    }
}
