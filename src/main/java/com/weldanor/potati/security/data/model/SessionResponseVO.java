/*
 * Carries two session strings that Gson fills from the JSON keys softwareSession and childSession,
 * and that Android can pass between components as a Parcelable. The Parcel constructor and
 * writeToParcel read and write the fields in the same order.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SessionResponseVO implements Parcelable
{

    // Data Members
    @SerializedName("softwareSession")
    public String softwareSession;
    
    @SerializedName("childSession")
    public String childSession;
    
    
    // Construction
    public SessionResponseVO() {
    	
    	softwareSession = "";
    	childSession    = "";
    }
    
    public SessionResponseVO(String softwareSession, String childSession) {
    	
    	this.softwareSession = softwareSession;
    	this.childSession = childSession;

    }
    
    
    // Parcelable
    public SessionResponseVO(Parcel in) {
    	// The empty-string defaults are set first, and both reads below then overwrite them.
    	this();
    	
        // A Parcel holds values by position, not by name: softwareSession must be read first
        // because writeToParcel writes it first. Swapping either side would swap the two values.
        softwareSession = in.readString();
        childSession = in.readString();
    }

    public static final Creator<SessionResponseVO> CREATOR = new Creator<SessionResponseVO>() {

        @Override
        public SessionResponseVO createFromParcel(Parcel in) {
            return new SessionResponseVO(in);
        }
        @Override
        public SessionResponseVO[] newArray(int size) {
            return new SessionResponseVO[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    	dest.writeString(softwareSession);
    	dest.writeString(childSession);
    }


    // Util
    @Override
	public String toString() {

		return this.getClass().getSimpleName() + ": " + "\n"
		+ "softwareSession: " + softwareSession + "\n"
		+ "childSession: " + childSession;
	}
    
    
}
