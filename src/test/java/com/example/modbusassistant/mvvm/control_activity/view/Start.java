package com.example.modbusassistant.mvvm.control_activity.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start, which the test command leaves out: it opens ControlActivity for the device file that
 * -Ddevice names and prints what the screen shows for -Dseconds seconds. After the first poll it
 * makes the taps that the file lists (tap.1, tap.2 … as row,value), then it leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "10"));
        Screen screen = new Screen(new String(Files.readAllBytes(Paths.get(System.getProperty("device"))), StandardCharsets.UTF_8));
        screen.run(end - System.currentTimeMillis(), () -> screen.activity.deviceBean.getRegisters().stream().anyMatch(register -> !"".equals(register.getValue())));
        for (int i = 1; screen.file.containsKey("tap." + i); i++) {
            String[] tap = screen.file.getProperty("tap." + i).split(",", 2);
            screen.tap(tap[0], tap[1]);
        }
        screen.run(end - System.currentTimeMillis(), () -> screen.activity.isFinishing());
        screen.close();
    }
}
