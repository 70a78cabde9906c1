/*
 * Holds a scraped source with its type id and code, a title and a description. It is decoded by
 * Gson and passed as a Parcelable. The Parcel order is source, type id, type code, title,
 * description, which differs from the declaration order; writeToParcel and the Parcel constructor
 * share it.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ScrappedUrlVO implements Parcelable {
	@SerializedName("source")
	public String source = "";
	@SerializedName("sourcetypeId")
	public int sourcetypeId = -1;
	@SerializedName("description")
	public String description = "";
	@SerializedName("sourcetypeCode")
	public String sourcetypeCode = "";
	/**
	 * Filled from the JSON key "name", which toString also prints as "name".
	 */
	@SerializedName("name")
	public String title = "";

	public ScrappedUrlVO() {
	}

	/**
	 * No this() call is needed here: the field initializers still run before these reads, and the
	 * reads then overwrite every field.
	 */
	public ScrappedUrlVO(Parcel in) {
		source = in.readString();
		sourcetypeId = in.readInt();
		sourcetypeCode = in.readString();
		title = in.readString();
		description = in.readString();
	}
	
	@Override
	public String toString() {
		String output = this.getClass().getSimpleName() + ": \n";
		output += "source: " + source + "\n";
		output += "sourcetypeId: " + sourcetypeId + "\n";
		output += "sourcetypeCode: " + sourcetypeCode + "\n";
		output += "name: " + title + "\n";
		output += "description: " + description;
		return output;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(source);
		out.writeInt(sourcetypeId);
		out.writeString(sourcetypeCode);
		out.writeString(title);
		out.writeString(description);
	}

	public static final Parcelable.Creator<ScrappedUrlVO> CREATOR = new Parcelable.Creator<ScrappedUrlVO>() {
		public ScrappedUrlVO createFromParcel(Parcel in) {
			return new ScrappedUrlVO(in);
		}

		public ScrappedUrlVO[] newArray(int size) {
			return new ScrappedUrlVO[size];
		}
	};
}
