/*
 * Keeps one shared manager that scans for nearby BLE devices, connects them one after another,
 * checks each device's password, then reads each device's state and reports the device list to
 * registered callbacks. Hawk stores the device history, the per-mac names and passwords, and the
 * per-tag name counters. scanAndConnect gathers macs into connectMacs over up to MAX_SCANCOUNT
 * scan rounds, then connect() and connectNext walk those macs. For each connected mac a B4
 * password frame is sent, and the notify reply goes to parseCheckPwd, which moves to the next mac.
 * After the last mac, readDeviceData sends read commands to every verified device, and parseData
 * turns the replies into DeviceBean fields and onDeviceChange events. Every frame is 16 bytes
 * built by cmd(), and write() sleeps before each write so that writes are spaced out.
 */
package com.renvoro.moxibustion.helper;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.angcyo.ble.BLE;
import com.angcyo.ble.HEX;
import com.angcyo.uiview.less.utils.utilcode.utils.TimeUtils;
import com.renvoro.moxibustion.http.IJLogFile;
import com.renvoro.moxibustion.http.bean.DeviceBean;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.orhanobut.hawk.Hawk;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DefaultSubscriber;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.List;

import org.reactivestreams.Subscription;

import rx.Observer;

public class IJBle {
    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_UUID = "0000fff7-0000-1000-8000-00805f9b34fb";
    public static final String HISTORY_DEVICE = "CONNECTED_DEVICE";

    /**
     * Bound devices that have been used before, loaded from and saved to Hawk under
     * HISTORY_DEVICE. onDisConnected looks beans up with a fresh bean that holds only the mac, so
     * lookups in this list and the others rely on DeviceBean.equals matching such a bean.
     */
    List<DeviceBean> connectedList;
    /**
     * Filled with devices that accept the default password but are not in the history, and with
     * devices whose unbind write succeeded. resetShowList takes them off showList, disconnects
     * them and then empties this list.
     */
    public List<DeviceBean> unBindDeviceList = new ArrayList<>();//解绑设备的列表
    /**
     * History devices that refused the default password in parseCheckDefaultPwd. destroy clears
     * this list.
     */
    public List<DeviceBean> byOtherBindDeviceList = new ArrayList<>();
    /**
     * Set for each scan round by scanAndConnect. onScanFinished ignores results once this has gone
     * false.
     */
    boolean scanning = false;
    /**
     * Re-entry guard for a connection pass. It is true from connect() until connectNext runs past
     * the last mac.
     */
    boolean connecting = false;
    /**
     * Macs to try in the current pass. The scan callback, connectDevice or connectExistDevice fill
     * it, and connectNext clears it when the pass ends.
     */
    List<String> connectMacs = new ArrayList<>();//连接的列表
    List<DeviceBean> showList = new ArrayList<>();//显示的列表
    List<BleCallback> bleCallbacks = new ArrayList<>();
    /**
     * Devices whose reported version is below CheckDeviceUtil's version. A disconnect removes the
     * device, and resetShowList drops unbound ones.
     */
    public List<DeviceBean> needUpdateDevice = new ArrayList<>();
    /**
     * Macs that are connected and have been sent a password check. connectNext skips these macs, a
     * disconnect removes its mac, and getConnectCount reports the size.
     */
    private List<String> checkingList = new ArrayList<>();
    /**
     * Devices verified during the current pass, in the order they passed. readDeviceData walks
     * this list after the last mac has been tried.
     */
    public List<DeviceBean> connectingList = new ArrayList<>();//正在连接中的列表

    /**
     * A scan result is queued only if its RSSI is strictly greater than this: -80 passes, while
     * -85 and -90 do not.
     */
    public static final int SCAN_RSSI = -85;

    /**
     * 扫描的最大次数
     */
    public static final int MAX_SCANCOUNT = 2;

    /**
     * 多个写入 延迟发送时间
     */
    public static final long SLEEP_MILLIS = 20 * 10;

    /**
     * Loads the history and puts each entry on showList as bound but not connected, so known
     * devices can be listed before any connection. Then it starts the firmware version check.
     */
    private IJBle() {
        connectedList = getConnectedList();
        if (!connectedList.isEmpty()) {
            for (DeviceBean bean : connectedList) {
                bean.isConnected = false;
                bean.isBind = true;

                if (!showList.contains(bean)) {
                    showList.add(bean);
                }
            }
        }
        CheckDeviceUtil.getInstance().checkNewDeviceVersion();
    }

    /**
     * Returns the next number to append to a tag's show name. It defaults to 1 when the tag has
     * never been counted.
     */
    public static long getDeviceCount(String deviceTag) {
        return Hawk.get("device_type_" + deviceTag, 1L);
    }

    public static void setDeviceCount(String deviceTag, long count) {
        Hawk.put("device_type_" + deviceTag, count);
    }

    /**
     * 根据mac获取要显示的名字
     *
     * @param mac mac
     * @return name
     */
    public static String getDeviceShowName(String mac) {
        return Hawk.get("device_name_" + mac, "");
    }

    public static void clearDeviceName(String mac) {
        Hawk.put("device_name_" + mac, "");
    }

    public String getLastNotifyTime() {
        // When nothing is saved, this returns the formatted time for epoch millis 1000000.
        return Hawk.get("last_notice_check_in", TimeUtils.millis2String(1000000));
    }

    public void setLastNotifyTime() {
        Hawk.put("last_notice_check_in", TimeUtils.millis2String(System.currentTimeMillis()));
    }

    /**
     * Counts the show names that contain "A" and "B", starting from 1. For names A1, A2 and B1 the
     * stored counters become 3 and 2. Every call here passes an empty list, so both counters go
     * back to 1.
     */
    private void resetDeviceCount(List<DeviceBean> showList) {
        long deviceTypeA = 1;
        long deviceTypeB = 1;
        for (DeviceBean bean : showList) {
            if (bean.getShowName().contains("A")) {
                deviceTypeA++;
            }
            if (bean.getShowName().contains("B")) {
                deviceTypeB++;
            }
        }
        Hawk.put("device_type_A", deviceTypeA);
        Hawk.put("device_type_B", deviceTypeB);
    }

    public void setDeviceName(String mac, String name) {
        Hawk.put("device_name_" + mac, name);
    }

    /**
     * 设置mac对应的显示名字
     *
     * @param mac mac
     * @return name
     */
    public static String setDeviceShowName(String mac, String deviceTag) {
        // Keeps any name already stored for the mac. Otherwise it builds tag plus counter and
        // bumps the counter: with tag "A" and counter 3 it stores "A3" and sets the counter to 4.
        String name = Hawk.get("device_name_" + mac, "");
        if (TextUtils.isEmpty(name)) {
            long count = getDeviceCount(deviceTag);
            name = deviceTag + count;
            Hawk.put("device_name_" + mac, name);
            setDeviceCount(deviceTag, ++count);
        }
        return name;
    }

    public static String getDevicePassword(String mac) {
        // An empty result means no password is stored. A stored password is read as its first
        // eight characters and split into four hex byte arguments.
        return Hawk.get("device_password_" + mac, "");
    }

    public static void setDevicePassword(String mac, String password) {
        Hawk.put("device_password_" + mac, password);
    }

    public static void saveHistoryConnect(List<DeviceBean> data) {
        Hawk.put(HISTORY_DEVICE, data);
    }

    /**
     * 获取之前用过的设备列表
     *
     * @return list
     */
    public static List<DeviceBean> getConnectedList() {
        // Drops history entries that have an empty mac and saves the list again after each
        // removal. The i-- makes the loop look at the element that shifted into slot i.
        List<DeviceBean> list = Hawk.get(HISTORY_DEVICE, new ArrayList<DeviceBean>());
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.isEmpty(list.get(i).getMac())) {
                Log.w("lxh", "mac is empty");
                list.remove(i);
                i--;
                saveHistoryConnect(list);
            }
        }

        return list;
    }

    /**
     * The holder class is initialised on the first instance() call, and JVM class initialisation
     * creates the single IJBle exactly once.
     */
    private static class Holder {
        static IJBle INSTANCE = new IJBle();
    }

    public static IJBle instance() {
        return Holder.INSTANCE;
    }

    /**
     * 绑定设备
     *
     * @param bindList 设备列表
     */
    public void bindDevice(final List<DeviceBean> bindList, final int position, String pwd, final Observer<Boolean> subscriber) {
        // Binds the devices one after another by calling itself with position + 1 from the
        // subscriber. When the index passes the end it emits true and completes, so an empty list
        // completes at once.
        if (position >= bindList.size()) {
            subscriber.onNext(true);
            subscriber.onCompleted();
            return;
        }

        final DeviceBean deviceBean = bindList.get(position);

        BleDevice bleDevice = deviceBean.device;
        // Without a given password, the current millis string is used, and the first eight digits
        // become the four bytes of the B3 frame. For example "1234567890123" gives B3 12 34 56 78.
        // The same pass value is handed on to later positions, so every device in one call gets
        // the same password.
        final String pass = TextUtils.isEmpty(pwd) ? String.valueOf(System.currentTimeMillis()) : pwd;

        Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<String> emitter) throws Exception {
                // The write is given no callback. The password is stored locally as soon as this
                // write call returns.
                write(bleDevice, cmd("B3", pass.substring(0, 2), pass.substring(2, 4), pass.substring(4, 6), pass.substring(6, 8)), null);

                IJLogFile.INSTANCE.ble("绑定:" + deviceBean.device.getMac() + "->" + pass);
                setDevicePassword(deviceBean.device.getMac(), pass);
                emitter.onComplete();
            }
        }, BackpressureStrategy.MISSING).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new org.reactivestreams.Subscriber<String>() {
                    @Override
                    public void onSubscribe(Subscription s) {

                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable t) {
                        // An error only skips ahead to the next device. The device is not marked
                        // bound and is not added to the history.
                        bindDevice(bindList, position + 1, pass, subscriber);
                    }

                    @Override
                    public void onComplete() {
                        // On success the device is marked bound, added to the persisted history if
                        // it is new, refreshed in place on showList and taken off the unbound
                        // list.
                        deviceBean.isBind = true;

                        if (!connectedList.contains(deviceBean)) {
                            connectedList.add(deviceBean);
                            saveHistoryConnect(connectedList);
                        }
                        updateDeviceList(deviceBean, showList);

                        unBindDeviceList.remove(deviceBean);
                        bindDevice(bindList, position + 1, pass, subscriber);
                    }
                });
    }

    /**
     * 连接已有设备
     */
    public void connectDevice(DeviceBean connectDevice) {
        // The pending macs are replaced by this single mac. connect() returns at once if a pass is
        // already running.
        connectMacs.clear();
        if (!TextUtils.isEmpty(connectDevice.getMac())) {
            connectMacs.add(connectDevice.getMac());
            connect();
        }
    }

    /**
     * Gives a history device that still accepts the default password a new millis-based password,
     * sent in a B3 frame and stored locally.
     */
    private void bindExistDevice(DeviceBean bean) {
        BleDevice bleDevice = bean.device;
        final String pass = String.valueOf(System.currentTimeMillis());

        write(bleDevice, cmd("B3", pass.substring(0, 2), pass.substring(2, 4), pass.substring(4, 6), pass.substring(6, 8)), null);

        IJLogFile.INSTANCE.ble("重新绑已存在设备:" + bean.device.getMac() + "->" + pass);
        setDevicePassword(bean.device.getMac(), pass);
    }

    /**
     * 解绑设备
     *
     * @param unbindList 设备列表
     */
    public void unbindDevice(final List<DeviceBean> unbindList, final int position, final Observer<Boolean> subscriber) {
        // Unbinds the devices one after another like bindDevice. For each device it writes B5,
        // clears the stored password and name, removes the device from the history and waits
        // SLEEP_MILLIS before going to the next. An error also moves on.
        if (position >= unbindList.size()) {
            subscriber.onNext(true);
            subscriber.onCompleted();
            return;
        }
        final DeviceBean deviceBean = unbindList.get(position);
        BleDevice bleDevice = deviceBean.device;
        Flowable.create(
                new FlowableOnSubscribe<String>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<String> emitter) throws Exception {
                        // The device is marked unbound and added to unBindDeviceList only when
                        // this write reports success. The local cleanup below runs whatever the
                        // write's outcome.
                        write(bleDevice, cmd("B5"), new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                deviceBean.isBind = false;
                                if (!unBindDeviceList.contains(deviceBean)) {
                                    unBindDeviceList.add(deviceBean);
                                }
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }
                        });

                        IJLogFile.INSTANCE.ble("解绑:" + deviceBean.device.getMac());
                        setDevicePassword(deviceBean.device.getMac(), "");
                        clearDeviceName(deviceBean.mac);
                        connectedList.remove(deviceBean);
                        saveHistoryConnect(connectedList);

                        SystemClock.sleep(SLEEP_MILLIS);
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.MISSING).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new org.reactivestreams.Subscriber<String>() {
                    @Override
                    public void onSubscribe(Subscription s) {

                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable t) {
                        unbindDevice(unbindList, position + 1, subscriber);
                    }

                    @Override
                    public void onComplete() {
                        unbindDevice(unbindList, position + 1, subscriber);
                    }
                });
    }

    public int getConnectCount() {
        return checkingList.size();
    }

    /**
     * Runs the write on an io thread, so the 200 ms sleep in write() does not block the caller.
     * The subscription has no handlers.
     */
    public static void send(final BleDevice bleDevice, final BleWriteCallback callback, final String... cmd) {
        Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<String> emitter) throws Exception {
                write(bleDevice, cmd(cmd), callback);
            }
        }, BackpressureStrategy.MISSING).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    /**
     * Sleeps first so that consecutive writes on one thread are at least SLEEP_MILLIS apart. It
     * logs the frame as spaced hex and then writes to the fixed service and write characteristic.
     */
    public static void write(BleDevice bleDevice, byte[] cmd, BleWriteCallback callback) {
        SystemClock.sleep(SLEEP_MILLIS);
        IJLogFile.INSTANCE.ble("写入:" + bleDevice.getMac() + "->" + HEX.formatHex(HEX.hexString(cmd), ' '));
        BLE.write(bleDevice, SERVICE_UUID, WRITE_UUID, cmd, callback);
    }

    /**
     * 形成命令
     *
     * @param hexArray 命令参数
     * @return 16字节命令，最后一个字节为校验和
     */
    public static byte[] cmd(String... hexArray) {
        // HEX.cmd lays the hex arguments into a 16-byte frame. Every byte, including whatever is
        // at index 15, is summed in byte arithmetic, which wraps modulo 256, and the sum then
        // overwrites index 15. If A0 and 01 are the only non-zero bytes, byte 15 becomes A1. For
        // B3 12 34 the sum is 179 + 18 + 52 = 249 = F9.
        byte[] cmd = HEX.cmd(16, hexArray);
        byte checksum = 0;
        for (byte b : cmd) {
            checksum += b;
        }
        cmd[15] = checksum;
        return cmd;
    }

    /**
     * A single listener, told by updateScan when the device in update mode shows up again.
     */
    UpdateCallback updateCallback;

    public void setUpdateCallback(UpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    public void addBleCallback(BleCallback callback) {
        // Adding a callback twice has no effect. Removal also tolerates callbacks that were never
        // added.
        if (!bleCallbacks.contains(callback)) {
            bleCallbacks.add(callback);
        }
    }

    public void removeBleCallback(BleCallback callback) {
        if (bleCallbacks.contains(callback)) {
            bleCallbacks.remove(callback);
        }
    }

    public void notifyDeviceChange(DeviceBean bean) {
        // Each dispatch iterates over an array snapshot, so a callback may add or remove callbacks
        // during dispatch without a ConcurrentModificationException.
        for (Object o : bleCallbacks.toArray()) {
            if (o instanceof BleCallback) {
                ((BleCallback) o).onDeviceChange(bean);
            }
        }
    }

    /**
     * 通知设备被移除
     */
    private void notifyDeviceRemoved(DeviceBean bean) {
        for (Object o : bleCallbacks.toArray()) {
            if (o instanceof BleCallback) {
                ((BleCallback) o).onDeviceRemoved(bean);
            }
        }
    }

    /**
     * 连接设备返回
     */
    private void notifyDeviceConnect(boolean showError) {
        // Each callback receives both overloads with the live showList, the deprecated one first.
        for (Object o : bleCallbacks.toArray()) {
            if (o instanceof BleCallback) {
                ((BleCallback) o).onConnectDeviceResult(showList);
                ((BleCallback) o).onConnectDeviceResult(showList, showError);
            }
        }
    }

    private void notifyDeviceRemovedAll() {
        for (Object o : bleCallbacks.toArray()) {
            if (o instanceof BleCallback) {
                ((BleCallback) o).onDeviceRemovedAll();
            }
        }
    }

    /**
     * Starts the asynchronous A0 00 close writes, cancels a running scan and tears down the BLE
     * layer. It then resets the flags and the scan counter, saves every history entry as not
     * connected and clears the per-session lists. showList and connectedList keep their entries.
     */
    public void destroy() {
        disconnectAll(false);

        if (scanning) {
            BLE.cancelScan();
        }

        BLE.destroy();

        scanning = false;
        connecting = false;
        scanCount = 0;
        for (DeviceBean bean : connectedList) {
            bean.isConnected = false;
            connectedList.set(connectedList.indexOf(bean), bean);
        }

        saveHistoryConnect(connectedList);

        connectMacs.clear();
        checkingList.clear();
        byOtherBindDeviceList.clear();
        needUpdateDevice.clear();
    }

    /**
     * 扫描并连接
     */
    private BleScanCallback bleScanCallback = new BleScanCallback() {

        @Override
        public void onScanStarted(boolean success) {
            if (!success) {
                scanning = false;
            }
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            Log.w("lxh", "onScanFinished：" + scanCount);
            /*停止*/
            if (scanResultList == null) {
                notifyDeviceConnect(true);
                return;
            }

            // When onScanStarted reported failure, scanning is false and the results are ignored.
            if (!scanning) {
                return;
            }

            if (scanCount == 0) {
                connectMacs.clear();
            }

            // A device is queued only if its name starts with the expected prefix in any letter
            // case, its mac is not already queued, its RSSI is above SCAN_RSSI and
            // isCanConnectDevice accepts it.
            for (BleDevice device : scanResultList) {
                if (device.getName() != null && device.getName().toLowerCase().startsWith("ijoou")) {
                    if (!connectMacs.contains(device.getMac())) {
                        if (device.getRssi() > SCAN_RSSI) {
                            if (isCanConnectDevice(device)) {
                                connectMacs.add(device.getMac());
                            }
                        }
                    }
                }
            }

            // scanAndConnect counts each round before it starts. With MAX_SCANCOUNT 2, the first
            // finish sees 1 and scans again, and the second finish sees 2, resets the count and
            // connects to the macs gathered over both rounds.
            if (scanCount >= MAX_SCANCOUNT) {
                scanning = false;
                scanCount = 0;
                connect();
            } else {
                scanAndConnect();
            }
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
        }
    };
    int scanCount = 0;

    /**
     * Does nothing once the round limit is reached. The counter is reset only by the last round's
     * finish or by destroy.
     */
    public void scanAndConnect() {
        if (scanCount >= MAX_SCANCOUNT) {
            return;
        }
        scanCount++;
        scanning = true;
        BLE.scan(bleScanCallback);
    }

    /**
     * 遍历连接已经保存的设备地址
     */
    public void connectExistDevice() {
        // Queues every non-empty history mac that is not already queued, then starts a pass.
        for (DeviceBean device : connectedList) {
            String mac = device.getMac();
            if (!connectMacs.contains(mac)) {
                if (!TextUtils.isEmpty(mac)) {
                    connectMacs.add(mac);
                }
            }
        }
        connect();
    }

    /**
     * 开始连接设备；连接失败会从连接列表中清除，成功会加入列表中
     */
    private void connect() {
        // A call made while a pass is running returns without doing anything. Macs added meanwhile
        // are tried only if the running pass reaches their index.
        if (connecting) {
            return;
        }

        Log.w("lxh", "------开始连接共：" + connectMacs.size());
        IJLogFile.INSTANCE.ble("----------开始连接共：" + connectMacs.size());
        connecting = true;
        // connectingList is reset for each pass, so the read phase sees only the devices verified
        // in this pass.
        connectingList.clear();

        // With nothing to connect, the flag is released and listeners get the list with showError
        // true.
        if (connectMacs.isEmpty()) {
            connecting = false;
            notifyDeviceConnect(true);
            return;
        }

        connectNext(0);
    }

    /**
     * 连接列表中的设备，依次连接，结束后继续下一个设备
     *
     * @param i
     */
    private void connectNext(final int i) {
        // The chain advances only on a connect failure, a password-check reply, a failed write or a
        // drop before the password reply.
        // Until the last mac has been handled, connecting stays true and connect() returns early.
        if (i >= connectMacs.size()) {
            // A second call past the end, made after the pass has finished, returns here, so the
            // read phase and the report are not repeated.
            if (!connecting) {
                return;
            }
            connecting = false;
            Log.w("lxh", "设备连接结束共显示：" + showList.size());
            if (connectingList.size() > 0) {
                readDeviceData(connectingList, 0);
            } else {
                notifyDeviceConnect(true);
            }
            connectMacs.clear();
            return;
        }

        String mac = connectMacs.get(i);
        // A mac that is already connected and checked is skipped without a new connection.
        if (checkingList.contains(mac)) {
            connectNext(i + 1);
            return;
        }

        IJLogFile.INSTANCE.ble("开始连接设备:" + mac);
        Log.w("lxh", "开始连接设备:" + mac);
        BLE.connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.w("lxh", "设备连接失败：" + bleDevice.getMac());
                IJLogFile.INSTANCE.ble("设备连接失败：" + bleDevice.getMac() + "----" + bleDevice.getName());
                connectNext(i + 1);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                final DeviceBean deviceBean = new DeviceBean();
                deviceBean.device = bleDevice;

                // Without an advertised name, the stored show name is reused. Otherwise the name
                // with its prefix removed is the tag: a name ending in "-B" gives tag "B" and,
                // with its counter at 2, show name "B2" on first connect.
                if (bleDevice.getName() == null) {
                    deviceBean.showName = getDeviceShowName(bleDevice.getMac());
                } else {
                    String tag = bleDevice.getName().replace("ijoou-", "");
                    deviceBean.showName = setDeviceShowName(bleDevice.getMac(), tag);
                }

                deviceBean.mac = bleDevice.getDevice().getAddress();

                Log.w("lxh", "连接成功：" + bleDevice.getMac() + " " + deviceBean.showName);
                IJLogFile.INSTANCE.ble("连接成功:" + deviceBean.device.getMac() + " " + deviceBean.showName);

                // A second success callback for a mac that is already being checked returns here,
                // so a second check or notify subscription is not started.
                if (!checkingList.contains(bleDevice.getMac())) {
                    checkingList.add(bleDevice.getMac());
                } else {
                    return;
                }

                // The B4 reply comes back through the notify subscription below, and parseCheckPwd
                // uses pass index i to move on.
                checkDevicePassword(deviceBean, i);

                BLE.notify(deviceBean.device, SERVICE_UUID, NOTIFY_UUID, new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        parseCheckPwd(data, deviceBean, i);
                    }
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                IJLogFile.INSTANCE.ble("断开设备:" + bleDevice.getMac());
                Log.w("lxh", "断开设备:" + bleDevice.getMac());
                // This bean holds only the mac and serves as the lookup key for needUpdateDevice,
                // showList and connectingList.
                DeviceBean deviceBean = new DeviceBean();
                deviceBean.mac = bleDevice.getMac();
                checkingList.remove(bleDevice.getMac());

                // A drop from the device that sendUpdate put into update mode starts the search
                // for its update-mode advertisement. None of the list handling below runs for it.
                if (dfuDeviceMac.equals(bleDevice.getMac())) {
                    updateScan();
                    return;
                } else {
                    if (needUpdateDevice.contains(deviceBean)) {
                        needUpdateDevice.remove(deviceBean);
                    }
                }

                int position = showList.indexOf(deviceBean);
                // A device of this pass that drops before answering the password check is neither
                // in connectingList nor read, and the pass moves on without it.
                boolean unanswered = !isActiveDisConnected && connecting && !connectingList.contains(deviceBean)
                        && (-1 == position || !showList.get(position).isConnected);
                if (-1 < position) {
                    // The shown entry, which keeps the device's data, is stored in connectedList
                    // before the history is saved.
                    updateDeviceList(showList.get(position), connectedList);
                    saveHistoryConnect(connectedList);

                    // The shown entry is marked disconnected and listeners are told. An entry that
                    // is not bound is then removed from the history and from showList through
                    // deleteHistory.
                    showList.get(position).isConnected = false;
                    notifyDeviceChange(showList.get(position));

                    if (!showList.get(position).isBind) {
                        deleteHistory(showList.get(position), false);
                    }
                }

                // Removing the device from connectingList keeps it out of the read phase, which
                // locates the next device by its place in that list.
                connectingList.remove(deviceBean);
                if (unanswered) {
                    connectNext(i + 1);
                }
            }
        });
    }

    /**
     * Only 16-byte frames are handled, and the first byte selects the reply type. Every accepted
     * frame marks the device connected. After the fields are set, the bean replaces its equal on
     * showList and listeners get onDeviceChange.
     */
    private void parseData(byte[] data, DeviceBean deviceBean, BleDevice bleDevice) {
        if (data == null || data.length != 16) {
            return;
        }
        IJLogFile.INSTANCE.ble("接收:" + deviceBean.device.getMac() + "->" + HEX.formatHex(HEX.hexString(data), ' '));

        int id = data[0] & 0xFF;
        deviceBean.isConnected = true;
        if (id == 0xaa) {//握手后的包
            // AA frame layout: byte 1 toggle, bytes 2 to 4 the three time fields, byte 5
            // electricity, byte 11 raw temperature. A temperature byte of 0 leaves the old
            // temperature in place.
            deviceBean.toggle = data[1] & 0xFF;
            deviceBean.time = String.valueOf(data[2] & 0xFF);
            deviceBean.timeEd = String.valueOf(data[3] & 0xFF);
            deviceBean.timeRe = String.valueOf(data[4] & 0xFF);
            deviceBean.electricity = String.valueOf(data[5] & 0xFF);
            int currentTemperature = data[11] & 0xFF;
            if (currentTemperature != 0) {
                deviceBean.temperature = String.valueOf(Temp.INSTANCE.getUIShowTemp(currentTemperature, deviceBean.version));
            }
        } else if (id == 0xa3 || id == 0xa2) {//正在开始的命令
            deviceBean.toggle = 1;

            int temperature = data[1] & 0xFF;
            deviceBean.temperature = String.valueOf(Temp.INSTANCE.getUIShowTemp(temperature, deviceBean.version));
        } else if (id == 0x06) {//设置名字的回调
            // The tag is the first hex digit of byte 4, so 0xA1 gives "A1" and then "A".
            // setDeviceShowName keeps a name that is already stored.
            String tag = HEX.hexString(new byte[]{data[4]}).substring(0, 1);
            deviceBean.showName = setDeviceShowName(bleDevice.getMac(), tag);
        } else if (id == 0xa5) {//时间和稍后多久后执行的回调命令
            deviceBean.time = String.valueOf(data[1] & 0xFF);
            deviceBean.timeRe = String.valueOf(data[2] & 0xFF);

        } else if (id == 0xa4) {
            deviceBean.toggle = 1;
            deviceBean.time = String.valueOf(data[1] & 0xFF);
            deviceBean.timeRe = String.valueOf(data[1] & 0xFF);
        } else if (id == 0x13) {
            deviceBean.electricity = String.valueOf(data[1] & 0xFF);

        } else if (id == 0x27) {
            // Bytes 5 to 7 are each written as two hex digits, joined and parsed as a decimal
            // number: 01 02 03 gives "010203", which is 10203. A byte with a letter digit such as
            // 0x1A makes Long.valueOf throw.
            String one = HEX.hexString(new byte[]{data[5]});
            String two = HEX.hexString(new byte[]{data[6]});
            String three = HEX.hexString(new byte[]{data[7]});
            deviceBean.version = Long.valueOf(one + two + three);
            Log.w("lxh", "版本:" + deviceBean.device.getMac() + "->" + one + two + three + ":" + deviceBean.version);
            IJLogFile.INSTANCE.ble("版本:" + deviceBean.device.getMac() + "->" + one + two + three + ":" + deviceBean.version);

            /*
             * 版本号小于最新版本，显示更新按钮
             */
            if (deviceBean.version < CheckDeviceUtil.getInstance().getVersion()) {
                if (!needUpdateDevice.contains(deviceBean)) {
                    needUpdateDevice.add(deviceBean);
                }
            }

        } else if (id == 0xa1) {//逆转的回调
            deviceBean.toggle = data[1] & 0xFF;
        }
        updateDeviceList(deviceBean, showList);
        notifyDeviceChange(deviceBean);
    }

    /**
     * The two writes run on the caller's thread, each after a 200 ms sleep, so the call blocks for
     * at least 400 ms.
     */
    public static void readTimeDndTemperature(BleDevice bleDevice) {
        write(bleDevice, cmd("A5"), null);
        write(bleDevice, cmd("A3"), null);
    }

    /**
     * Sends B4 with the stored password, or with the bytes 88 88 88 88 when none is stored. A
     * failed write ends this device's turn by dropping the connection and moving the pass on. When
     * the mac has no stored show name, the device is also asked for its name with 06.
     */
    private void checkDevicePassword(final DeviceBean deviceBean, final int i) {
        //校验密码
        final String pwd = getDevicePassword(deviceBean.device.getMac());
        final byte[] cmd;
        if (TextUtils.isEmpty(pwd)) {
            cmd = cmd("B4", "88", "88", "88", "88");
            Log.w("lxh", "校验默认密码");
        } else {
            cmd = cmd("B4", pwd.substring(0, 2), pwd.substring(2, 4), pwd.substring(4, 6), pwd.substring(6, 8));
            Log.w("lxh", "校验本地密码");
        }

        Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<String> emitter) throws Exception {
                write(deviceBean.device, cmd, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.w("lxh", "校验密码写入失败");
                        IJLogFile.INSTANCE.ble("校验密码写入失败");
                        checkingList.remove(deviceBean.device.getMac());
                        BLE.stopNotify(deviceBean.device, SERVICE_UUID, NOTIFY_UUID);
                        BLE.disconnect(deviceBean.device);
                        SystemClock.sleep(SLEEP_MILLIS);
                        connectNext(i + 1);
                    }
                });
                SystemClock.sleep(SLEEP_MILLIS);
                if (TextUtils.isEmpty(getDeviceShowName(deviceBean.device.getMac()))) {
                    //读取盒子名字
                    write(deviceBean.device, cmd("06"), null);
                }
                emitter.onComplete();
            }
        }, BackpressureStrategy.MISSING).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe();

    }

    private void parseCheckPwd(byte[] data, DeviceBean deviceBean, int i) {
        // Whether a local password is stored when the reply arrives decides which check the reply
        // answers. parseCheckLocalPwd clears the password before retrying, so the retry's reply is
        // handled as a default-password reply.
        boolean localEmpty = TextUtils.isEmpty(getDevicePassword(deviceBean.device.getMac()));

        if (data == null || data.length != 16) {
            return;
        }

        int id = data[0] & 0xFF;
        if (id == 0xb4) {
            if (localEmpty) {
                parseCheckDefaultPwd(deviceBean, i, data);
            } else {
                parseCheckLocalPwd(deviceBean, i, data);
            }
        } else if (id == 0xaa) {
            deviceBean.toggle = data[1] & 0xFF;
            deviceBean.time = String.valueOf(data[2] & 0xFF);
            deviceBean.timeEd = String.valueOf(data[3] & 0xFF);
            deviceBean.timeRe = String.valueOf(data[4] & 0xFF);
            deviceBean.electricity = String.valueOf(data[5] & 0xFF);
            int currentTemperature = data[11] & 0xFF;
            if (currentTemperature != 0) {
                deviceBean.temperature = String.valueOf(Temp.INSTANCE.getUIShowTemp(currentTemperature, deviceBean.version));
            }
        }
    }

    /**
     * 解析默认密码校验返回数据
     *
     * @param deviceBean
     * @param i
     * @param data
     */
    private void parseCheckDefaultPwd(DeviceBean deviceBean, int i, byte[] data) {
        // A reply byte 1 of 0 means the default password was refused. The device is dropped, and
        // if it is in the history it is recorded in byOtherBindDeviceList. Both branches advance
        // the pass.
        if (data[1] == 0x00) {
            Log.w("lxh", "默认密码校验失败断开设备:" + deviceBean.device.getMac());
            IJLogFile.INSTANCE.ble(deviceBean.device.getMac() + ":默认密码校验失败断开设备");
            BLE.stopNotify(deviceBean.device, SERVICE_UUID, NOTIFY_UUID);
            BLE.disconnect(deviceBean.device);

            if (connectedList.contains(deviceBean)) {
                byOtherBindDeviceList.add(deviceBean);
            }

        } else {
            IJLogFile.INSTANCE.ble(deviceBean.device.getMac() + ":默认密码校验成功");
            Log.w("lxh", "默认密码校验成功:" + deviceBean.device.getMac());
            // A history device that accepts the default password gets a fresh password through
            // bindExistDevice. A device outside the history goes to unBindDeviceList until it is
            // bound. Either way it is shown and queued for the read phase.
            if (connectedList.contains(deviceBean)) {
                deviceBean.isBind = true;
                updateDeviceList(deviceBean, connectedList);
                bindExistDevice(deviceBean);
                updateDeviceList(deviceBean, showList);
            } else {
                unBindDeviceList.add(deviceBean);
            }

            if (!showList.contains(deviceBean)) {
                showList.add(deviceBean);
            }

            if (!connectingList.contains(deviceBean)) {
                connectingList.add(deviceBean);
            }

        }
        connectNext(i + 1);
    }

    /**
     * 解析本地密码校验数据
     *
     * @param deviceBean
     * @param i
     */
    private void parseCheckLocalPwd(DeviceBean deviceBean, int i, byte[] data) {
        // When the stored password is refused, it is cleared and the check is resent with the
        // default. The pass is not advanced, because the next B4 reply goes to
        // parseCheckDefaultPwd, which advances it.
        if (data[1] == 0x00) {
            Log.w("lxh", "本地密码校验失败:" + deviceBean.device.getMac());
            IJLogFile.INSTANCE.ble(deviceBean.device.getMac() + ":本地密码校验失败");
            setDevicePassword(deviceBean.device.getMac(), "");
            deviceBean.isBind = false;
            checkDevicePassword(deviceBean, i);
        } else {
            Log.w("lxh", "本地密码校验成功:" + deviceBean.device.getMac());
            IJLogFile.INSTANCE.ble(deviceBean.device.getMac() + ":本地密码校验成功");
            deviceBean.isBind = true;

            if (!showList.contains(deviceBean)) {
                showList.add(deviceBean);
            } else {
                updateDeviceList(deviceBean, showList);
            }

            if (!connectedList.contains(deviceBean)) {
                connectedList.add(deviceBean);
            } else {
                //更新，将要显示的设备显示在前面
                updateDeviceList(deviceBean, connectedList);
            }

            if (!connectingList.contains(deviceBean)) {
                connectingList.add(deviceBean);
            }
            connectNext(i + 1);
        }
    }

    /**
     * 读取设备数据，接受notify回调数据
     *
     * @param connectList
     * @param i
     */
    private void readDeviceData(final List<DeviceBean> connectList, final int i) {
        // Past the end, listeners get the list with showError true, and the history is saved with
        // the connected states read during this phase.
        if (i >= connectList.size()) {
            notifyDeviceConnect(true);
            //保存所有连接成功的设备
            saveHistoryConnect(connectedList);
            return;
        }

        final DeviceBean deviceBean = connectList.get(i);

        //监听notify数据
        BLE.notify(deviceBean.device, SERVICE_UUID, NOTIFY_UUID, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                readDeviceData(connectList, i + 1);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                parseData(data, deviceBean, deviceBean.device);
            }
        });

        initReadSend(deviceBean, new Runnable() {
            @Override
            public void run() {
                // A device that dropped meanwhile has left connectList, so the next one is found
                // from this device's place now.
                readDeviceData(connectList, connectList.indexOf(deviceBean) + 1);
            }
        });
    }

    /**
     * 初始化设备数据
     *
     * @param deviceBean
     */
    private void initSend(final DeviceBean deviceBean, final int position) {
        // Asks for the version with 27 and, when no show name is stored, for the name with 06. A
        // failed version write drops the device and advances the connection pass from position.
        Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(FlowableEmitter<String> emitter) throws Exception {
                IJLogFile.INSTANCE.ble(deviceBean.device.getMac() + ":读取版本");
                Log.w("lxh", deviceBean.device.getMac() + ":读取版本");
                write(deviceBean.device, cmd("27"), new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        BLE.stopNotify(deviceBean.device, SERVICE_UUID, NOTIFY_UUID);
                        BLE.disconnect(deviceBean.device);
                        SystemClock.sleep(SLEEP_MILLIS);
                        connectNext(position + 1);
                    }
                });

                if (TextUtils.isEmpty(getDeviceShowName(deviceBean.device.getMac()))) {
                    write(deviceBean.device, cmd("06"), null);
                }

                SystemClock.sleep(SLEEP_MILLIS);

                emitter.onComplete();
            }
        }, BackpressureStrategy.MISSING).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    /**
     * 初始化读取数据
     *
     * @param deviceBean
     */
    private void initReadSend(final DeviceBean deviceBean, final Runnable runnable) {
        // Writes A0 01, A5, 13, A3 and 27 on an io thread, each after a 200 ms sleep. The toggle
        // is set to 1 locally right after A0 01. The runnable runs once, on the main thread, when
        // the A3 write's callback fires with either success or failure.
        Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(FlowableEmitter<String> emitter) throws Exception {
                write(deviceBean.device, cmd("A0", "01"), null);

                deviceBean.toggle = 1;

                write(deviceBean.device, cmd("A5"), null);

                write(deviceBean.device, cmd("13"), null);

                // Completion is tied to the A3 write alone. If that write fails, the error lets
                // readDeviceData move on to the next device as well.
                write(deviceBean.device, cmd("A3"), new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        emitter.onComplete();
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        emitter.onError(exception);
                    }
                });

                // The version request is sent after completion has been tied to A3, so the read
                // phase may already have moved on when the 27 reply arrives. parseData still
                // handles that reply.
                write(deviceBean.device, cmd("27"), null);
            }
        }, BackpressureStrategy.MISSING).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSubscriber<String>() {
                    @Override
                    public void onError(Throwable t) {
                        runnable.run();
                    }

                    @Override
                    public void onComplete() {
                        runnable.run();
                    }

                    @Override
                    public void onNext(String s) {
                    }
                });
    }

    /**
     * Returns the live list, not a copy. Changes made by callers show up in this manager's state.
     */
    public List<DeviceBean> getShowList() {
        return showList;
    }

    public void resetShowList() {
        // Removes unbound devices from the display. With none, listeners are told directly.
        // Otherwise each unbound device loses its name and is disconnected with reporting on, so
        // each disconnect sends its own report.
        showList.removeAll(unBindDeviceList);
        if (unBindDeviceList.isEmpty()) {
            notifyDeviceConnect(false);
        } else {
            for (DeviceBean deviceBean : unBindDeviceList) {
                clearDeviceName(deviceBean.getMac());
                //重复发0xa0
                disconnect(deviceBean, true);
            }
        }
        Log.w("lxh", "unBindDeviceList:" + unBindDeviceList.size());

        if (showList.isEmpty()) {
            resetDeviceCount(showList);
        }

        needUpdateDevice.removeAll(unBindDeviceList);
        unBindDeviceList.clear();
    }

    /**
     * Marks the bean disconnected and actively disconnected, refreshes it in both lists and saves
     * the history at once. It then sends A0 00 through closeDevices and only afterwards stops
     * notify and disconnects on the main thread.
     */
    public void disconnect(final DeviceBean model, final boolean scanAndConnect) {
        List<DeviceBean> list = new ArrayList<>();
        list.add(model);
        model.isConnected = false;
        model.initiativeDisconnect = true;
        updateDeviceList(model, showList);
        updateDeviceList(model, connectedList);
        saveHistoryConnect(connectedList);
        checkingList.remove(model.device.getMac());
        closeDevices(list, new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(SLEEP_MILLIS);
                BLE.stopNotify(model.device, SERVICE_UUID, NOTIFY_UUID);
                BLE.disconnect(model.device);
                if (scanAndConnect) {
                    notifyDeviceConnect(false);
                }
            }
        });
    }

    /**
     * 断开所有连接，延时消除所有连接
     */
    public void disconnectAll(final boolean scanAndConnect) {
        // Copies showList so the close loop and the later marking use a fixed set. checkingList is
        // cleared right away, before any close write runs.
        final List<DeviceBean> list = new ArrayList<>(showList);
        checkingList.clear();
        closeDevices(list, new Runnable() {
            @Override
            public void run() {
                for (DeviceBean model : list) {
                    model.isConnected = false;
                    model.initiativeDisconnect = true;

                    updateDeviceList(model, connectedList);
                    updateDeviceList(model, showList);

                    BLE.stopNotify(model.device, SERVICE_UUID, NOTIFY_UUID);
                    BLE.disconnect(model.device);
                }

                if (scanAndConnect) {
                    notifyDeviceConnect(false);
                }

                saveHistoryConnect(connectedList);
            }
        });
    }

    /**
     * For each device in turn it waits 200 ms, writes A0 00 and waits 200 ms more on an io thread,
     * so three devices take about 1.2 s. The runnable then runs on the main thread. If an error
     * occurs the runnable is not run.
     */
    private void closeDevices(@NonNull List<DeviceBean> devices, final Runnable runnable) {
        Flowable.fromIterable(devices).map(new Function<DeviceBean, Boolean>() {
            @Override
            public Boolean apply(DeviceBean model) throws Exception {
                Thread.sleep(SLEEP_MILLIS);
                BLE.write(model.device, SERVICE_UUID, WRITE_UUID, cmd("A0", "00"), null);
                Thread.sleep(SLEEP_MILLIS);
                return true;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                });
    }

    /**
     * 点击删除或者长按删除设备
     *
     * @param model  设备数据
     * @param delAll 是否是长按全部删除
     */
    public void deleteHistory(DeviceBean model, boolean delAll) {
        // Deleting all clears the history, the passwords and names of every shown device, and
        // showList. It then resets the tag counters and tells listeners that everything was
        // removed.
        if (delAll) {
            connectedList.clear();
            saveHistoryConnect(connectedList);

            for (DeviceBean bean : showList) {
                setDevicePassword(bean.getMac(), "");
                clearDeviceName(bean.getMac());
            }

            showList.clear();

            //所有设备全部删除后清空设备次数表
            resetDeviceCount(showList);

            notifyDeviceRemovedAll();
        } else {
            // Removal from the history is saved at once. onDeviceRemoved fires only when the
            // device was shown, and its password and name are cleared in either case.
            connectedList.remove(model);//历史
            saveHistoryConnect(connectedList);

            int index = showList.indexOf(model);
            if (index > -1) {
                notifyDeviceRemoved(model);
            }

            setDevicePassword(model.getMac(), "");
            clearDeviceName(model.getMac());
            showList.remove(model);
            //历史列表为空时，同时要清空计数
            if (getConnectedList().isEmpty()) {
                resetDeviceCount(getConnectedList());
            }
        }
    }

    /**
     * Puts the given instance at the index of its equal entry, so [X, Y, Z] with a new Y' equal to
     * Y becomes [X, Y', Z]. A model that is not in the list is ignored.
     */
    private void updateDeviceList(DeviceBean model, List<DeviceBean> list) {
        if (list.contains(model)) {
            //用新数据替换原位置的设备
            int index = list.indexOf(model);
            list.remove(model);
            list.add(index, model);
        }
    }

    /**
     * 识别 ble 设备是否符合连接条件
     *
     * @param device ble 设备
     * @return 符合条件返回 true
     */
    private boolean isCanConnectDevice(BleDevice device) {
        // A device with no scan record is accepted. Otherwise the manufacturer data stored under
        // id 0x200 is read. Bytes 2 to 5 form a colon-separated mac, and byte 15's hex text is
        // parsed as a decimal number.
        if (device.getScanRecord() == null || device.getScanRecord().length == 0) {
            return true;
        }
        byte[] customData = ScanRecordUtil.parseFromBytes(device.getScanRecord()).getManufacturerSpecificData(0x200);

        if (customData != null && customData.length >= 16) {
            String macStr = HEX.formatHex(HEX.hexString(HEX.subBytes(customData, 2, 6)), ':');

            HEX.hexString(new byte[]{customData[8]});
            HEX.hexString(new byte[]{customData[9]});
            HEX.hexString(new byte[]{customData[10]});

            /*电量*/
            int electricity = Integer.valueOf(HEX.hexString(new byte[]{customData[15]}));
            // Only when byte 15 reads 2 is the device limited to macs already in the history. Any
            // other value accepts it, and a byte with a hex letter makes Integer.valueOf throw.
            boolean isCharge = electricity == 2;

            if (!isCharge) {
                return true;
            }

            if (!connectedList.isEmpty()) {
                for (DeviceBean bean : connectedList) {
                    if (bean.getMac().equals(macStr)) {
                        if (isCharge) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Every method is an empty default, so a listener overrides only the events it needs.
     */
    public static abstract class BleCallback {
        public void onDeviceChange(@NonNull DeviceBean model) {
        }

        public void onDeviceRemovedAll() {
        }

        /**
         * 设备被删除
         *
         * @param model
         */
        public void onDeviceRemoved(DeviceBean model) {

        }

        /**
         * 设备连接返回
         *
         * @param showBeans
         */
        @Deprecated
        public void onConnectDeviceResult(@NonNull List<DeviceBean> showBeans) {
        }

        public void onConnectDeviceResult(@NonNull List<DeviceBean> showBeans, boolean showError) {
        }
    }

    /**
     * Empty when no device is in update mode. sendUpdate sets it, and updateScan clears it.
     */
    private String dfuDeviceMac = "";

    /**
     * Remembers the mac and sends 47. When that mac later disconnects, onDisConnected starts
     * updateScan.
     */
    public void sendUpdate(DeviceBean deviceBean) {
        dfuDeviceMac = deviceBean.mac;
        write(deviceBean.device, cmd("47"), null);
    }

    public void updateScan() {
        // The mac is read as one hex number, so AA:BB:CC:DD:EE:01 becomes 0xAABBCCDDEE01. A
        // scanned device whose name contains "dfu" in any case matches if its mac is exactly one
        // higher, such as AA:BB:CC:DD:EE:02. A match cancels the scan and is handed to
        // updateCallback.
        final long mac = Long.parseLong(dfuDeviceMac.replace(":", ""), 16);
        dfuDeviceMac = "";
        BLE.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                String name = bleDevice.getName();
                if (name == null || !name.toLowerCase().contains("dfu")) {
                    return;
                }
                Log.d("lxh", "-----onScan dfu:" + bleDevice.getMac());

                long macScan = Long.parseLong(bleDevice.getMac().replace(":", ""), 16);

                if (macScan - 1 == mac) {
                    BLE.cancelScan();
                    if (updateCallback != null) {
                        updateCallback.onScanFinish(bleDevice);
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

            }
        });
    }

    /**
     * Only the first matching update-mode device is reported, because a match cancels the scan.
     */
    public static abstract class UpdateCallback {
        public void onScanFinish(BleDevice bleDevice) {
        }
    }
}
