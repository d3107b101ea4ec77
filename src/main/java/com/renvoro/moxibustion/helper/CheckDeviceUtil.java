package com.renvoro.moxibustion.helper;

import android.content.res.AssetManager;
import android.util.Log;

import com.angcyo.uiview.less.RApplication;
import com.angcyo.uiview.less.utils.Root;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备固件: 最新版本号和对应的 OTA 包.
 * The package ships in assets/ota as ijoou_ota_&lt;version&gt;.zip, the version written as the device's
 * 0x27 reply reads it (e.g. 190201). On start it is copied into the app folder "ota"; the newest
 * package found there gives the version and the file.
 */
public class CheckDeviceUtil {
    private static final String OTA_DIR = "ota";
    private static final Pattern OTA_NAME = Pattern.compile("ijoou_ota_(\\d{6})\\.zip");

    private static CheckDeviceUtil instance;

    private long version = 0;
    private String bleOtaFileName;

    public static synchronized CheckDeviceUtil getInstance() {
        if (instance == null) {
            instance = new CheckDeviceUtil();
        }
        return instance;
    }

    public void checkNewDeviceVersion() {
        String dir = Root.getAppExternalFolder(OTA_DIR);
        try {
            AssetManager assets = RApplication.getApp().getAssets();
            String[] names = assets.list(OTA_DIR);
            for (String name : names == null ? new String[0] : names) {
                File target = new File(dir, name);
                if (OTA_NAME.matcher(name).matches() && !target.exists()) {
                    copy(assets.open(OTA_DIR + "/" + name), target);
                }
            }
        } catch (IOException e) {
            Log.w("CheckDeviceUtil", "ota copy failed", e);
        }

        version = 0;
        bleOtaFileName = null;
        File[] files = new File(dir).listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = OTA_NAME.matcher(file.getName());
            if (m.matches() && Long.parseLong(m.group(1)) > version) {
                version = Long.parseLong(m.group(1));
                bleOtaFileName = file.getAbsolutePath();
            }
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        File part = new File(target.getPath() + ".part");
        try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[4096];
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        if (!part.renameTo(target)) {
            throw new IOException("rename failed: " + target);
        }
    }

    /** 最新固件版本, 0 when no package is known. */
    public long getVersion() {
        return version;
    }

    /** Absolute path of the OTA zip, or null. */
    public String getBleOtaFileName() {
        return bleOtaFileName;
    }

    public static boolean isExistOtaFile() {
        String path = getInstance().bleOtaFileName;
        return path != null && new File(path).isFile();
    }
}
