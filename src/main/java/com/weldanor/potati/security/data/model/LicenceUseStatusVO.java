/*
 * Holds a licence usage status with day and week counters, usage flags, a reason string and a
 * redirect. It is decoded by Gson and moved between Android components as a Parcelable. Every
 * field starts at an empty or zero value, so the default constructor leaves no nulls.
 * writeToParcel and the Parcel constructor walk the fields in the same order, and both send the
 * booleans as strings.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LicenceUseStatusVO implements Parcelable {
    @SerializedName("type")
    public String type = "";
    @SerializedName("delayDay")
    public int delayDay = 0;
    @SerializedName("useDay")
    public int useDay = 0;
    @SerializedName("leftDay")
    public int leftDay = 0;
    @SerializedName("delayWeek")
    public int delayWeek = 0;
    @SerializedName("useWeek")
    public int useWeek = 0;
    @SerializedName("leftWeek")
    public int leftWeek = 0;
    @SerializedName("reset")
    public int reset = 0;
    @SerializedName("isFreemium")
    public boolean isFreemium = false;
    @SerializedName("isOffTrial")
    public boolean isOffTrial = false;
    @SerializedName("canUse")
    public boolean canUse = false;
    @SerializedName("whyCannot")
    public String whyCannot = "";
    @SerializedName("showOffers")
    public boolean showOffers = false;
    @SerializedName("redirect")
    public String redirect = "";

    public LicenceUseStatusVO() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side without the
     * other shifts every later value into the wrong field.
     */
    public LicenceUseStatusVO(Parcel p) {
        this();
        type = p.readString();
        delayDay = p.readInt();
        useDay = p.readInt();
        leftDay = p.readInt();
        delayWeek = p.readInt();
        useWeek = p.readInt();
        leftWeek = p.readInt();
        reset = p.readInt();
        // Boolean.parseBoolean returns true only for "true", ignoring case, so a null or any other
        // string read here becomes false.
        isFreemium = Boolean.parseBoolean(p.readString());
        isOffTrial = Boolean.parseBoolean(p.readString());
        canUse = Boolean.parseBoolean(p.readString());
        whyCannot = p.readString();
        showOffers = Boolean.parseBoolean(p.readString());
        redirect = p.readString();
    }

    /**
     * Prints only type and the usage flags; the counters, showOffers and redirect are left out.
     */
    public String toString() {
        String output = this.getClass().getSimpleName() + ": \n";
        output += "type: " + type + "\n";
        output += "canUse: " + canUse + "\n";
        output += "whyCannot: " + whyCannot + "\n";
        output += "isFreemium: " + isFreemium + "\n";
        output += "isOffTrial: " + isOffTrial;
        return output;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flag) {
        p.writeString(type);
        p.writeInt(delayDay);
        p.writeInt(useDay);
        p.writeInt(leftDay);
        p.writeInt(delayWeek);
        p.writeInt(useWeek);
        p.writeInt(leftWeek);
        p.writeInt(reset);
        // String.valueOf turns each boolean into "true" or "false", which the Parcel constructor
        // parses back.
        p.writeString(String.valueOf(isFreemium));
        p.writeString(String.valueOf(isOffTrial));
        p.writeString(String.valueOf(canUse));
        p.writeString(whyCannot);
        p.writeString(String.valueOf(showOffers));
        p.writeString(redirect);
    }

    public static final Parcelable.Creator<LicenceUseStatusVO> CREATOR = new Parcelable.Creator<LicenceUseStatusVO>() {
        public LicenceUseStatusVO createFromParcel(Parcel in) {
            return new LicenceUseStatusVO(in);
        }

        public LicenceUseStatusVO[] newArray(int size) {
            return new LicenceUseStatusVO[size];
        }
    };
}
