// Replacement for com.angcyo.ble.BLE (not served), written from its callers; its radio side is the simulated device com.angcyo.ble.sim.SimDevice.
package com.angcyo.ble;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.angcyo.ble.sim.SimDevice;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.List;

/**
 * Static BLE facade. Every callback comes on the main looper after a short delay. Settings (System
 * properties): {@code ble.enabled} (Bluetooth on, default true), {@code ble.scanMillis} (one scan
 * pass, default 10000), {@code ble.devices} (see SimDevice).
 */
public class BLE {
    public static final int REQUEST_ENABLE_BT = 0x8088;
    static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000fff6-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY = "0000fff7-0000-1000-8000-00805f9b34fb";
    static final long CONNECT_MS = 300;
    static final long CONNECT_TIMEOUT_MS = 10_000;
    static final long WRITE_MS = 20;

    /** Bumped by destroy() and init(): pending connects and scans of an older generation are dropped. */
    private static int generation;
    private static int scanId;

    public static void init(Application app, boolean debug) {
        generation++;
        scanId++;
        SimDevice.reset();
    }

    public static boolean isBlueEnable() {
        // Reads the ble.enabled system property instead of the Bluetooth adapter state, so
        // accepting the system prompt opened by enableBluetooth never changes what this returns.
        return !"false".equalsIgnoreCase(System.getProperty("ble.enabled", "true"));
    }

    public static void enableBluetooth(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public static void scan(final BleScanCallback cb) {
        final int id = ++scanId;
        if (!isBlueEnable()) {
            post(0, new Runnable() {
                @Override
                public void run() {
                    cb.onScanStarted(false);
                    cb.onScanFinished(null);
                }
            });
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        post(0, new Runnable() {
            @Override
            public void run() {
                if (id == scanId) {
                    cb.onScanStarted(true);
                }
            }
        });
        List<SimDevice> devices = SimDevice.all();
        for (int i = 0; i < devices.size(); i++) {
            final SimDevice d = devices.get(i);
            post(200L * (i + 1), new Runnable() {
                @Override
                public void run() {
                    if (id == scanId && d.inRange && !d.isConnected()) {
                        BleDevice seen = d.advertised();
                        found.add(seen);
                        cb.onScanning(seen);
                    }
                }
            });
        }
        post(Long.getLong("ble.scanMillis", 10_000L), new Runnable() {
            @Override
            public void run() {
                if (id == scanId) {
                    cb.onScanFinished(found);
                }
            }
        });
    }

    public static void cancelScan() {
        scanId++;
    }

    public static void connect(final String mac, final BleGattCallback cb) {
        final int gen = generation;
        final SimDevice d = SimDevice.get(mac);
        final BleDevice dev = d != null ? d.advertised() : new BleDevice(mac, null, 0, null);
        post(0, new Runnable() {
            @Override
            public void run() {
                cb.onStartConnect();
            }
        });
        post(CONNECT_MS, new Runnable() {
            @Override
            public void run() {
                if (gen != generation) {
                    return;
                }
                // Without Bluetooth, or with an unknown, out-of-range or DFU-mode device, no radio
                // attempt is made; the failure is reported only after the remaining timeout runs
                // out, CONNECT_TIMEOUT_MS after the call.
                if (isBlueEnable() && d != null && d.inRange && !d.dfuMode) {
                    d.linkUp(dev, cb);
                    cb.onConnectSuccess(dev, null, 0);
                } else {
                    post(CONNECT_TIMEOUT_MS - CONNECT_MS, new Runnable() {
                        @Override
                        public void run() {
                            if (gen == generation) {
                                cb.onConnectFail(dev, new BleException("connect timeout: " + mac));
                            }
                        }
                    });
                }
            }
        });
    }

    public static void notify(final BleDevice dev, final String serviceUuid, final String notifyUuid, final BleNotifyCallback cb) {
        onMain(new Runnable() {
            @Override
            public void run() {
                SimDevice d = find(dev);
                final boolean ok = d != null && d.isConnected() && SERVICE.equalsIgnoreCase(serviceUuid) && NOTIFY.equalsIgnoreCase(notifyUuid);
                if (ok) {
                    d.setNotify(cb);
                }
                post(0, new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            cb.onNotifySuccess();
                        } else {
                            cb.onNotifyFailure(new BleException("notify failed"));
                        }
                    }
                });
            }
        });
    }

    public static void stopNotify(final BleDevice dev, String serviceUuid, String notifyUuid) {
        onMain(new Runnable() {
            @Override
            public void run() {
                SimDevice d = find(dev);
                if (d != null) {
                    d.stopNotify();
                }
            }
        });
    }

    /** The device takes the frame a moment later; then onWriteSuccess, or onWriteFailure when not linked. */
    public static void write(final BleDevice dev, final String serviceUuid, final String writeUuid, byte[] data, final BleWriteCallback cb) {
        final byte[] frame = data.clone();
        post(WRITE_MS, new Runnable() {
            @Override
            public void run() {
                SimDevice d = find(dev);
                boolean ok = d != null && SERVICE.equalsIgnoreCase(serviceUuid) && WRITE.equalsIgnoreCase(writeUuid) && d.take(frame);
                if (cb == null) {
                    return;
                }
                if (ok) {
                    // Reports one packet of one whatever the frame length, and only after the
                    // simulated device has taken the frame.
                    cb.onWriteSuccess(1, 1, frame);
                } else {
                    cb.onWriteFailure(new BleException("write failed"));
                }
            }
        });
    }

    public static void disconnect(final BleDevice dev) {
        onMain(new Runnable() {
            @Override
            public void run() {
                SimDevice d = find(dev);
                if (d != null) {
                    d.linkDown(true);
                }
            }
        });
    }

    /** Stops the scan and drops pending connects; open links stay until disconnect() (the app sends A0 00 first). */
    public static void destroy() {
        generation++;
        scanId++;
    }

    private static SimDevice find(BleDevice dev) {
        return dev == null || dev.getMac() == null ? null : SimDevice.get(dev.getMac());
    }

    private static void post(long delay, Runnable r) {
        SimDevice.main().postDelayed(r, delay);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(0, r);
        }
    }
}
