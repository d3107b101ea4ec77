package com.renvoro.moxibustion.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析广播数据 (AD structures: length, type, data). Type 0xFF is manufacturer-specific data: a
 * 2-byte little-endian company id followed by the payload.
 */
public class ScanRecordUtil {
    private final Map<Integer, byte[]> manufacturerData = new HashMap<>();

    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        ScanRecordUtil record = new ScanRecordUtil();
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0xFF && length >= 3) {
                int company = (scanRecord[i + 2] & 0xFF) | ((scanRecord[i + 3] & 0xFF) << 8);
                record.manufacturerData.put(company, Arrays.copyOfRange(scanRecord, i + 4, i + 1 + length));
            }
            i += length + 1;
        }
        return record;
    }

    /** The payload after the company id, or null when absent. */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerData.get(manufacturerId);
    }
}
