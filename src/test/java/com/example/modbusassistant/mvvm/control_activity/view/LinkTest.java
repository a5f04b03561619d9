/*
 * Tests how the screen reports link trouble: faulty replies, a device that cannot be reached, and
 * a link that is lost and reconnected. It also covers a network loss that closes the screen. Each
 * test runs the main looper through Screen.run and checks the history of toolbar labels, so a
 * label that was later replaced still counts.
 */
package com.example.modbusassistant.mvvm.control_activity.view;

import android.app.AlertDialog;

import com.example.modbusassistant.R;
import com.example.modbusassistant.mvvm.control_activity.tcp.TcpManager;
import com.example.modbusassistant.mvvm.control_activity.util.CRC;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinkTest extends DeviceTest {

    /**
     * A peer answers each group's read with a faulty reply; every fault shows, as the groups keep polling.
     */
    @Test
    public void replyChecksShowEachFault() throws Exception {
        // A raw server rather than a Modbus slave, so the test chooses every reply byte. It
        // listens on the loopback address at the chosen port, which the screen's TCP link connects
        // to.
        ServerSocket peer = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket link = peer.accept()) {
                DataInputStream requests = new DataInputStream(link.getInputStream());
                // Every read request is 8 bytes: slave, function, two address bytes, two quantity
                // bytes and two CRC bytes. readFully therefore takes exactly one request per loop.
                byte[] request = new byte[8];
                for (int holdingReads = 0; ; ) {
                    requests.readFully(request);
                    byte[] reply;
                    // request[1] is the function code. Each branch answers one group with a
                    // differently broken reply.
                    if (request[1] == 0x03) {
                        // An exception reply (illegal address) the first time, then none.
                        reply = holdingReads++ == 0 ? CRC.AppendCrc(new byte[]{1, (byte) 0x83, 2}) : new byte[0];
                    } else if (request[1] == 0x04) {
                        // This input register reply has two zero bytes where its CRC belongs. It
                        // is meant to produce the CRC check label.
                        reply = new byte[]{1, 4, 2, 0, 1, 0, 0};
                    } else if (request[1] == 0x01) {
                        // This coil reply has a valid CRC but comes from slave 2, while the
                        // screen's device uses the default slave 1.
                        reply = CRC.AppendCrc(new byte[]{2, 1, 1, 1});
                    } else {
                        // This discrete input reply has a valid CRC but carries function 3 where
                        // function 2 was asked for.
                        reply = CRC.AppendCrc(new byte[]{1, 3, 1, 1});
                    }
                    link.getOutputStream().write(reply);
                }
            } catch (IOException ignored) {
            }
        }).start();
        // There is one register per group, so each branch above gets asked.
        tcp("register.1=H,可读写寄存器,Int16,0\nregister.2=I,只读寄存器,Int16,0\nregister.3=C,线圈,Bool,0\nregister.4=D,离散,Bool,0");
        // Waits up to eight seconds for the parsing label. The remaining checks then only look
        // through the labels already recorded.
        assertTrue(screen.run(8000, () -> screen.labelled(R.string.ModBus_DataParsingFailed)));
        assertTrue(screen.labels.contains("2131689518:2"));
        assertTrue(screen.labelled(R.string.ModBus_CRCCheckFailed));
        assertTrue(screen.labelled(R.string.ModBus_SlaveAddressError));
        assertTrue(screen.labelled(R.string.ModBus_DeviceResponseError));
        // Only the listening socket closes here. The accepted link stays open until the screen's
        // side drops it, and then the thread's IOException ends its loop.
        peer.close();
    }

    @Test
    public void unreachableDeviceShowsDisconnect() throws Exception {
        // Nothing listens on the chosen port, so the connect fails.
        tcp("register.1=H,可读写寄存器,Int16,0");
        assertTrue(screen.run(5000, () -> screen.labelled(R.string.Tcp_Disconnect)));
    }

    /**
     * The link is lost, times out and is reconnected from the dialog; then the network goes and the
     * screen closes, and leaving it stops polling and closes the link.
     */
    @Test
    public void lostLinkReconnectsAndLeavingClosesIt() throws Exception {
        // Only holding register 0 has a value, 7.
        device("-", "-", "-", "7");
        tcp("register.1=H,可读写寄存器,Int16,0");
        assertTrue(shows("H", "7"));
        // Stopping the device drops the link, so reads go unanswered until the timeout label
        // shows.
        device.close();
        assertTrue(screen.run(8000, () -> screen.labelled(R.string.Tcp_ReadTimeout)));
        // The reconnect question is the latest dialog. A new device holding 8 is started on the
        // same port before the button is pressed, so the reconnect reaches it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.activity.getText(R.string.Tcp_Reconnect), shadowOf(dialog).getMessage());
        device("-", "-", "-", "8");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shows("H", "8"));

        // Losing the network finishes a TCP screen, unlike the serial screen in PollTest.
        loseNetwork();
        assertTrue(screen.run(1000, () -> screen.activity.isFinishing()));
        screen.close();
        // The condition is always false, so this just runs the looper for half a second while the
        // poll thread stops.
        screen.run(500, () -> false);
        assertFalse(screen.activity.pollThread.isAlive());
        assertFalse(TcpManager.getTcpManager().isConnected());
        // The screen is already closed, and clearing it keeps closeAll from closing it again.
        screen = null;
    }
}
