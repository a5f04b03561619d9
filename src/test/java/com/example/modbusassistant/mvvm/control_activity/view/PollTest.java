package com.example.modbusassistant.mvvm.control_activity.view;

import com.example.modbusassistant.R;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Collections;

import device.ModbusDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PollTest {
    static final String EVERY_TYPE = "register.1=Int16,可读写寄存器,Int16,0\nregister.2=Uint16,可读写寄存器,Uint16,1\n"
            + "register.3=Uint32,可读写寄存器,Uint32,2\nregister.4=Int32,可读写寄存器,Int32,4\nregister.5=Float,可读写寄存器,Float,6\n"
            + "register.6=Bool,可读写寄存器,Bool,8\nregister.7=In0,只读寄存器,Uint16,0\nregister.8=In3,只读寄存器,Int16,3\n"
            + "register.9=Coil0,线圈,Bool,0\nregister.10=Coil2,线圈,Bool,2\nregister.11=Input1,离散,Bool,1\n";

    ModbusSlave device;
    Screen screen;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.close();
        }
        if (device != null) {
            device.close();
        }
    }

    /**
     * Every type decoded in every group; rows whose addresses leave gaps read at their offsets.
     */
    @Test
    public void tcpDeviceShowsEveryTypeDecoded() throws Exception {
        int port = freePort();
        // -5, 40000, 3000000000 and -100000 and 3.25 low word first, true
        device = ModbusDevice.start(port, "1,0,1", "0,1", "123,0,0,65535", "65531,40000,24064,45776,31072,65534,0,16464,1");
        screen = new Screen("name=Boiler\ntype=网络设备\nport=" + port + "\n" + EVERY_TYPE);
        assertTrue(screen.run(5000, () -> "true".equals(screen.value("Input1"))));
        assertTrue(screen.labelled(R.string.Tcp_ConnectSuccess));
        assertEquals("-5", screen.value("Int16"));
        assertEquals("40000", screen.value("Uint16"));
        assertEquals("3000000000", screen.value("Uint32"));
        assertEquals("-100000", screen.value("Int32"));
        assertEquals("3.25", screen.value("Float"));
        assertEquals("true", screen.value("Bool"));
        assertEquals("123", screen.value("In0"));
        assertEquals("-1", screen.value("In3"));
        assertEquals("true", screen.value("Coil0"));
        assertEquals("true", screen.value("Coil2"));
    }

    @Test
    public void rangesLongerThanOneRequestDecodeAtTheirOffsets() throws Exception {
        int port = freePort();
        String bits = "1," + String.join(",", Collections.nCopies(2499, "0")) + ",1";
        String words = "7," + String.join(",", Collections.nCopies(299, "0")) + ",9";
        device = ModbusDevice.start(port, bits, "-", "-", words);
        screen = new Screen("name=Boiler\ntype=网络设备\nport=" + port + "\nregister.1=First,可读写寄存器,Int16,0\n"
                + "register.2=Last,可读写寄存器,Int16,300\nregister.3=FirstCoil,线圈,Bool,0\nregister.4=LastCoil,线圈,Bool,2500\n");
        assertTrue(screen.run(5000, () -> "true".equals(screen.value("LastCoil"))));
        assertEquals("7", screen.value("First"));
        assertEquals("9", screen.value("Last"));
        assertEquals("true", screen.value("FirstCoil"));
    }

    @Test
    public void serialDeviceReadsThroughTheCable() throws Exception {
        int port = freePort();
        device = ModbusDevice.start(port, "1", "-", "-", "65531");
        System.setProperty("ch34x.endpoint", "localhost:" + port);
        screen = new Screen("name=Boiler\ntype=串口设备\nbaudRate=115200\nregister.1=Int16,可读写寄存器,Int16,0\nregister.2=Coil0,线圈,Bool,0");
        assertTrue(screen.run(5000, () -> "true".equals(screen.value("Coil0"))));
        assertEquals("-5", screen.value("Int16"));
        assertTrue(screen.labelled(R.string.Tcp_ConnectSuccess));
    }

    @Test
    public void absentCableOpensNothing() throws Exception {
        System.setProperty("ch34x.endpoint", "localhost:" + freePort());
        screen = new Screen("name=Boiler\ntype=串口设备\nregister.1=Int16,可读写寄存器,Int16,0");
        screen.run(300, () -> false);
        assertEquals(screen.activity.getString(R.string.Serial_SerialPortFailedToOpen), screen.activity.activityControlBinding.tvControlToolbarLog.getText().toString());
        assertFalse(screen.activity.poolThread.isAlive());
    }
}
