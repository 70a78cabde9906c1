/*
 * Holds one content submission that Gson writes or reads as JSON and that Android passes as a
 * Parcelable. It has thirteen fields: id, title, description, source, several int ids, language
 * fields, a rating, a childId string and three savedomain fields. The three-argument constructor
 * sets title, source and activityId on top of the no-argument defaults. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserContentSubmissionVO implements Parcelable
{

	// Data Members
	@SerializedName("id") 

	public int id;

	/**
	 * The JSON key is name, not title. Renaming the field keeps the wire format, but editing the
	 * annotation changes it.
	 */
	@SerializedName("name") 
	public String title;

	@SerializedName("description") 
	public String description;

	@SerializedName("source") 
	public String source;

	@SerializedName("sourcetypeId") 
	public int sourcetypeId;

	@SerializedName("activityId") 
	public int activityId;

	@SerializedName("languageId") 
	public int languageId;

	@SerializedName("languageCode") 
	public String languageCode;

	@SerializedName("rating") 
	public int rating;

	@SerializedName("childId") 
	public String childId;

	@SerializedName("savedomain") 
	public int savedomain;

	@SerializedName("savedomainId") 
	public int savedomainId;

	@SerializedName("savedomainMessage") 
	public String savedomainMessage;

	// Construction
	public UserContentSubmissionVO() {

		this.id = 0;
		this.source = "";
		this.description = "";

		this.title = "";
		// Unlike the other ints, the language fields start non-zero, as code "en" and id 2. A
		// submission built without setting them still carries those values.
		this.languageCode = "en";
		this.languageId  = 2;
		this.rating  = 0;
		this.activityId   = 0;
		this.sourcetypeId = 0;
		// childId is a string, so its default is the text "0", not the int zero.
		this.childId = "0";
		this.savedomainId = 0;

		this.savedomain = 0;
		this.savedomainMessage = "";

	}

	public UserContentSubmissionVO(String title, String source, int activityId) {
		// The default constructor runs first, so any field not passed in keeps its default; for
		// example, languageCode stays "en" and rating stays 0.
		this();

		this.title = title;
		this.source = source;

		this.activityId = activityId;
	}


	// Parcelable
	public UserContentSubmissionVO(Parcel in) {

		// Every field is assigned from the Parcel, so no defaults are needed first. Ints and
		// strings are read in the same sequence writeToParcel writes them; one read out of place
		// shifts all later values.
		id  = in.readInt();

		title = in.readString();
		description = in.readString();

		source = in.readString();

		sourcetypeId = in.readInt();
		activityId  = in.readInt();
		languageId = in.readInt();
		languageCode = in.readString();
		rating = in.readInt();

		childId  = in.readString();
		savedomain = in.readInt();
		savedomainId = in.readInt();
		savedomainMessage = in.readString();
	}

	public static final Creator<UserContentSubmissionVO> CREATOR = new Creator<UserContentSubmissionVO>() {

		@Override
		public UserContentSubmissionVO createFromParcel(Parcel in) {
			return new UserContentSubmissionVO(in);
		}
		@Override
		public UserContentSubmissionVO[] newArray(int size) {
			return new UserContentSubmissionVO[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(id);

		dest.writeString(title);
		dest.writeString(description);

		dest.writeString(source);

		dest.writeInt(sourcetypeId);
		dest.writeInt(activityId);

		dest.writeInt(languageId);
		dest.writeString(languageCode);
		dest.writeInt(rating);

		dest.writeString(childId);
		dest.writeInt(savedomain);
		dest.writeInt(savedomainId);
		dest.writeString(savedomainMessage);
	}


	// Util
	@Override
	public String toString() {

		return this.getClass().getSimpleName() + ": " + "\n"

				+ "source: " + source + "\n"
				+ "title: " + title + "\n"
				+ "description: " + description + "\n"

				+ "sourcetypeId: " + sourcetypeId + "\n"
				+ "activityId: " + activityId + "\n"
				+ "rating: " + rating  + "\n"

				+ "childId: " + childId  + "\n"
				+ "savedomain: " + savedomain;
	}


}
