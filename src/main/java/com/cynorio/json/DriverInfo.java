/*
 * Holds driver account data that Gson maps from JSON keys and that Android components pass to each
 * other as a Parcelable. Writing to and reading from a Parcel must use the same field order. The
 * same rule applies to the nested Stats object, which carries counters for the session, week, last
 * 30 days, month and last month.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DriverInfo implements Parcelable {

    @SerializedName("balance")
    public float balance;

    @SerializedName("rating")
    public int rating;

    @SerializedName("rating_position")
    public int ratingPosition;

    @SerializedName("name")
    public String name;

    @SerializedName("phone")
    public String phone;

    @SerializedName("car")
    public String car;

    @SerializedName("stats")
    public Stats stats;

    /**
     * Reads the fields in exactly the order writeToParcel writes them: balance, rating, name,
     * phone, car, stats, and ratingPosition last even though it is declared earlier. Changing one
     * side without the other shifts every value after the change.
     */
    protected DriverInfo(Parcel in) {
        balance = in.readFloat();
        rating = in.readInt();
        name = in.readString();
        phone = in.readString();
        car = in.readString();
        // The Stats class loader is passed so the nested Parcelable can be rebuilt; a null stats
        // written by writeParcelable reads back as null.
        stats = in.readParcelable(Stats.class.getClassLoader());
        ratingPosition = in.readInt();
    }

    public static final Creator<DriverInfo> CREATOR = new Creator<DriverInfo>() {
        @Override
        public DriverInfo createFromParcel(Parcel in) {
            return new DriverInfo(in);
        }

        @Override
        public DriverInfo[] newArray(int size) {
            return new DriverInfo[size];
        }
    };

    /**
     * Lets Gson and callers create an empty instance before the fields are filled in.
     */
    public DriverInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(balance);
        dest.writeInt(rating);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(car);
        dest.writeParcelable(stats, flags);
        dest.writeInt(ratingPosition);
    }

    public static class Stats implements Parcelable {

        public static final Parcelable.Creator<Stats> CREATOR = new Parcelable.Creator<Stats>() {
            public Stats createFromParcel(Parcel source) {
                return new Stats(source);
            }

            public Stats[] newArray(int size) {
                return new Stats[size];
            }
        };

        @SerializedName("session")
        public int session;

        @SerializedName("week")
        public int week;

        @SerializedName("last_30_days")
        public int last30Days;

        @SerializedName("month")
        public int month;

        @SerializedName("last_month")
        public int lastMonth;

        @Override
        public int describeContents() {
            return 0;
        }

        public Stats() {
        }

        /**
         * Writes the five counters in the same order the Parcel constructor reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.session);
            dest.writeInt(this.week);
            dest.writeInt(this.last30Days);
            dest.writeInt(this.month);
            dest.writeInt(this.lastMonth);
        }

        protected Stats(Parcel in) {
            this.session = in.readInt();
            this.week = in.readInt();
            this.last30Days = in.readInt();
            this.month = in.readInt();
            this.lastMonth = in.readInt();
        }
    }
}
