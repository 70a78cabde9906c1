/*
 * Holds a site submission: url, title, description, an age range and the authorize and pageOnly
 * flags. Gson serializes it under its JSON keys, and Android passes it between components as a
 * Parcelable. Defaults come from field initializers, so every constructor, the Parcel one
 * included, starts from them before overwriting. Flags cross the Parcel as strings and ages as
 * ints.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserDomainSubmissionVO implements Parcelable
{

    // Data Members
	@SerializedName("url")
	public String url = "";
	
	@SerializedName("title")
	public String title = "";
	
	@SerializedName("description")
    public String description = "";
	
	/**
	 * The JSON key ageunder fills ageMax and ageover fills ageMin, with defaults of 12 and 3. The
	 * constants may be declared below because static fields are set before any instance
	 * initializer runs.
	 */
	@SerializedName("ageunder")
    public int ageMax = DEFAULT_AGE_MAX;
	
	@SerializedName("ageover")
    public int ageMin = DEFAULT_AGE_MIN;
	
	@SerializedName("authorize")
    public boolean authorize = false;
    
    @SerializedName("pageOnly")
    public boolean pageOnly = false;
    
    // Defaults
    private static final int DEFAULT_AGE_MIN = 3;
    private static final int DEFAULT_AGE_MAX = 12;

    
    // Construction
    public UserDomainSubmissionVO() {
    	
    }
	

    public UserDomainSubmissionVO(String url, String title) {
    	this();
        this.url = url;
        this.title = title;
    }

    public UserDomainSubmissionVO(String url, String title, boolean pageOnly) {
    	this();
        this.url = url;
        this.title = title;
        this.pageOnly = pageOnly;
    }
    
    
    // Parcelable
    public UserDomainSubmissionVO(Parcel in) {
    	this();
    	
        // The read order must match writeToParcel: url, authorize, pageOnly, ageMin, ageMax,
        // title, description. This differs from the field declaration order, so follow
        // writeToParcel when adding a field.
        url = in.readString();
        // Boolean.parseBoolean gives true only for the text "true", case ignored; null or other
        // text gives false.
        authorize = Boolean.parseBoolean(in.readString());
        pageOnly = Boolean.parseBoolean(in.readString());
        ageMin = in.readInt();
        ageMax = in.readInt();
        title = in.readString();
        description = in.readString();
    }

    public static final Creator<UserDomainSubmissionVO> CREATOR = new Creator<UserDomainSubmissionVO>() {

        @Override
        public UserDomainSubmissionVO createFromParcel(Parcel in) {
            return new UserDomainSubmissionVO(in);
        }
        @Override
        public UserDomainSubmissionVO[] newArray(int size) {
            return new UserDomainSubmissionVO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    
    	dest.writeString(url);
    	dest.writeString(String.valueOf(authorize));
    	dest.writeString(String.valueOf(pageOnly));
    	dest.writeInt(ageMin);
    	dest.writeInt(ageMax);
    	dest.writeString(title);
    	dest.writeString(description);
    }

    
    // Util
    @Override
	public String toString() {

		return this.getClass().getSimpleName() + ": " + "\n"
		
		+ "url: " + url + "\n"
		+ "title: " + title + "\n"
		+ "authorize: " + authorize + "\n"
		+ "pageOnly: " + pageOnly;
	}
    
    
}
