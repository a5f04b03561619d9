package com.example.modbusassistant.mvvm.control_activity.view;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.example.modbusassistant.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WriteTest extends DeviceTest {

    @Test
    public void coilSwitchWritesTheCoilOverTheCable() throws Exception {
        device("0", "-", "-", "-");
        serial("register.1=Burner,线圈,Bool,0");
        assertTrue(shows("Burner", "false"));
        screen.tap("Burner", "true");
        // This reads unit 1's process image directly, so it proves the write crossed the cable.
        assertTrue(device.getProcessImage(1).getDigitalOut(0).isSet());
        assertTrue(shows("Burner", "true"));
    }

    @Test
    public void boolHoldingSwitchWritesOne() throws Exception {
        device("-", "-", "-", "0");
        tcp("register.1=Eco,可读写寄存器,Bool,0");
        assertTrue(shows("Eco", "false"));
        screen.tap("Eco", "true");
        // A Bool on a holding register is written as the word 1.
        assertEquals(1, device.getProcessImage(1).getRegister(0).getValue());
    }

    @Test
    public void valueDialogWritesOneWordOrTwoLowWordFirst() throws Exception {
        device("-", "-", "-", "0,0,0,0,0,0,0,0");
        tcp("register.1=Int16,可读写寄存器,Int16,0\nregister.2=Uint16,可读写寄存器,Uint16,1\n"
                + "register.3=Int32,可读写寄存器,Int32,2\nregister.4=Uint32,可读写寄存器,Uint32,4\nregister.5=Float,可读写寄存器,Float,6");
        assertTrue(shows("Float", "0"));
        String[][] writes = {{"Int16", "-5"}, {"Uint16", "40000"}, {"Int32", "-100000"}, {"Uint32", "3000000000"}, {"Float", "3.25"}};
        for (String[] write : writes) {
            screen.tap(write[0], write[1]);
        }
        // Traced: -5 is 65536-5=65531; -100000 is 0xFFFE7960, so low 0x7960=31072 comes first,
        // then high 0xFFFE=65534; 3000000000 is 0xB2D05E00, giving 24064 then 45776; the float
        // 3.25 is 0x40500000, giving 0 then 16464.
        int[] words = {65531, 40000, 31072, 65534, 24064, 45776, 0, 16464};
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], device.getProcessImage(1).getRegister(i).getValue());
        }
        for (String[] write : writes) {
            assertTrue(shows(write[0], write[1]));
        }
    }

    @Test
    public void valueThatDoesNotParseQueuesNothingAndSaveStaysEnabled() throws Exception {
        device("-", "-", "-", "0");
        tcp("register.1=Int16,可读写寄存器,Int16,0");
        assertTrue(shows("Int16", "0"));
        screen.row("Int16").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_value)).setText("");
        View save = dialog.findViewById(R.id.et_dialog_value_save);
        save.performClick();
        assertTrue(save.isEnabled());
        // The empty SendQueue shows that no write was queued for the bad value.
        assertTrue(screen.activity.SendQueue.isEmpty());
        assertTrue(screen.labelled(R.string.Tcp_ControlFailure));
    }

    @Test
    public void exceptionReplyToAWriteShowsControlFailureAndClosesTheDialog() throws Exception {
        // The device has one word where the Int32 write needs two.
        device("-", "-", "-", "0");
        tcp("register.1=Wide,可读写寄存器,Int32,0");
        screen.run(500, () -> false);
        // Wide needs registers 0 and 1, so the device answers this write with an exception reply.
        screen.tap("Wide", "5");
        assertTrue(screen.labelled(R.string.Tcp_ControlFailure));
        // After the rejected write the value dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
