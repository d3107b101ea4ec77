/*
 * One welfare activity taken from a parent response. It implements Parcelable so it can travel in
 * a Parcel. It keeps an activity id, a total gift count stored as a string, and a list of claim
 * records that are Parcelable too. Writing and reading must follow the same field order in both
 * classes: writeToParcel and the Parcel constructor mirror each other, and the list is rebuilt
 * through ListBean.CREATOR.
 */
package com.renvoro.moxibustion.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 福利活动, FuliModel.result 的元素
 */
public class FuliSubModel implements Parcelable {

    private String actId;

    private String sumTotalGiftNum;

    private List<ListBean> list;

    public String getActId() {
        return actId;
    }

    public String getSumTotalGiftNum() {
        return sumTotalGiftNum;
    }

    public List<ListBean> getList() {
        return list;
    }

    public FuliSubModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: actId, sumTotalGiftNum, then the typed
     * list. Any new field has to go in at the same position in both methods.
     */
    protected FuliSubModel(Parcel in) {
        actId = in.readString();
        sumTotalGiftNum = in.readString();
        list = in.createTypedArrayList(ListBean.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actId);
        dest.writeString(sumTotalGiftNum);
        // writeTypedList writes a null list as a marker that createTypedArrayList reads back as
        // null, so a missing list survives the round trip.
        dest.writeTypedList(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FuliSubModel> CREATOR = new Creator<FuliSubModel>() {
        @Override
        public FuliSubModel createFromParcel(Parcel source) {
            return new FuliSubModel(source);
        }

        @Override
        public FuliSubModel[] newArray(int size) {
            return new FuliSubModel[size];
        }
    };

    /**
     * One claim record under the activity. Its two timestamps come in different types, a long and
     * a String, so each needs its own handling when it is formatted.
     */
    public static class ListBean implements Parcelable {
        private String id;
        private int totalGiftNum;
        /**
         * 毫秒
         */
        private long creationDate;
        /**
         * 毫秒, 字符串
         */
        private String lastUpdatedDate;
        /**
         * "0" 待审核
         */
        private String auditStatus;
        /**
         * "0" 待发货, 其他 已发货
         */
        private String presentedStatus;

        public String getId() {
            return id;
        }

        public int getTotalGiftNum() {
            return totalGiftNum;
        }

        public long getCreationDate() {
            return creationDate;
        }

        public String getLastUpdatedDate() {
            return lastUpdatedDate;
        }

        public String getAuditStatus() {
            return auditStatus;
        }

        public String getPresentedStatus() {
            return presentedStatus;
        }

        public ListBean() {
        }

        /**
         * The order must match writeToParcel below: id, totalGiftNum, creationDate,
         * lastUpdatedDate, auditStatus, presentedStatus. Any mismatch shifts every later read.
         */
        protected ListBean(Parcel in) {
            id = in.readString();
            totalGiftNum = in.readInt();
            creationDate = in.readLong();
            lastUpdatedDate = in.readString();
            auditStatus = in.readString();
            presentedStatus = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeInt(totalGiftNum);
            dest.writeLong(creationDate);
            dest.writeString(lastUpdatedDate);
            dest.writeString(auditStatus);
            dest.writeString(presentedStatus);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * createTypedArrayList in the outer class uses this creator to rebuild each record.
         */
        public static final Creator<ListBean> CREATOR = new Creator<ListBean>() {
            @Override
            public ListBean createFromParcel(Parcel source) {
                return new ListBean(source);
            }

            @Override
            public ListBean[] newArray(int size) {
                return new ListBean[size];
            }
        };
    }
}
