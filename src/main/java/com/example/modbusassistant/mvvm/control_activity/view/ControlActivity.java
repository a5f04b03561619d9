/*
 * Polls one Modbus device over a CH34x USB serial port or a TCP link, shows its register values in
 * a list, and sends writes that the user enters in dialogs. onCreate builds the read request
 * frames for each register group in initPollData, then opens the serial port or TCP link. Only
 * once the link is ready does it start pollThread. Each poll cycle first drains SendQueue of write
 * frames. It then reads the 可读写寄存器, 只读寄存器, 线圈 and 离散 groups in that order, checks every reply with
 * respCheck and decodes the data bytes into the Register objects held by the ViewModel. Item
 * clicks encode a new value with sendReg or sendBool and enqueue it; the poll thread sends it and
 * dismisses the dialog. Most status calls come from background threads, so successLog and errorLog
 * post their text to the toolbar label on the UI thread.
 */
package com.example.modbusassistant.mvvm.control_activity.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.bravin.btoast.BToast;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.example.enumutil.DeviceTypeEnum;
import com.example.enumutil.ModBusTypeEnum;
import com.example.enumutil.RegTypeEnum;
import com.example.main.MyApplication;
import com.example.modbus.ReadModBusRequestTool;
import com.example.modbus.WriteModBusRequestTool;
import com.example.modbusassistant.R;
import com.example.modbusassistant.databinding.ActivityControlBinding;
import com.example.modbusassistant.mvvm.add_activity.model.DeviceBean;
import com.example.modbusassistant.mvvm.add_activity.model.Register;
import com.example.modbusassistant.mvvm.add_activity.model.SerialPortBean;
import com.example.modbusassistant.mvvm.control_activity.adapter.RegisterAdapter;
import com.example.modbusassistant.mvvm.control_activity.model.OperateResult;
import com.example.modbusassistant.mvvm.control_activity.tcp.ConnectLinstener;
import com.example.modbusassistant.mvvm.control_activity.tcp.TcpManager;
import com.example.modbusassistant.mvvm.control_activity.util.CRC;
import com.example.modbusassistant.mvvm.control_activity.util.networkobserver.NetWorkStatusLinstener;
import com.example.modbusassistant.mvvm.control_activity.util.networkobserver.NetworkStatusReciver;
import com.example.modbusassistant.mvvm.control_activity.viewmodel.ControlViewModel;
import com.example.util.BitConvert;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import per.goweii.anydialog.AnyDialog;
import per.goweii.anydialog.IDataBinder;
import per.goweii.anydialog.OnDialogClickListener;

/**
 * Implements ConnectLinstener to receive TcpManager's error and success callbacks, and
 * NetWorkStatusLinstener to react to connectivity broadcasts from NetworkStatusReciver.
 */
public class ControlActivity extends AppCompatActivity implements ConnectLinstener, NetWorkStatusLinstener{
    /**
     * Permission action passed to CH34xUARTDriver when initSerialPort creates the USB driver.
     */
    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";

    ActivityControlBinding activityControlBinding;

    RegisterAdapter registerAdapter;

    DeviceBean deviceBean;
    ControlViewModel controlViewModel;

    //轮询查询线程
    boolean isPolling;
    /**
     * Created once in onCreate and started later by initTCP or OpenSerialPort, only after the link
     * is ready; its loop runs while isPolling is true.
     */
    Thread pollThread;
    /**
     * The loop that pollThread runs, kept so that a reconnect can run it on a new thread.
     */
    Runnable pollLoop;
    Thread tcpThread;

    /**
     * Each request list stays null when the device has no register of that kind, and the matching
     * poll method then returns success without touching the link.
     */
    List<byte[]> coilReqBytes;

    List<byte[]> registerRWReqBytes;
    List<byte[]> registerRReqBytes;
    List<byte[]> discreteReqBytes;

    /**
     * A concurrent queue because sendReg and sendBool add to it from the UI thread while
     * sendCtrlData polls it on pollThread.
     */
    Queue<byte[]> SendQueue = new ConcurrentLinkedQueue<>();

    /**
     * Toggled by initSerialPort: set after a successful open, and cleared when initSerialPort is
     * called while it is already true.
     */
    boolean isPortOpen;
    /**
     * NetWorkDisconnect acts only while this is true, so a disconnect is handled once; initTCP sets
     * it once a TCP link is up, and onError and a failed onStartTCP clear it.
     */
    boolean isTCPConnect;

    TcpManager tcpManager;
    InputStream inputStream;
    OutputStream outputStream;

    /**
     * Holds the most recently opened control dialog; sendCtrlData dismisses it once the write
     * reply has been checked.
     */
    AnyDialog anyDialog;
    NetworkStatusReciver network;

    /**
     * Wait in milliseconds between writing a request and reading its reply; set to 5000000 / baud
     * rate for serial devices and left at 0 for TCP devices.
     */
    int delay;
    Context context = this;
    //超时取消侦听器
    private CountDownTimer readTimer;

    private CountDownTimer writeTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        network = new NetworkStatusReciver();
        network.setNetWorkStatus(this);
        // Registered here and unregistered in onDestroy, so connectivity changes reach
        // NetWorkDisconnect for the whole life of the activity.
        context.registerReceiver(network, intentFilter);
        isPolling = true;
        this.deviceBean = (DeviceBean) getIntent().getSerializableExtra("单个设备对象");
        this.activityControlBinding = DataBindingUtil.setContentView(this, R.layout.activity_control);
        this.controlViewModel = ViewModelProviders.of(this).get(ControlViewModel.class);
        // The analysis methods read their Register list from this LiveData each cycle, so the
        // decoded values are written into these objects.
        controlViewModel.setListLiveData(deviceBean.getRegisters());

        initView();
        initTimer();

        // If any register has a type that getRegCount rejects, initPollData throws; onCreate then
        // shows a toast and returns before pollThread is created or any link is opened.
        try {
            initPollData(deviceBean);
        } catch (Exception e) {
            BToast.normal(this).text(R.string.ControlActicity_E_initPollData).show();
            return;
        }


        // One cycle sleeps at least 5 × 50 ms + 300 ms = 550 ms. It can add up to 500 ms in
        // delayAndCheckSendQueue, plus the per-request wait inside each poll method.
        pollThread = new Thread(pollLoop = () -> {
            while (isPolling) {
                try {
                    // For TCP devices a lost connection stops the loop after this cycle. The
                    // dialog then offers onStartTCP, which reconnects and sets isPolling true
                    // again, or leaves the activity.
                    if (deviceBean.getDeviceTypeEnum() == DeviceTypeEnum.网络设备) {
                        if (!tcpManager.isConnected()){
                            isPolling = false;
                            runOnUiThread(() -> {
                                Dialog dialog = new AlertDialog.Builder(this)
                                        .setTitle(R.string.MainActivity_Tips)
                                        .setMessage(R.string.Tcp_Reconnect)
                                        .setPositiveButton(R.string.MainActivity_save, (dialog1, which) -> {
                                            onStartTCP();
                                        })
                                        .setNegativeButton(R.string.MainActivity_cancel, (dialog12, which) -> {
                                            onBackPressed();
                                        }).create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            });
                        }
                    }
                    // Queued writes go out before the reads, so a control command waits at most
                    // one cycle; a failed write is only reported and the reads still run.
                    OperateResult writeResult = sendCtrlData();
                    if (!writeResult.IsSuccess) {
                        String error = "2131689524" + writeResult.Message;
                        errorLog(error);
                    }
                    //睡眠
                    Thread.sleep(50);
                    // Each group's failure is shown in the toolbar label but does not stop the
                    // later groups or the loop.
                    OperateResult regRWResult = pollRegRW();
                    if (!regRWResult.IsSuccess) {
                        errorLog(regRWResult.Message);
                    }
                    //睡眠
                    Thread.sleep(50);
                    OperateResult regRResult = pollRegR();
                    if (!regRResult.IsSuccess) {
                        errorLog(regRResult.Message);
                    }
                    Thread.sleep(50);
                    //轮询线圈
                    OperateResult coilRWResult = pollCoilRW();
                    if (!coilRWResult.IsSuccess) {
                        errorLog(coilRWResult.Message);
                    }
                    //睡眠
                    Thread.sleep(50);
                    //轮询离散
                    OperateResult discreteRResult = pollDiscrete();
                    if (!discreteRResult.IsSuccess) {
                        errorLog(discreteRResult.Message);
                    }
                    runOnUiThread(() -> registerAdapter.notifyDataSetChanged());

                    Thread.sleep(50);
                    // Waits up to 50 × 10 ms = 500 ms but returns as soon as a write is queued, so
                    // the next cycle starts sooner and sends it.
                    delayAndCheckSendQueue(50);

                    Thread.sleep(300);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            // Worked example of the wait: at 9600 baud, delay = 5000000 / 9600 = 520 ms; at 115200
            // baud it is 43 ms.
            if (deviceBean.getDeviceTypeEnum() == DeviceTypeEnum.串口设备) {
                initSerialPort();
                delay = 5000000 / deviceBean.getConfig().getBaudRate();
                Log.e("延时", String.valueOf(delay));
            } else {
                onStartTCP();
            }
        } catch (Exception e) {
            e.printStackTrace();
            successLog((String) this.getResources().getText(R.string.Tcp_DeviceFailedToLoad));
            onBackPressed();
        }
    }

    /**
     * onCreate calls this before delay is assigned, so both timers are built with delay 0 and run
     * for 3000 ms with one-second ticks.
     */
    private void initTimer() {
        // WriteData and ReadData cancel and restart these timers on each TCP transfer, so onFinish
        // shows the timeout text only after 3 s pass with no further TCP traffic.
        readTimer = new CountDownTimer(delay + 3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                //不做处理
            }

            @Override
            public void onFinish() {
                errorLog((String) getResources().getText(R.string.Tcp_ReadTimeout));
            }
        };

        writeTimer = new CountDownTimer(delay + 3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                //不做处理
            }

            @Override
            public void onFinish() {
                errorLog((String) getResources().getText(R.string.Tcp_ReadTimeout));
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag lets pollThread finish its current cycle and exit; the receiver, USB
        // driver and TCP manager are then released.
        isPolling = false;
        context.unregisterReceiver(network);
        MyApplication.driver.CloseDevice();
        if (tcpManager != null){
            tcpManager.destryTCP();
        }
        super.onDestroy();
    }

    /**
     * Gets the TcpManager through getTcpManager and registers this activity for its callbacks. The
     * connection is opened on a new thread so network work stays off the UI thread.
     */
    public void onStartTCP() {
        this.tcpManager = TcpManager.getTcpManager();
        tcpManager.setConnectLinstener(this);
        //连接TCP
        new Thread() {
            @Override
            public void run() {
                super.run();
                //链接TCP
                Exception initres = initTCP(deviceBean.getIPConfig().getUrl(), deviceBean.getIPConfig().getPort());
                // Set before the result is checked; a reconnect from the lost-connection dialog
                // has already set it in initTCP before the loop runs again.
                isPolling = true;
                if (initres != null) {
                    errorLog((String) ControlActivity.this.getResources().getText(R.string.Tcp_Disconnect));
                    isTCPConnect = false;
                    Log.e("initRes失败", initres.getMessage());
                }
            }

        }.start();
    }

    /**
     * Returns the exception from tcpManager.initTCP, or null on success. On success it waits 500
     * ms before marking the link up and starting pollThread.
     */
    private Exception initTCP(String url, int port) {

        Exception initRes = tcpManager.initTCP(url, port);
        if (initRes != null) {
            return initRes;
        }

        try {
            Thread.sleep(500);
            isTCPConnect = true;
            // After a lost link the stopped loop ends first, then runs again on a new thread.
            if (pollThread.getState() != Thread.State.NEW) {
                pollThread.join();
                isPolling = true;
                pollThread = new Thread(pollLoop);
            }
            pollThread.start();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    //region 轮询和解析

    //region 读取数据和解析数据，这里最好写到VM里

    private OperateResult pollDiscrete() throws InterruptedException {
        // Same pattern as the other poll methods, but with a fixed 100 ms wait instead of delay.
        // Every request frame is sent and checked, and the data bytes of all replies are
        // concatenated in order. The combined bytes are decoded only if all replies pass; any
        // failed reply returns at once and leaves the values unchanged.
        if (discreteReqBytes == null || discreteReqBytes.size() == 0) {
            return OperateResult.Success();
        }
        List<Byte> reads = new ArrayList<>();
        //发送每一个轮询请求
        for (int i = 0; i < discreteReqBytes.size(); i++) {

            WriteData(discreteReqBytes.get(i));
            Thread.sleep(100);
            byte[] resp = ReadData();
            //数据检查
            OperateResult checkResult = respCheck(discreteReqBytes.get(i), resp);
            if (!checkResult.IsSuccess) {
                return checkResult;
            }
            //取得返回的数据内容区，去除前面的三个量
            byte[] data = getRegRespCore(resp);
            for (int j = 0; j < data.length; j++) {
                reads.add(data[j]);
            }
        }
        byte[] readBuff = new byte[reads.size()];
        for (int i = 0; i < reads.size(); i++) {
            readBuff[i] = reads.get(i);
        }
        analysisDiscrete(readBuff);
        return OperateResult.Success();

    }

    /**
     * checkCount is the number of 10 ms steps to wait, so 50 means at most 500 ms.
     */
    private void delayAndCheckSendQueue(int checkCount) throws InterruptedException {
        for (int i = 0; i < checkCount; i++) {
            if (!SendQueue.isEmpty()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private OperateResult sendCtrlData() throws InterruptedException {
        // Drains the whole queue in one call; each frame is written, given delay ms and its reply
        // read before the next one is polled.
        while (!SendQueue.isEmpty()) {

            byte[] req = SendQueue.poll();

            if (req == null) {
                return OperateResult.Success();
            }
            WriteData(req);
            Thread.sleep(delay);
            byte[] resp = ReadData();

            OperateResult checkResult = respCheck(req, resp);

            // A failed check is reported but the loop carries on, so the remaining queued writes
            // and this cycle's reads still run.
            if (!checkResult.IsSuccess) {
                //这里不要返回，不然读就没用了
                errorLog((String) this.getResources().getText(R.string.Tcp_ControlFailure));
                // The dialog is dismissed on the UI thread after every checked reply, whether it
                // passed or failed; the save button disabled in the click handler stays off until
                // then.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        anyDialog.dismiss();
                        Log.w("控制指令成功", checkResult.Message);
                    }
                });
                Log.w("控制指令失败", checkResult.Message);

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        anyDialog.dismiss();
                        Log.w("控制指令成功", checkResult.Message);
                    }
                });
            }
        }
        return OperateResult.Success();
    }


    /**
     * Reads the 线圈 group with the frames from ReadCoilsRequestData. The reply bits are unpacked by
     * handlerCoil, which places each register by its offset from the lowest address.
     */
    private OperateResult pollCoilRW() throws InterruptedException {
        if (coilReqBytes == null || coilReqBytes.size() == 0) {
            return OperateResult.Success();
        }
        List<Byte> reads = new ArrayList<>();
        //发送每一个轮询请求
        for (int i = 0; i < coilReqBytes.size(); i++) {

            WriteData(coilReqBytes.get(i));

            Thread.sleep(delay);
            byte[] resp = ReadData();
            //数据检查
            OperateResult checkResult = respCheck(coilReqBytes.get(i), resp);
            if (!checkResult.IsSuccess) {
                return checkResult;
            }
            //取得返回的数据内容区，去除前面的三个量
            byte[] data = getRegRespCore(resp);
            for (int j = 0; j < data.length; j++) {
                reads.add(data[j]);
            }
        }
        byte[] readBuff = new byte[reads.size()];
        for (int i = 0; i < reads.size(); i++) {
            readBuff[i] = reads.get(i);
        }
        analysisCoil(readBuff);
        return OperateResult.Success();
    }


    /**
     * Reads the 只读寄存器 group, built from ReadInputRegistersRequestData frames. Two data bytes per
     * register word are decoded by handlerReg.
     */
    private OperateResult pollRegR() throws Exception {

        if (registerRReqBytes == null || registerRReqBytes.size() == 0) {
            return OperateResult.Success();
        }
        List<Byte> reads = new ArrayList<>();
        //发送每一个轮询请求
        for (int i = 0; i < registerRReqBytes.size(); i++) {

            WriteData(registerRReqBytes.get(i));
            Thread.sleep(delay);
            byte[] resp = ReadData();
            //数据检查
            OperateResult checkResult = respCheck(registerRReqBytes.get(i), resp);
            if (!checkResult.IsSuccess) {
                return checkResult;
            }
            //取得返回的数据内容区，去除前面的三个量
            byte[] data = getRegRespCore(resp);
            for (int j = 0; j < data.length; j++) {
                reads.add(data[j]);
            }
        }
        byte[] readBuff = new byte[reads.size()];
        for (int i = 0; i < readBuff.length; i++) {
            readBuff[i] = reads.get(i);
        }
        return analysisRegR(readBuff);
    }

    /**
     * Reads the 可读写寄存器 group, built from ReadHoldingRegistersRequestData frames. This is the group
     * whose values can also be written through sendReg.
     */
    private OperateResult pollRegRW() throws Exception {
        if (registerRWReqBytes == null || registerRWReqBytes.size() == 0) {
            return OperateResult.Success();
        }
        List<Byte> reads = new ArrayList<>();
        //发送每一个轮询请求
        for (int i = 0; i < registerRWReqBytes.size(); i++) {

            WriteData(registerRWReqBytes.get(i));
            Thread.sleep(delay);
            byte[] resp = ReadData();
            //数据检查
            OperateResult checkResult = respCheck(registerRWReqBytes.get(i), resp);
            if (!checkResult.IsSuccess) {
                return checkResult;
            }
            //取得返回的数据内容区，去除前面的三个量
            byte[] data = getRegRespCore(resp);
            for (int j = 0; j < data.length; j++) {
                reads.add(data[j]);
            }
        }
        byte[] readBuff = new byte[reads.size()];
        for (int i = 0; i < readBuff.length; i++) {
            readBuff[i] = reads.get(i);
        }
        return analysisRegRW(readBuff);
    }

    /**
     * Keeps only the 线圈 registers, in list order, so handlerCoil decodes them against the bits
     * that pollCoilRW read.
     */
    private OperateResult analysisCoil(byte[] read) {
        List<Register> registers = controlViewModel.getListLiveData().getValue();
        List<Register> filter = new ArrayList<>();
        for (Register r : registers) {
            if (r.getModBusTypeEnum() == ModBusTypeEnum.线圈) {
                filter.add(r);
            }
        }
        handlerCoil(filter, read);
        return OperateResult.Success();
    }

    /**
     * 离散 registers are packed one bit each, like coils, so they share handlerCoil.
     */
    private OperateResult analysisDiscrete(byte[] read) {
        List<Register> registers = controlViewModel.getListLiveData().getValue();
        List<Register> filter = new ArrayList<>();
        for (Register r : registers) {
            if (r.getModBusTypeEnum() == ModBusTypeEnum.离散) {
                filter.add(r);
            }
        }
        handlerCoil(filter, read);
        return OperateResult.Success();
    }

    private OperateResult analysisDiscrete() {
        List<Register> registers = controlViewModel.getListLiveData().getValue();
        List<Register> filter = new ArrayList<>();
        for (Register r : registers) {
            if (r.getModBusTypeEnum() == ModBusTypeEnum.离散) {
                filter.add(r);
            }
        }

        return OperateResult.Success();
    }

    /**
     * Filters the 可读写寄存器 entries so their addresses line up with the request that started at the
     * lowest such address.
     */
    private OperateResult analysisRegRW(byte[] read) {
        List<Register> registers = controlViewModel.getListLiveData().getValue();
        List<Register> filter = new ArrayList<>();
        for (Register register : registers) {
            if (register.getModBusTypeEnum() == ModBusTypeEnum.可读写寄存器) {
                filter.add(register);
            }
        }
        handlerReg(filter, read);
        return OperateResult.Success();
    }

    private OperateResult analysisRegR(byte[] read) {
        List<Register> registers = controlViewModel.getListLiveData().getValue();
        List<Register> filter = new ArrayList<>();
        for (Register register : registers) {
            if (register.getModBusTypeEnum() == ModBusTypeEnum.只读寄存器) {
                filter.add(register);
            }
        }
        handlerReg(filter, read);
        return OperateResult.Success();
    }


    /**
     * Unpacks bits least-significant first across bytes. For example, read = {0x05} gives
     * values[0] = true, values[1] = false and values[2] = true.
     */
    private void handlerCoil(List<Register> registers, byte[] read) {
        Boolean[] values = new Boolean[read.length * 8];
        for (int i = 0; i < read.length; i++) {
            for (int j = 0; j < 8; j++) {
                int k = j + i * 8;
                values[k] = (read[i] & (1 << j)) != 0;
            }
        }
        //起始地址
        int start = Collections.min(registers).getAddress();
        for (Register register : registers) {
            readCoilUseType(register, values, register.getAddress() - start);
        }

    }


    /**
     * Byte offset = (address − lowest address) × 2. For example, with the lowest at 100, a
     * register at 103 starts at byte 6 of the combined data.
     */
    private void handlerReg(List<Register> registers, byte[] read) {
        //起始地址
        int start = Collections.min(registers).getAddress();
        for (Register register : registers) {
            //每两个字节读取一次
            readDataUseType(register, read, register.getRegType(), (register.getAddress() - start) * 2);
        }
    }

    /**
     * offset counts bits from the lowest address; an offset past the bits read would throw
     * ArrayIndexOutOfBoundsException.
     */
    private void readCoilUseType(Register register, Boolean[] datas, int offset) {
        register.setOpen(datas[offset]);
        register.setValue(datas[offset]);
    }

    /**
     * Two-word types read four bytes from offset and one-word types read two; BitConvert performs
     * the byte-to-number conversion.
     */
    private void readDataUseType(Register register, byte[] datas, RegTypeEnum regTypeEnum, int offset) {

        switch (regTypeEnum) {
            case Bool:
                // Bool looks only at the second byte of the word, so a word of 0x0001 gives true
                // and 0x0100 gives false.
                boolean result = datas[offset + 1] != 0;
                register.setOpen(result);
                register.setValue(result);
                break;
            case Uint16:
                short ushort = BitConvert.getShort(datas, offset);
                register.setValue(Short.toUnsignedInt(ushort));
                break;
            case Uint32:
                int uInt = BitConvert.getInt(datas, offset);
                register.setValue(Integer.toUnsignedLong(uInt));
                break;
            case Int16:
                short sShort = BitConvert.getShort(datas, offset);
                register.setValue(sShort);
                break;
            case Int32:
                int sInt = BitConvert.getInt(datas, offset);
                register.setValue(sInt);
                break;
            case Float:
                // Formats to at most two decimals with no trailing zeros, so 3.14159 shows as
                // "3.14" and 2.5 as "2.5".
                DecimalFormat df = new DecimalFormat("#.##");
                float sFloat = BitConvert.getFloat(datas, offset);
                register.setValue(String.valueOf(df.format(sFloat)));
                break;
        }
    }

    //region 缓冲解析相关
    private byte[] getRegRespCore(byte[] resp) {

        // Drops the first three bytes and the last two (the CRC that respCheck verified). A 9-byte
        // reply leaves 4 data bytes; respCheck guarantees at least 5 bytes, so the length is never
        // negative.
        byte[] result = new byte[resp.length - 5];
        System.arraycopy(resp, 3, result, 0, result.length);
        return result;
    }

    /**
     * Width of a type in 16-bit registers. initPollData adds it to the highest address so the read
     * also covers the last register's full width.
     */
    private int getRegCount(RegTypeEnum regType) throws Exception {
        switch (regType) {
            case Bool:
            case Uint16:
            case Int16:
                return 1;
            case Uint32:
            case Int32:
            case Float:
                return 2;
        }

        // Reached only for a type outside the listed cases; the exception makes initPollData fail
        // and onCreate stop early.
        throw new Exception(String.format("2131689532%s", regType));
    }

    /**
     * Checks run in order: at least 5 bytes, CRC, slave address echo, then function code echo. An
     * empty array from ReadData fails the first check.
     */
    private OperateResult respCheck(byte[] req, byte[] resp) {

        if (resp.length < 5) {
            return OperateResult.Fail((String) this.getResources().getText(R.string.ModBus_DataParsingFailed));
        }

        if (!CRC.CrcCheck(resp)) {
            return OperateResult.Fail((String) this.getResources().getText(R.string.ModBus_CRCCheckFailed));
        }

        if (req[0] != resp[0]) {
            return OperateResult.Fail((String) this.getResources().getText(R.string.ModBus_SlaveAddressError));
        }

        if (req[1] != resp[1]) {
            // An exception reply carries the request's function code plus 0x80, for example 0x03
            // becoming 0x83, with the exception code in byte 2.
            if (resp[1] == (byte) (req[1] + 0x80)) {
                return OperateResult.Fail(getErrMsg(resp[2]));
            }
            return OperateResult.Fail((String) this.getResources().getText(R.string.ModBus_DeviceResponseError));
        }
        return OperateResult.Success();
    }

    //endregion


    //endregion

    //初始化基本的控件
    private void initView() {
        //初始化标题
        this.activityControlBinding.TBControlActivityToolBar.setTitle(deviceBean.getDeviceName());
        //设置标题栏
        this.setSupportActionBar(activityControlBinding.TBControlActivityToolBar);
        //开启返回键
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        //初始化RecyclerView
        registerAdapter = new RegisterAdapter(this, deviceBean.getRegisters());
        activityControlBinding.rvControlActivityRegister.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        activityControlBinding.rvControlActivityRegister.setLayoutManager(new LinearLayoutManager(this));
        activityControlBinding.rvControlActivityRegister.setAdapter(registerAdapter);
        // Clicks open the write dialogs; see onRegisterItemClickListener.
        registerAdapter.setOnItemClickListener(new onRegisterItemClickListener());
    }

    /**
     * Builds one read range per register group, from the lowest to the highest address. Every
     * frame list is built before polling starts, so the poll methods only resend these fixed
     * frames.
     */
    private void initPollData(DeviceBean deviceBean) throws Exception {
        List<RegAddress> coilAddress = getModBusTypeAddress(deviceBean, ModBusTypeEnum.线圈);
        List<RegAddress> discreteAddress = getModBusTypeAddress(deviceBean, ModBusTypeEnum.离散);
        List<RegAddress> regRAddress = getModBusTypeAddress(deviceBean, ModBusTypeEnum.只读寄存器);
        List<RegAddress> regRWAddress = getModBusTypeAddress(deviceBean, ModBusTypeEnum.可读写寄存器);

        //找出最大地址和最小地址，作为起始地址和要读取的总个数
        if (coilAddress.size() != 0) {
            RegAddress maxCoil = Collections.max(coilAddress);
            RegAddress minCoil = Collections.min(coilAddress);
            //起始位置
            int startCoil = minCoil.Address;
            //读取个数
            int coilNum = maxCoil.Address - minCoil.Address + 1;

            coilReqBytes = ReadModBusRequestTool.Instance().ReadCoilsRequestData(deviceBean.getSlaveAddress(), startCoil, coilNum);
        }

        if (discreteAddress.size() != 0) {
            RegAddress maxDiscrete = Collections.max(discreteAddress);
            RegAddress minDiscrete = Collections.min(discreteAddress);
            //起始位置
            int startDiscrete = minDiscrete.Address;
            //读取个数
            int discreteNum = maxDiscrete.Address - minDiscrete.Address + 1;

            discreteReqBytes = ReadModBusRequestTool.Instance().ReadDiscreteInputsRequestData(deviceBean.getSlaveAddress(), startDiscrete, discreteNum);
        }

        if (regRAddress.size() != 0) {
            RegAddress maxReg = Collections.max(regRAddress);
            RegAddress minReg = Collections.min(regRAddress);
            //起始位置
            int startReg = minReg.Address;
            //读取个数
            int regNum = (maxReg.Address + getRegCount(maxReg.RegType)) - minReg.Address;

            registerRReqBytes = ReadModBusRequestTool.Instance().ReadInputRegistersRequestData(deviceBean.getSlaveAddress(), startReg, regNum);
        }


        if (regRWAddress.size() != 0) {
            RegAddress maxReg = Collections.max(regRWAddress);
            RegAddress minReg = Collections.min(regRWAddress);
            //起始位置
            int startReg = minReg.Address;
            //读取个数
            int regNum = (maxReg.Address + getRegCount(maxReg.RegType)) - minReg.Address;

            registerRWReqBytes = ReadModBusRequestTool.Instance().ReadHoldingRegistersRequestData(deviceBean.getSlaveAddress(), startReg, regNum);
        }
    }

    /**
     * Creates the driver and stores it in MyApplication.driver, then enumerates USB devices. A
     * return of −1 reports failure and closes the driver. A return of 0 initializes the UART and
     * opens the port; any other value does nothing.
     */
    private void initSerialPort() {

        //创建串口驱动，并传入USB权限action
        MyApplication.driver = new CH34xUARTDriver((UsbManager) getSystemService(Context.USB_SERVICE), this, ACTION_USB_PERMISSION);

        int retval = MyApplication.driver.ResumeUsbList();

        if (!isPortOpen) {
            if (retval == -1) {
                errorLog((String) this.getResources().getText(R.string.Serial_SerialPortFailedToOpen));
                MyApplication.driver.CloseDevice();
            } else if (retval == 0) {
                if (!MyApplication.driver.UartInit()) {
                    errorLog((String) this.getResources().getText(R.string.Serial_DeviceInitializationFailed));
                } else {
                    successLog((String) this.getResources().getText(R.string.Tcp_ConnectSuccess));


                    OpenSerialPort();
                    isPortOpen = true;
                }
            }
        } else {
            isPortOpen = false;
            MyApplication.driver.CloseDevice();
        }
    }

    private void OpenSerialPort() {
        SerialPortBean serialPortBean = deviceBean.getConfig();
        // Applies the baud rate, data bits, stop bits and parity from the device config, with 0 as
        // the last argument. Polling starts only if the driver accepts the configuration.
        if (MyApplication.driver.SetConfig(serialPortBean.getBaudRate(), serialPortBean.getDataBits(), serialPortBean.getStopBits(), serialPortBean.getParity(), (byte) 0)) {
            pollThread.start();
        } else {
            errorLog((String) this.getResources().getText(R.string.Serial_DeviceInitializationFailed));
        }

    }


    //region 读取地址列表
    private List<RegAddress> getModBusTypeAddress(DeviceBean deviceBean, ModBusTypeEnum typeEnum) {
        // Returns address/type pairs for one group, sorted ascending by address through
        // RegAddress.compareTo, so the first and last entries are the range ends.
        List<RegAddress> result = new ArrayList<>();
        for (Register register : deviceBean.getRegisters()) {
            if (register.getModBusTypeEnum() == typeEnum) {
                RegAddress regAddress = new RegAddress();
                regAddress.Address = register.getAddress();
                regAddress.RegType = register.getRegType();
                result.add(regAddress);
            }
        }
        Collections.sort(result);
        return result;
    }


    //endregion
    //region 向设备写与读取数据的工具方法
    private void WriteData(byte[] data) {
        // Serial frames go straight to the driver. TCP writes also restart writeTimer, so the
        // timeout message appears only when writes stop for 3 s.
        if (deviceBean.getDeviceTypeEnum() == DeviceTypeEnum.串口设备) {
            MyApplication.driver.WriteData(data, data.length);
            String hex = toHexString(data, data.length);
            Log.i("串口发送", hex);
        } else {
            tcpManager.write(data);
            String hex = toHexString(data, data.length);
            Log.i("TCP发送", hex);
            writeTimer.cancel();
            writeTimer.start();
        }
    }

    private byte[] ReadData() {
        // Every read sets the label to the success text first, so an error from a later check
        // overwrites it and the label shows the latest outcome.
        successLog((String) this.getResources().getText(R.string.Tcp_ConnectSuccess));
        if (deviceBean.getDeviceTypeEnum() == DeviceTypeEnum.串口设备) {
            byte[] rbuf = new byte[4096];
            // Reads whatever the driver has buffered, up to 4096 bytes. A length of 0 or less
            // returns an empty array, which respCheck rejects as too short.
            int len = MyApplication.driver.ReadData(rbuf, rbuf.length);
            Log.e("串口数据长度", String.valueOf(len));
            if (len <= 0) {
                return new byte[0];
            }
            byte[] data = Arrays.copyOf(rbuf, len);
            String hex = toHexString(data, data.length);
            Log.i("串口收到", hex);
            return data;
        } else {
            byte[] bytes = tcpManager.read();
            String hex = toHexString(bytes, bytes.length);
            Log.i("TCP收到", hex);
            // Each TCP read restarts readTimer, so its timeout text shows only after 3 s with no
            // read.
            readTimer.cancel();
            readTimer.start();

            return bytes;
        }

    }

    /**
     * Prints each byte as two lowercase hex digits followed by a space; adding 256 maps negative
     * bytes to 0–255, so {0x0A, (byte) 0xFF} becomes "0a ff ".
     */
    private String toHexString(byte[] b, int len) {
        String result = new String();
        if (b != null) {
            for (int i = 0; i < len; i++) {
                String s = null;
                if (Integer.toHexString(b[i] < 0 ? b[i] + 256 : b[i]).length() == 1) {
                    s = "0" + Integer.toHexString(b[i] < 0 ? b[i] + 256 : b[i]);
                } else {
                    s = Integer.toHexString(b[i] < 0 ? b[i] + 256 : b[i]);
                }
                result = result + s + " ";
            }
            return result;
        } else {
            return "";
        }
    }

    private String toHexString(Byte[] b, int len) {
        String result = new String();
        if (b != null) {
            for (int i = 0; i < len; i++) {
                String s = null;
                if (Integer.toHexString(b[i] < 0 ? b[i] + 256 : b[i]).length() == 1) {
                    s = "0" + Integer.toHexString(b[i] < 0 ? b[i] + 256 : b[i]);
                } else {
                    s = Integer.toHexString(b[i] < 0 ? b[i] + 256 : b[i]);
                }
                result = result + s + " ";
            }
            return result;
        } else {
            return "";
        }
    }
    //endregion


    private static String getErrMsg(int code) {

        // Codes 1 to 4 share one message prefix and every other code uses the second one; the code
        // is appended in hex, so 11 becomes "b".
        switch (code) {
            case 0x01:
                return String.format("2131689518:%x", code);
            case 0x02:
                return String.format("2131689518:%x", code);
            case 0x03:
                return String.format("2131689518:%x", code);
            case 0x04:
                return String.format("2131689518:%x", code);
            default:
                return String.format("2131689517:%x", code);

        }
    }

    /**
     * Encodes the text as 16-bit words and queues a write-registers frame for pollThread. A value
     * that does not parse makes the parse call throw NumberFormatException out of this method, and
     * nothing is queued.
     */
    private void sendReg(Register register, String valueStr) {
        short[] shorts = null;
        byte[] bytes;
        switch (register.getRegType()) {
            case Bool: {
                shorts = new short[1];
                // Only the exact text "true" gives 1; anything else gives 0. The switch dialog
                // passes String.valueOf(boolean), so it sends "true" or "false".
                if (valueStr.equals("true")) {
                    shorts[0] = 0x01;
                } else {
                    shorts[0] = 0x00;
                }
                break;
            }
            case Uint16: {

                shorts = new short[1];
                // Parsing as unsigned then narrowing keeps the bit pattern, so "65535" becomes
                // (short) −1, which is 0xFFFF on the wire.
                shorts[0] = (short) Integer.parseUnsignedInt(valueStr);
                break;
            }
            case Uint32: {
                shorts = new short[2];
                int value = Integer.parseUnsignedInt(valueStr);
                bytes = BitConvert.getBytes(value);
                // Word 0 is bytes[0] | bytes[1] << 8 and word 1 is bytes[2] | bytes[3] << 8, so
                // bytes {0x78, 0x56, 0x34, 0x12} give words 0x5678 and 0x1234.
                shorts[0] = (short) ((bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8));
                shorts[1] = (short) ((bytes[2] & 0xff) | ((bytes[3] & 0xff) << 8));
                break;
            }
            case Int16: {

                shorts = new short[1];
                shorts[0] = (short) Integer.parseInt(valueStr);
                break;
            }
            case Int32: {
                shorts = new short[2];
                int value = Integer.parseInt(valueStr);
                bytes = BitConvert.getBytes(value);
                shorts[0] = (short) ((bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8));
                shorts[1] = (short) ((bytes[2] & 0xff) | ((bytes[3] & 0xff) << 8));
                break;
            }
            case Float: {
                shorts = new short[2];
                float value = Float.parseFloat(valueStr);
                bytes = BitConvert.getBytes(value);
                shorts[0] = (short) ((bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8));
                shorts[1] = (short) ((bytes[2] & 0xff) | ((bytes[3] & 0xff) << 8));
                break;
            }
        }
        // The write address is the stored address, as the read path uses it.
        byte[] data = WriteModBusRequestTool.Instance().WriteRegistersRequestData(deviceBean.getSlaveAddress(), register.getAddress(), shorts);
        SendQueue.add(data);
    }

    private void sendBool(Register register, boolean valueBool) {

        // Uses the same address mapping as sendReg; the frame is sent by sendCtrlData on the next
        // cycle.
        byte[] data = WriteModBusRequestTool.Instance().WriteCoilRequestData(deviceBean.getSlaveAddress(), register.getAddress(), valueBool);
        SendQueue.add(data);
    }


    /**
     * toolbar和对话框
     */

    //toolbar的返回
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's home arrow, enabled in initView, simply finishes the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToast(String msg) {
        BToast.normal(this).text(msg).show();
    }

    @Override
    public void onReceiveData(byte[] data) {

    }

    @Override
    public void onError(int res) {
        // Clearing the flag means a later connectivity loss no longer triggers NetWorkDisconnect's
        // exit; res is a string resource id from TcpManager.
        isTCPConnect = false;
        errorLog((String) this.getResources().getText(res));
    }

    @Override
    public void onSuccess(int res) {
        successLog((String) this.getResources().getText(res));
    }

    @Override
    public void NetWorkDisconnect() {
        // Acts only while the link is marked connected: it stops polling, leaves the activity and
        // shows the disconnect text.
        if (isTCPConnect) {
            isTCPConnect = false;
            isPolling = false;
            onBackPressed();
            errorLog((String) this.getResources().getText(R.string.Tcp_Disconnect));
        }
    }

    @Override
    public void NetWorkConnect() {

    }

    /**
     * Address and type pair used only for range building. It orders by address alone, so two
     * entries at one address compare equal.
     */
    class RegAddress implements Comparable<RegAddress> {
        int Address;
        RegTypeEnum RegType;

        @Override
        public int compareTo(RegAddress regAddress) {
            if (this.Address < regAddress.Address) {
                return -1;
            } else if (this.Address > regAddress.Address) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Chooses the dialog by group and type. For a 线圈 a switch sends a coil write through
     * sendBool. For a Bool 可读写寄存器 a switch sends "true" or "false" through sendReg. Any other
     * 可读写寄存器 gets a numeric entry dialog, and all other items get no dialog.
     */
    private class onRegisterItemClickListener implements BaseQuickAdapter.OnItemClickListener {

        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            Register item = (Register) adapter.getItem(position);
            if (item.getModBusTypeEnum() == ModBusTypeEnum.线圈) {
                //显示控制器界面
                anyDialog = AnyDialog.with(ControlActivity.this);
                anyDialog.cancelableOnTouchOutside(true)
                        .backgroundColorRes(R.color.Dark)
                        .contentView(R.layout.dialog_switch)
                        .backgroundBlurPercent(0.05f)
                        .backgroundColorInt(getResources().getColor(R.color.Ali))
                        .bindData(new IDataBinder() {
                            @Override
                            public void bind(AnyDialog dialog) {
                                Switch aSwitch = dialog.getView(R.id.sw_dialog);
                                // The switch starts from the last polled state in
                                // item.isOpen(), which readCoilUseType and readDataUseType
                                // set.
                                aSwitch.setChecked(item.isOpen());
                            }
                        })
                        .onClick(R.id.bt_dialog_save, new OnDialogClickListener() {
                            @Override
                            public void onClick(AnyDialog dialog, View view) {
                                Switch aSwitch = dialog.getView(R.id.sw_dialog);
                                boolean isCheck = aSwitch.isChecked();
                                Button save = dialog.getView(R.id.bt_dialog_save);
                                // Disabling save stops a second tap from queuing the same
                                // write twice; sendCtrlData dismisses the dialog after the
                                // reply.
                                save.setEnabled(false);
                                Log.e("点击了发送开关", String.valueOf(isCheck));
                                sendBool(item, isCheck);
                            }
                        }).onClickToDismiss(R.id.bt_dialog_cancel).show();
            } else if (item.getRegType() == RegTypeEnum.Bool && item.getModBusTypeEnum() == ModBusTypeEnum.可读写寄存器) {
                //显示控制器界面
                anyDialog = AnyDialog.with(ControlActivity.this);
                anyDialog.cancelableOnTouchOutside(true)
                        .backgroundColorRes(R.color.Dark)
                        .contentView(R.layout.dialog_switch)
                        .backgroundBlurPercent(0.05f)
                        .backgroundColorInt(getResources().getColor(R.color.Ali))
                        .bindData(new IDataBinder() {
                            @Override
                            public void bind(AnyDialog dialog) {
                                Switch aSwitch = dialog.getView(R.id.sw_dialog);
                                aSwitch.setChecked(item.isOpen());
                            }
                        })
                        .onClick(R.id.bt_dialog_save, new OnDialogClickListener() {
                            @Override
                            public void onClick(AnyDialog dialog, View view) {
                                Switch aSwitch = dialog.getView(R.id.sw_dialog);
                                boolean isCheck = aSwitch.isChecked();
                                Button save = dialog.getView(R.id.bt_dialog_save);
                                save.setEnabled(false);
                                Log.e("点击了保持寄存器发送开关", String.valueOf(isCheck));
                                sendReg(item, String.valueOf(isCheck));
                            }
                        }).onClickToDismiss(R.id.bt_dialog_cancel).show();
            } else if (item.getModBusTypeEnum() == ModBusTypeEnum.可读写寄存器) {
                //显示控制器界面
                anyDialog = AnyDialog.with(ControlActivity.this);
                anyDialog
                        .backgroundColorRes(R.color.Dark)
                        .contentView(R.layout.dialog_value)
                        .backgroundBlurPercent(0.05f)
                        .backgroundColorInt(getResources().getColor(R.color.Ali))
                        .bindData(new IDataBinder() {
                            @Override
                            public void bind(AnyDialog dialog) {
                                EditText editText = dialog.getView(R.id.et_dialog_value);
                                //设置格式
                                if (item.getRegType() == RegTypeEnum.Int16 || item.getRegType() == RegTypeEnum.Int32) {
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                } else if (item.getRegType() == RegTypeEnum.Uint16 || item.getRegType() == RegTypeEnum.Uint32) {
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                } else if (item.getRegType() == RegTypeEnum.Float) {
                                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                }
                                //设置字体
                                editText.setTextSize(20);
                                //设置默认信息
                                editText.setText(item.getValue().toString());
                            }
                        })
                        .onClick(R.id.et_dialog_value_save, new OnDialogClickListener() {
                            @Override
                            public void onClick(AnyDialog dialog, View view) {

                                EditText editText = dialog.getView(R.id.et_dialog_value);
                                Button button = dialog.getView(R.id.et_dialog_value_save);

                                // Save stays disabled until sendCtrlData dismisses the dialog; a
                                // value that does not parse queues nothing and enables it again.
                                button.setEnabled(false);
                                String value = editText.getText().toString().trim();
                                Log.e("点击了保持寄存器发送Vale", value);

                                try {
                                    sendReg(item, value);
                                } catch (NumberFormatException e) {
                                    button.setEnabled(true);
                                    errorLog((String) getResources().getText(R.string.Tcp_ControlFailure));
                                }
                                //不要在这里dismiss，发送结果返回后再dismiss
                            }
                        }).onClickToDismiss(R.id.et_dialog_value_cancal).show();
            }
        }
    }

    /**
     * Posts to the UI thread because callers include pollThread, the TCP thread and the timer
     * callbacks; the text is shown in green.
     */
    public void successLog(String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activityControlBinding.tvControlToolbarLog.setText(msg);
                activityControlBinding.tvControlToolbarLog.setTextColor(Color.parseColor("#02970c"));
            }
        });
    }

    /**
     * Same as successLog but in red. Each call replaces the previous text, so only the latest
     * message is visible.
     */
    public void errorLog(String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activityControlBinding.tvControlToolbarLog.setText(msg);
                activityControlBinding.tvControlToolbarLog.setTextColor(Color.parseColor("#ff0000"));
            }
        });
    }


}
