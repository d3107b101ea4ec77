// Stand-in for the Bluetooth radio: a simulated moxibustion device answering the app's frames.
package com.angcyo.ble.sim;

import android.os.Handler;
import android.os.Looper;

import com.angcyo.ble.HEX;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One simulated device. Which devices are nearby comes from the System property {@code ble.devices}
 * ("name:MAC" entries, comma-separated; default one device). All state lives on the main looper;
 * tests reach it through {@link #all()} / {@link #get(String)} and change the public fields or call
 * the hooks (setBattery, bindByOtherPhone, dropLink, pressButton, tickMinute).
 */
public class SimDevice {
    public static final String PROP_DEVICES = "ble.devices";
    public static final String DEFAULT_DEVICES = "ijoou-A:C8:FD:19:3A:00:10";
    static final byte[] DEFAULT_PASSWORD = {(byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88};
    /** Delay of a reply after the frame that asked for it. */
    static final long REPLY_MS = 30;
    static final long MINUTE_MS = 60_000;

    private static final List<SimDevice> REGISTRY = new ArrayList<>();
    private static boolean loaded;
    private static Handler main;

    public final String name;
    public final String mac;
    public byte[] password = DEFAULT_PASSWORD.clone();
    public boolean on;
    /** Set working time and minutes left, in minutes. */
    public int time = 30;
    public int minutesLeft;
    /** Set temperature, raw device scale (55 shows as 45 °C on new firmware). */
    public int rawTemp = 55;
    public int battery = 80;
    /** Firmware version as three BCD bytes, 19 01 02 = 190102. */
    public byte[] version = {0x19, 0x01, 0x02};
    public boolean charging;
    public int rssi = -50;
    /** False: not seen by scans and connects fail. */
    public boolean inRange = true;
    /** True: takes frames but never answers. */
    public boolean silent;
    /** A frame with this id is lost as the radio link drops (-1: none). */
    public int dropOn = -1;
    /** After 0x47: advertises as "DfuTarg" at MAC+1 until the DFU stand-in calls finishDfu. */
    public boolean dfuMode;
    /** Every frame taken, as hex text, oldest first. */
    public final List<String> received = new ArrayList<>();

    private Link link;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tickMinute();
        }
    };

    private static final class Link {
        final BleGattCallback gatt;
        final BleDevice device;
        BleNotifyCallback notify;
        boolean verified;

        Link(BleGattCallback gatt, BleDevice device) {
            this.gatt = gatt;
            this.device = device;
        }
    }

    public SimDevice(String name, String mac) {
        this.name = name;
        this.mac = mac.toUpperCase();
    }

    /** The main-looper handler every callback goes through. */
    public static synchronized Handler main() {
        if (main == null || main.getLooper() != Looper.getMainLooper()) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    public static synchronized List<SimDevice> all() {
        if (!loaded) {
            loaded = true;
            for (String entry : System.getProperty(PROP_DEVICES, DEFAULT_DEVICES).split(",")) {
                entry = entry.trim();
                if (entry.length() < 17) {
                    continue;
                }
                String n = entry.substring(0, entry.length() - 17).replaceAll("[:@=]$", "");
                REGISTRY.add(new SimDevice(n.isEmpty() ? "ijoou-A" : n, entry.substring(entry.length() - 17)));
            }
        }
        return new ArrayList<>(REGISTRY);
    }

    /** Forgets every device (links, timers, state); the next access re-reads {@code ble.devices}. */
    public static synchronized void reset() {
        for (SimDevice d : REGISTRY) {
            main().removeCallbacks(d.tick);
            d.link = null;
        }
        REGISTRY.clear();
        loaded = false;
    }

    public static SimDevice get(String mac) {
        for (SimDevice d : all()) {
            if (d.mac.equalsIgnoreCase(mac)) {
                return d;
            }
        }
        return null;
    }

    public static SimDevice byDfuAddress(String address) {
        for (SimDevice d : all()) {
            if (d.dfuMode && d.dfuMac().equalsIgnoreCase(address)) {
                return d;
            }
        }
        return null;
    }

    public boolean isConnected() {
        return link != null;
    }

    public boolean isBound() {
        return !Arrays.equals(password, DEFAULT_PASSWORD);
    }

    /** The firmware version as the app reads it from the 0x27 reply, e.g. 190102. */
    public long versionNumber() {
        return Long.parseLong(HEX.hexString(version));
    }

    public String dfuMac() {
        String hex = String.format("%012X", Long.parseLong(mac.replace(":", ""), 16) + 1);
        return HEX.formatHex(hex, ':');
    }

    /** What a scan sees now. */
    public BleDevice advertised() {
        if (dfuMode) {
            return new BleDevice(dfuMac(), "DfuTarg", rssi, null);
        }
        return new BleDevice(mac, name, rssi, scanRecord());
    }

    /** Flags, complete local name and manufacturer data of company 0x0200 (payload: [2..7] MAC, [15] 2 = charging). */
    byte[] scanRecord() {
        byte[] rec = new byte[62];
        byte[] n = name.getBytes();
        int i = 0;
        rec[i++] = 2;
        rec[i++] = 0x01;
        rec[i++] = 0x06;
        int nl = Math.min(n.length, 20);
        rec[i++] = (byte) (nl + 1);
        rec[i++] = 0x09;
        System.arraycopy(n, 0, rec, i, nl);
        i += nl;
        rec[i++] = 19;
        rec[i++] = (byte) 0xFF;
        rec[i++] = 0x00;
        rec[i++] = 0x02;
        byte[] macBytes = HEX.cmd(6, mac.split(":"));
        System.arraycopy(macBytes, 0, rec, i + 2, 6);
        rec[i + 15] = (byte) (charging ? 2 : 0);
        return rec;
    }

    // ---- link side, driven by com.angcyo.ble.BLE (main looper) ----

    public void linkUp(BleDevice device, BleGattCallback gatt) {
        link = new Link(gatt, device);
    }

    public void setNotify(BleNotifyCallback cb) {
        if (link != null) {
            link.notify = cb;
        }
    }

    public void stopNotify() {
        setNotify(null);
    }

    /** The link ends; active = the phone ended it. The callback comes on the main looper. */
    public void linkDown(final boolean active) {
        final Link l = link;
        link = null;
        if (l != null) {
            main().post(new Runnable() {
                @Override
                public void run() {
                    l.gatt.onDisConnected(active, l.device, null, 0);
                }
            });
        }
    }

    /** A frame written to fff6. Returns false when the device is not linked. */
    public boolean take(byte[] frame) {
        if (link == null) {
            return false;
        }
        if ((frame[0] & 0xFF) == dropOn) {
            linkDown(false);
            return false;
        }
        received.add(HEX.hexString(frame));
        byte sum = 0;
        for (int i = 0; i < 15 && i < frame.length; i++) {
            sum += frame[i];
        }
        if (silent || frame.length != 16 || frame[15] != sum) {
            return true;
        }
        int id = frame[0] & 0xFF;
        if (id != 0xB4 && !link.verified) {
            return true;
        }
        byte[] pwd = Arrays.copyOfRange(frame, 1, 5);
        switch (id) {
            case 0xB4:
                link.verified = Arrays.equals(pwd, password);
                push(0xB4, link.verified ? 1 : 0);
                break;
            case 0xB3:
                password = pwd;
                break;
            case 0xB5:
                password = DEFAULT_PASSWORD.clone();
                break;
            case 0xA0:
                setOn(frame[1] != 0);
                if (on) {
                    push(0xAA, 1, time, 0, minutesLeft, battery, 0, 0, 0, 0, 0, rawTemp);
                }
                break;
            case 0xA5:
                push(0xA5, time, minutesLeft);
                break;
            case 0x13:
                push(0x13, battery);
                break;
            case 0xA3:
                push(0xA3, rawTemp);
                break;
            case 0x27:
                push(0x27, 0, 0, 0, 0, version[0] & 0xFF, version[1] & 0xFF, version[2] & 0xFF);
                break;
            case 0x06:
                push(0x06, 0, 0, 0, nameTag());
                break;
            case 0xA4:
                time = frame[1] & 0xFF;
                minutesLeft = time;
                setOn(true);
                push(0xA4, time);
                break;
            case 0xA2:
                rawTemp = frame[1] & 0xFF;
                setOn(true);
                push(0xA2, rawTemp);
                break;
            case 0x47:
                setOn(false);
                main().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dfuMode = true;
                        linkDown(false);
                    }
                }, REPLY_MS);
                break;
            default:
                break;
        }
        return true;
    }

    /** 0xA0 for a name "ijoou-A…", 0xB0 for "ijoou-B…". */
    int nameTag() {
        String t = name.replace("ijoou-", "");
        int digit = t.isEmpty() ? 0xA : Character.digit(t.charAt(0), 16);
        return (digit < 0 ? 0xA : digit) << 4;
    }

    private void setOn(boolean value) {
        main().removeCallbacks(tick);
        on = value;
        if (on) {
            if (minutesLeft <= 0) {
                minutesLeft = time;
            }
            main().postDelayed(tick, MINUTE_MS);
        }
    }

    /** Sends a 16-byte frame with its checksum on fff7, a little later, if the link still listens. */
    void push(int... bytes) {
        final byte[] frame = new byte[16];
        byte sum = 0;
        for (int i = 0; i < bytes.length && i < 15; i++) {
            frame[i] = (byte) bytes[i];
            sum += frame[i];
        }
        frame[15] = sum;
        final Link l = link;
        if (l == null) {
            return;
        }
        main().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (link == l && l.notify != null) {
                    l.notify.onCharacteristicChanged(frame.clone());
                }
            }
        }, REPLY_MS);
    }

    // ---- test hooks ----

    /** One minute of work passes: pushes A5, or A1 00 when the time is up. Runs by itself every minute while on. */
    public void tickMinute() {
        if (!on) {
            return;
        }
        minutesLeft--;
        if (minutesLeft <= 0) {
            minutesLeft = 0;
            setOn(false);
            push(0xA1, 0);
        } else {
            main().removeCallbacks(tick);
            main().postDelayed(tick, MINUTE_MS);
            push(0xA5, time, minutesLeft);
        }
    }

    public void setBattery(int percent) {
        battery = percent;
        push(0x13, battery);
    }

    /** The on/off button on the box: toggles and pushes A1. */
    public void pressButton() {
        setOn(!on);
        push(0xA1, on ? 1 : 0);
    }

    /** Another phone bound it: the default and this phone's passwords are refused. */
    public void bindByOtherPhone() {
        password = new byte[]{0x13, 0x57, 0x24, 0x68};
    }

    /** The radio link drops (out of range, box switched off): onDisConnected(false, …). */
    public void dropLink() {
        linkDown(false);
    }

    /** Called by the DFU stand-in once the package is written: new version, normal mode again. */
    public void finishDfu(byte[] newVersion) {
        version = newVersion;
        dfuMode = false;
    }
}
