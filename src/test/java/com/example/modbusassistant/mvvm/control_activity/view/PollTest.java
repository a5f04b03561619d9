/*
 * Tests how polled values are decoded per group and type, over TCP and through the serial cable.
 * It also checks ranges that need several requests per group, and that a missing cable opens
 * nothing.
 */
package com.example.modbusassistant.mvvm.control_activity.view;

import com.example.modbusassistant.R;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PollTest extends DeviceTest {

    /**
     * Every type in every group; the addresses leave gaps, which decode at their offsets.
     */
    @Test
    public void tcpDeviceShowsEveryTypeDecoded() throws Exception {
        // -5, 40000, then 3000000000, -100000 and 3.25 low word first, then true
        device("1,0,1", "0,1", "123,0,0,65535", "65531,40000,24064,45776,31072,65534,0,16464,1");
        // Holding words are decoded low word first. Uint32 at address 2 is 45776 * 65536 + 24064 =
        // 3000000000. Int32 at 4 is 65534 * 65536 + 31072, which as a signed int is -100000. Float
        // at 6 has the bits 16464 * 65536 = 0x40500000, which is 3.25. Int16 65531 and input 65535
        // read as -5 and -1.
        tcp("register.1=Int16,可读写寄存器,Int16,0\nregister.2=Uint16,可读写寄存器,Uint16,1\n"
                + "register.3=Uint32,可读写寄存器,Uint32,2\nregister.4=Int32,可读写寄存器,Int32,4\nregister.5=Float,可读写寄存器,Float,6\n"
                + "register.6=Bool,可读写寄存器,Bool,8\nregister.7=In0,只读寄存器,Uint16,0\nregister.8=In3,只读寄存器,Int16,3\n"
                + "register.9=Coil0,线圈,Bool,0\nregister.10=Coil2,线圈,Bool,2\nregister.11=Input1,离散,Bool,1\n");
        // Waits for one value only, then checks the rest without waiting.
        assertTrue(shows("Input1", "true"));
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
        // The coils hold 2501 values, so two frames are needed: 2000 and 501. The holding
        // registers hold 301 values, so three frames are needed: 125, 125 and 51. The first and
        // last values of each range check that every part lands at its offset.
        device("1," + String.join(",", Collections.nCopies(2499, "0")) + ",1", "-", "-",
                "7," + String.join(",", Collections.nCopies(299, "0")) + ",9");
        tcp("register.1=First,可读写寄存器,Int16,0\nregister.2=Last,可读写寄存器,Int16,300\n"
                + "register.3=FirstCoil,线圈,Bool,0\nregister.4=LastCoil,线圈,Bool,2500\n");
        assertTrue(shows("LastCoil", "true"));
        assertEquals("7", screen.value("First"));
        assertEquals("9", screen.value("Last"));
        assertEquals("true", screen.value("FirstCoil"));
    }

    @Test
    public void serialDeviceReadsThroughTheCable() throws Exception {
        // One coil set to 1, and holding register 0 set to 65531, which reads as Int16 -5.
        device("1", "-", "-", "65531");
        serial("register.1=Int16,可读写寄存器,Int16,0\nregister.2=Coil0,线圈,Bool,0");
        assertTrue(shows("Coil0", "true"));
        assertEquals("-5", screen.value("Int16"));
        assertTrue(screen.labelled(R.string.Tcp_ConnectSuccess));
        // The cable needs no network: losing it leaves the screen polling.
        loseNetwork();
        // Changes holding register 0 on the running device, to show that polling goes on after the
        // network is lost.
        device.getProcessImage(1).getRegister(0).setValue(7);
        assertTrue(shows("Int16", "7"));
        assertFalse(screen.activity.isFinishing());
    }

    @Test
    public void absentCableOpensNothing() throws Exception {
        // No device is started, so nothing answers on the port the serial property names.
        serial("register.1=Int16,可读写寄存器,Int16,0");
        // The condition is always false, so this just runs the looper 300 ms for the failure to
        // show.
        screen.run(300, () -> false);
        assertEquals(screen.activity.getString(R.string.Serial_SerialPortFailedToOpen), screen.labels.get(screen.labels.size() - 1));
        assertFalse(screen.activity.pollThread.isAlive());
    }
}
