/*
 * Holds a status record of two flags (recorded, canUse), two int counts (daysUsed, baseTrial) and
 * two strings (created, whyCannot). Gson reads and writes it as JSON, and Android passes it
 * between components as a Parcelable. In the Parcel the flags travel as the strings "true" or
 * "false" and are parsed back on read, while the counts travel as plain ints.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SoftwareStatusVO implements Parcelable
{

    // Data Members
    @SerializedName("recorded")
    public boolean recorded;
	
    @SerializedName("created")
    public String created;
    
    @SerializedName("canUse")
    public boolean canUse;
    
    @SerializedName("daysUsed")
    public int daysUsed;
    
    @SerializedName("baseTrial")
    public int baseTrial;
    
    @SerializedName("whyCannot")
    public String whyCannot;
    
    // Construction
    public SoftwareStatusVO() {
    	// False, empty text and zero are what any key absent from the JSON keeps when Gson builds
    	// the object through this constructor.
    	recorded = false;
        created = "";
        canUse = false;
        daysUsed = 0;
        baseTrial = 0;
        whyCannot  = "";
    }

    public SoftwareStatusVO(boolean recorded, String created, boolean canUse, int daysUsed, int baseTrial, String whyCannot) {

        this.recorded = recorded;
        this.created = created;
        this.canUse = canUse;
        this.daysUsed = daysUsed;
        this.baseTrial = baseTrial;
        this.whyCannot  = whyCannot;
    }
    
    
    // Parcelable
    public SoftwareStatusVO(Parcel in) {
        this();

        // writeToParcel stored the flag with String.valueOf. Boolean.parseBoolean turns "true"
        // back into true and anything else, null included, into false.
        recorded = Boolean.parseBoolean(in.readString());
        created = in.readString();
        canUse = Boolean.parseBoolean(in.readString());
        daysUsed = in.readInt();
        baseTrial = in.readInt();
        whyCannot  = in.readString();
    }

    public static final Creator<SoftwareStatusVO> CREATOR = new Creator<SoftwareStatusVO>() {

        @Override
        public SoftwareStatusVO createFromParcel(Parcel in) {
            return new SoftwareStatusVO(in);
        }
        @Override
        public SoftwareStatusVO[] newArray(int size) {
            return new SoftwareStatusVO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order is the Parcel constructor's read order: recorded, created, canUse,
        // daysUsed, baseTrial, whyCannot. A new field must go at the same position on both sides.
        dest.writeString(String.valueOf(recorded));
        dest.writeString(created);
        dest.writeString(String.valueOf(canUse));
        dest.writeInt(daysUsed);
        dest.writeInt(baseTrial);
        dest.writeString(whyCannot);
    }


    // Util
    @Override
    public String toString() {

        String dataString = this.getClass().getSimpleName() + ": " + "\n"
        + "recorded: " + recorded + "\n"
        + "created: " + created + "\n"
        + "canUse: " + canUse + "\n"
        + "daysUsed: " + daysUsed + "\n"
        + "baseTrial: " + baseTrial + "\n"
        + "name: " + whyCannot;

        return dataString;
    }


}
