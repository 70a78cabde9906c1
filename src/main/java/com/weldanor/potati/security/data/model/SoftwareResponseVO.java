/*
 * Holds a message string and a created string that Gson fills from the JSON keys of the same
 * names, and that Android passes between components as a Parcelable. The Parcel constructor reads
 * the two strings in the order writeToParcel writes them.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SoftwareResponseVO implements Parcelable
{

    // Data Members
    @SerializedName("message")
    public String message;
    
    @SerializedName("created")
    public String created;
    
    // Construction
    public SoftwareResponseVO() {
    	
    	// Empty text rather than null is what a key absent from the JSON leaves when Gson builds
    	// the object through this constructor.
    	message = "";
    	created = "";
    }
    
    public SoftwareResponseVO(String message, String created) {
    	
    	this.message = message;
    	this.created = created;
    }
    
    
    // Parcelable
    public SoftwareResponseVO(Parcel in) {
    	this();
    	
        // Must stay in step with writeToParcel, message first and then created, since a Parcel
        // holds values by position, not by name.
        message = in.readString();
        created = in.readString();
    }

    public static final Creator<SoftwareResponseVO> CREATOR = new Creator<SoftwareResponseVO>() {

        @Override
        public SoftwareResponseVO createFromParcel(Parcel in) {
            return new SoftwareResponseVO(in);
        }
        @Override
        public SoftwareResponseVO[] newArray(int size) {
            return new SoftwareResponseVO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    	dest.writeString(message);
    	dest.writeString(created);
    }


    // Util
    @Override
	public String toString() {

		String dataString = this.getClass().getSimpleName() + ": " + "\n"
		+ "message: " + message + "\n"
		+ "created: " + created;
		
		return dataString;
	}
    
    
}
