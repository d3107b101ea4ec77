/*
 * Holds the state of one BLE device for lists and controls: the scanned BleDevice, readings kept
 * as strings (electricity, temperature, times), the toggle, version and bind, connection and
 * max-temperature flags. The getShow* methods turn empty readings into display placeholders.
 * getTemperature_mode maps the toggle and temperature into a 0–3 gear, and getMac resolves and
 * caches the address that equals and hashCode rely on. Fields marked @Expose take part in Gson
 * exposure filtering; device is excluded both ways. Instances also travel as Parcelables.
 */
package com.renvoro.moxibustion.http.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.angcyo.ble.HEX;
import com.renvoro.moxibustion.helper.ScanRecordUtil;
import com.renvoro.moxibustion.helper.Temp;
import com.clj.fastble.data.BleDevice;
import com.google.gson.annotations.Expose;

public class DeviceBean implements Parcelable, Comparable<DeviceBean> {

    /**
     * Starts as a BleDevice built from null rather than null itself.
     */
    @Expose(serialize = false, deserialize = false)
    public BleDevice device = new BleDevice(null);

    @Expose
    public String electricity = "0";

    @Expose
    public String temperature = "0";

    @Expose
    public String time = "";

    /**
     * 空置, 停止时间
     */
    @Expose
    public String timeEd = "";

    /**
     * 低温, 复热时间
     */
    @Expose
    public String timeRe = "";

    @Expose
    public int toggle = 0;

    /**
     * 显示的名字
     */
    @Expose
    public String showName = "";

    /**
     * 设备的版本号
     */
    @Expose
    public long version = 190102;

    /**
     * 根据[ManufacturerData]获取到的mac地址
     */
    @Expose
    public String mac = "";

    /**
     * 是否绑定
     */
    @Expose
    public boolean isBind = false;

    /**
     * 是否已连接
     */
    @Expose
    public boolean isConnected = false;

    /**
     * 是否设置了最大温度限制
     */
    @Expose
    public boolean isSetMaxTemp = false;

    /**
     * 是否是主动断开
     */
    public boolean initiativeDisconnect;

    /**
     * Decided by Temp.INSTANCE.isOldDevice from the version field, so it follows the field's
     * default until version is assigned.
     */
    public boolean isOldDevice() {
        return Temp.INSTANCE.isOldDevice(version);
    }

    public String getShowElectricity() {
        if (TextUtils.isEmpty(electricity)) {
            return "0";
        }
        return electricity;
    }

    /**
     * An empty reading shows "--". When isSetMaxTemp is true the text is "60" whatever was read,
     * but the empty check comes first, so a missing reading still shows "--".
     */
    public String getShowTemperature() {
        if (TextUtils.isEmpty(temperature)) {
            return "--";
        }
        if (isSetMaxTemp) {
            return "60";
        }
        return temperature;
    }

    public String getShowTime() {
        if (TextUtils.isEmpty(time)) {
            return "--";
        }
        return time;
    }

    public String getShowTimeEd() {
        if (TextUtils.isEmpty(timeEd)) {
            return "--";
        }
        return timeEd;
    }

    /**
     * Side effect: a stored "0" is rewritten to "1" in the field itself, so later parceling or
     * serialization carries "1".
     */
    public String getShowTimeRe() {
        if (TextUtils.isEmpty(timeRe)) {
            return "--";
        }
        if (timeRe.equals("0")) {
            timeRe = "1";
        }
        return timeRe;
    }

    /**
     * True only for toggle == 1, while getTemperature_mode treats any nonzero toggle as on.
     */
    public boolean isOn() {
        return toggle == 1 ? true : false;
    }

    public String getShowName() {
        if (TextUtils.isEmpty(showName)) {
            return "--";
        }
        return showName;
    }

    /**
     * Fills mac lazily: first from the scanned device's address, otherwise from bytes that
     * HEX.subBytes(record, 2, 6) takes out of the manufacturer-specific data in the scan record,
     * hex-formatted with ':' separators. Once mac is non-empty it is returned as stored, so
     * replacing device later does not change it.
     */
    public String getMac() {
        if (TextUtils.isEmpty(mac)) {
            if (device != null && !TextUtils.isEmpty(device.getMac())) {
                mac = device.getMac();
            } else if (device != null && device.getScanRecord() != null) {
                byte[] record = ScanRecordUtil.parseFromBytes(device.getScanRecord()).getManufacturerSpecificData(512);
                mac = HEX.formatHex(HEX.hexString(HEX.subBytes(record, 2, 6)), ':');
            }
        }
        return mac;
    }

    /**
     * 获取当前的温度档位
     */
    public int getTemperature_mode() {
        // Non-numeric temperature text counts as 0. With toggle 0 the result is always 0.
        // Otherwise below 47 gives 1, 47 to 53 gives 2, and above 53 gives 3. Example: toggle 1
        // with "50" gives 2; toggle 1 with "abc" gives 1.
        int temperature;
        try {
            temperature = Integer.valueOf(this.temperature);
        } catch (NumberFormatException e) {
            temperature = 0;
        }
        if (toggle == 0) {
            return 0;
        } else if (temperature < 47) {
            return 1;
        } else if (temperature > 46 && temperature < 54) {
            return 2;
        } else if (temperature > 53) {
            return 3;
        } else {
            return 1;
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setDevice(BleDevice device) {
        this.device = device;
    }

    public BleDevice getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by getMac() text alone, so beans with the same address are equal whatever
        // their readings. Calling this may fill mac as a side effect. hashCode uses the same value
        // so hashed collections stay consistent.
        if (getMac() == null || obj == null || ((DeviceBean) obj).getMac() == null) {
            return false;
        }
        return TextUtils.equals(getMac(), ((DeviceBean) obj).getMac());
    }

    @Override
    public int hashCode() {
        return getMac().hashCode();
    }

    public DeviceBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with mac after the three flags
     * and initiativeDisconnect last. Changing one side without the other shifts every later field.
     * Booleans travel as one byte, and nonzero means true.
     */
    protected DeviceBean(Parcel in) {
        device = in.readParcelable(BleDevice.class.getClassLoader());
        electricity = in.readString();
        temperature = in.readString();
        time = in.readString();
        timeEd = in.readString();
        timeRe = in.readString();
        toggle = in.readInt();
        showName = in.readString();
        version = in.readLong();
        isBind = in.readByte() != 0;
        isConnected = in.readByte() != 0;
        isSetMaxTemp = in.readByte() != 0;
        mac = in.readString();
        initiativeDisconnect = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(electricity);
        dest.writeString(temperature);
        dest.writeString(time);
        dest.writeString(timeEd);
        dest.writeString(timeRe);
        dest.writeInt(toggle);
        dest.writeString(showName);
        dest.writeLong(version);
        dest.writeByte(isBind ? (byte) 1 : (byte) 0);
        dest.writeByte(isConnected ? (byte) 1 : (byte) 0);
        dest.writeByte(isSetMaxTemp ? (byte) 1 : (byte) 0);
        dest.writeString(mac);
        dest.writeByte(initiativeDisconnect ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel source) {
            return new DeviceBean(source);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };

    /**
     * 设备函数调用优先级设置
     * 按照搜索到设备时的标识，设置设备调用时的优先级
     */
    @Override
    public int compareTo(DeviceBean o) {
        // Puts beans whose showName is "A" before all others. Two "A" beans, or any two non-"A"
        // beans, compare as equal, so their relative order after sorting depends on the sort being
        // stable.
        if (this.showName.equals("A"))//设备A优先于设备B
            return o.showName.equals("A") ? 0 : -1;
        else
            return o.showName.equals("A") ? 1 : 0;
    }

}
