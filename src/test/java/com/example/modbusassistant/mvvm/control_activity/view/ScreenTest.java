/*
 * Checks that ControlActivity, opened over a TCP link through the shared DeviceTest setup, titles
 * its toolbar, shows one row per register and finishes on the Up button. It also checks that a
 * register with an empty type field stops start-up with an error toast before any link or poll
 * thread exists.
 */
package com.example.modbusassistant.mvvm.control_activity.view;

import com.example.modbusassistant.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenTest extends DeviceTest {

    @Test
    public void opensForTheDeviceAndBackFinishes() throws Exception {
        tcp("register.1=Burner,线圈,Bool,0\nregister.2=Target,可读写寄存器,Float,4");
        // The stop condition is always false, so the rows get the full 300 ms to appear.
        screen.run(300, () -> false);
        assertEquals("Boiler", screen.activity.activityControlBinding.TBControlActivityToolBar.getTitle());
        assertEquals(2, screen.activity.activityControlBinding.rvControlActivityRegister.getChildCount());
        shadowOf(screen.activity).clickMenuItem(android.R.id.home);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void registerWithNoTypeStopsBeforeAnyLink() throws Exception {
        // The third field, the type, is empty here.
        tcp("register.1=Target,可读写寄存器,,4");
        assertEquals(screen.activity.getText(R.string.ControlActicity_E_initPollData), ShadowToast.getTextOfLatestToast());
        // Both staying null shows start-up stopped before the TCP manager and the poll thread were
        // made.
        assertNull(screen.activity.tcpManager);
        assertNull(screen.activity.pollThread);
    }
}
