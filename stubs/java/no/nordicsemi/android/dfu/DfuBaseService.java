// Stand-in for Nordic's DFU service (served 2.3.0 reports through androidx, and no DFU device exists): updates the simulated device.
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.angcyo.ble.sim.SimDevice;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the firmware zip named by EXTRA_FILE_PATH, then reports on support-v4's
 * LocalBroadcastManager: BROADCAST_PROGRESS with EXTRA_DATA 10..100, then -5 and -6; or
 * BROADCAST_ERROR when the zip is unreadable or no device waits in DFU mode at EXTRA_DEVICE_ADDRESS.
 * The version comes from the zip name, ijoou_ota_&lt;6 digits&gt;.zip (as CheckDeviceUtil names it).
 */
public abstract class DfuBaseService extends IntentService {
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    public static final int PROGRESS_DISCONNECTING = -5;
    public static final int PROGRESS_COMPLETED = -6;
    static final long STEP_MS = 100;
    private static final Pattern VERSION = Pattern.compile("_(\\d{6})\\.zip$");

    public DfuBaseService() {
        super("DfuBaseService");
    }

    protected abstract Class<? extends Activity> getNotificationTarget();

    @Override
    protected void onHandleIntent(Intent intent) {
        final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final byte[] version = readFirmware(intent.getStringExtra(EXTRA_FILE_PATH));
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        final Handler main = SimDevice.main();
        main.post(new Runnable() {
            @Override
            public void run() {
                final SimDevice device = SimDevice.byDfuAddress(address);
                if (version == null || device == null) {
                    lbm.sendBroadcast(new Intent(BROADCAST_ERROR));
                    return;
                }
                for (int i = 1; i <= 10; i++) {
                    final int percent = i * 10;
                    main.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lbm.sendBroadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_DATA, percent));
                        }
                    }, i * STEP_MS);
                }
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        device.finishDfu(version);
                        lbm.sendBroadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_DATA, PROGRESS_DISCONNECTING));
                    }
                }, 11 * STEP_MS);
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lbm.sendBroadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_DATA, PROGRESS_COMPLETED));
                    }
                }, 12 * STEP_MS);
            }
        });
    }

    /** The version as three BCD bytes, or null when the zip has no readable content or its name no version. */
    private static byte[] readFirmware(String path) {
        if (path == null) {
            return null;
        }
        Matcher m = VERSION.matcher(new File(path).getName());
        if (!m.find()) {
            return null;
        }
        long size = 0;
        byte[] buf = new byte[4096];
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                try (InputStream in = zip.getInputStream(entries.nextElement())) {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        size += n;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        if (size == 0) {
            return null;
        }
        String v = m.group(1);
        return new byte[]{(byte) Integer.parseInt(v.substring(0, 2), 16),
                (byte) Integer.parseInt(v.substring(2, 4), 16), (byte) Integer.parseInt(v.substring(4, 6), 16)};
    }
}
