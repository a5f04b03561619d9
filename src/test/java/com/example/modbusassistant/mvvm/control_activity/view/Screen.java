/*
 * Wraps one ControlActivity in a Robolectric test. The constructor turns a properties-style device
 * file into a DeviceBean, takes the activity through create, records the label's text, then
 * finishes the lifecycle. run advances the main looper in 20 ms steps alongside real time, so
 * tasks posted from the poll thread reach the views. row, value and tap read and drive the
 * register list. close tears the activity down and waits for its poll thread.
 */
package com.example.modbusassistant.mvvm.control_activity.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.example.enumutil.DeviceTypeEnum;
import com.example.enumutil.ModBusTypeEnum;
import com.example.enumutil.RegTypeEnum;
import com.example.modbusassistant.R;
import com.example.modbusassistant.mvvm.add_activity.model.DeviceBean;
import com.example.modbusassistant.mvvm.add_activity.model.IPConfigBean;
import com.example.modbusassistant.mvvm.add_activity.model.Register;
import com.example.modbusassistant.mvvm.add_activity.model.SerialPortBean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens ControlActivity under Robolectric as the start does: it builds the device from a device
 * file, puts it in the Intent extra "单个设备对象", keeps the main looper and its clock running in
 * step with real time and prints the log label, the rows, dialogs and toasts as they change.
 */
class Screen {
    /**
     * Holds the parsed device file, which device() reads while the constructor runs.
     */
    final Properties file = new Properties();
    /**
     * Kept so that close can take the same activity through pause, stop and destroy.
     */
    final ActivityController<ControlActivity> controller;
    final ControlActivity activity;
    /**
     * Every text that the toolbar's log label has shown, in order.
     */
    final List<String> labels = new ArrayList<>();
    /**
     * Counts how many entries of labels print has already written out.
     */
    private int printedLabels;
    /**
     * Holds the last printed row text, so rows print again only when something in them changes.
     */
    private String rows = "";
    /**
     * These are the dialog and toast last printed. Both start null, so nothing prints until a
     * first one appears.
     */
    private Dialog dialog;
    private Toast toast;

    Screen(String deviceFile) throws IOException {
        // load with a Reader reads characters as they are, so the non-ASCII type and group names
        // in the file parse unchanged.
        file.load(new StringReader(deviceFile));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class).putExtra("单个设备对象", device());
        controller = Robolectric.buildActivity(ControlActivity.class, intent);
        // Only create runs here, so the watcher is in place before start and resume change the
        // label.
        activity = controller.create().get();
        TextView label = activity.activityControlBinding.tvControlToolbarLog;
        // create may already have set a label, and the watcher added afterwards would never see
        // it.
        if (label.length() > 0) {
            labels.add(label.getText().toString());
        }
        label.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                labels.add(text.toString());
            }
        });
        // postCreate gets null because there is no saved state to restore.
        controller.start().postCreate(null).resume().visible();
    }

    /**
     * name, type, slave; url and port, or baudRate, dataBits, stopBits and parity; register.1,
     * register.2 … as name,group,type,address (an empty type for none).
     */
    private DeviceBean device() {
        List<Register> registers = new ArrayList<>();
        // Registers are numbered from 1 without gaps, and the first missing number ends the list.
        for (int i = 1; file.containsKey("register." + i); i++) {
            String[] register = file.getProperty("register." + i).split(",", -1);
            // An empty type gives a null regType. valueOf throws for any group or type name not in
            // the enums, and parseInt throws for a bad address.
            registers.add(new Register(register[0], ModBusTypeEnum.valueOf(register[1]),
                    register[2].isEmpty() ? null : RegTypeEnum.valueOf(register[2]), Integer.parseInt(register[3])));
        }
        // Both link settings are always built, defaulting to 9600, 8, 1 and 0, and to localhost
        // and port 502.
        SerialPortBean serial = new SerialPortBean(Integer.parseInt(file.getProperty("baudRate", "9600")),
                Byte.parseByte(file.getProperty("dataBits", "8")), Byte.parseByte(file.getProperty("stopBits", "1")),
                Byte.parseByte(file.getProperty("parity", "0")));
        IPConfigBean ip = new IPConfigBean(file.getProperty("url", "localhost"), Integer.parseInt(file.getProperty("port", "502")));
        // name and type have no default. A file without a type makes valueOf throw, and the slave
        // defaults to 1.
        return new DeviceBean(file.getProperty("name"), DeviceTypeEnum.valueOf(file.getProperty("type")),
                Integer.parseInt(file.getProperty("slave", "1")), registers, serial, ip);
    }

    /**
     * Runs the main looper in step with real time until the condition holds or the time is up;
     * true when it held.
     */
    boolean run(long millis, BooleanSupplier until) throws InterruptedException {
        // Each step runs the looper 20 ms ahead and then sleeps 20 ms of real time, so delayed
        // tasks fire about when they would on a device. The condition is tested after every step,
        // which means it is never tested before the first one.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs the main looper tasks that fall due within the next 20 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            print();
            if (until.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taps the row, sets the dialog's switch or types the value, presses save and waits for the
     * dialog to close.
     */
    void tap(String name, String value) throws InterruptedException {
        // Clicking the row opens the edit dialog, taken here as the latest dialog.
        row(name).performClick();
        Dialog tapped = ShadowDialog.getLatestDialog();
        Switch onOff = tapped.findViewById(R.id.sw_dialog);
        // A dialog with sw_dialog edits a Bool: the switch is set and bt_dialog_save pressed.
        // Otherwise the text goes into et_dialog_value and et_dialog_value_save is pressed.
        if (onOff != null) {
            onOff.setChecked(Boolean.parseBoolean(value));
            tapped.findViewById(R.id.bt_dialog_save).performClick();
        } else {
            ((EditText) tapped.findViewById(R.id.et_dialog_value)).setText(value);
            tapped.findViewById(R.id.et_dialog_value_save).performClick();
        }
        // The result is ignored, so a dialog still open after five seconds does not fail here.
        run(5000, () -> !tapped.isShowing());
    }

    /**
     * Searches only the rows the RecyclerView has laid out. A register out of view, or a name that
     * is not there, throws.
     */
    View row(String name) {
        RecyclerView list = activity.activityControlBinding.rvControlActivityRegister;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_register_name)).getText().toString())) {
                return row;
            }
        }
        throw new IllegalArgumentException("no row " + name);
    }

    String value(String name) {
        return ((TextView) row(name).findViewById(R.id.tv_register_value)).getText().toString();
    }

    /**
     * Searches the whole history, so a label that was shown and later replaced still counts.
     */
    boolean labelled(int resId) {
        return labels.contains(activity.getString(resId));
    }

    void close() throws InterruptedException {
        // The lifecycle steps run in reverse of the constructor's. join waits up to five seconds
        // and returns quietly even if the thread is still alive.
        controller.pause().stop().destroy();
        if (activity.pollThread != null) {
            activity.pollThread.join(5000);
        }
    }

    private void print() {
        for (; printedLabels < labels.size(); printedLabels++) {
            // A label equal to the one before it is not printed again.
            if (printedLabels == 0 || !labels.get(printedLabels).equals(labels.get(printedLabels - 1))) {
                System.out.println("label: " + labels.get(printedLabels));
            }
        }
        StringBuilder now = new StringBuilder();
        RecyclerView list = activity.activityControlBinding.rvControlActivityRegister;
        for (int i = 0; i < list.getChildCount(); i++) {
            now.append("  ").append(texts(list.getChildAt(i))).append('\n');
        }
        // Rows are printed only when their combined text differs from the last printed rows.
        if (!now.toString().equals(rows)) {
            rows = now.toString();
            System.out.print("rows:\n" + rows);
        }
        // This prints once for each new dialog object. The dialog text is gathered from its whole
        // decor view.
        if (ShadowDialog.getLatestDialog() != dialog) {
            dialog = ShadowDialog.getLatestDialog();
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String texts(View view) {
        // Switch is tested before TextView because a Switch is also a TextView, and its state
        // matters more than its label.
        if (view instanceof Switch) {
            return ((Switch) view).isChecked() ? "on" : "off";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // For a group, the non-empty texts of its children are joined with " | ", depth first. A
        // view that is neither a TextView nor a group gives the empty string.
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.append(texts.length() > 0 ? " | " : "").append(text);
            }
        }
        return texts.toString();
    }
}
