/*
 * Holds a file record tied to a bookmark or a user content element, mapped to JSON by Gson through
 * the SerializedName keys and passed between Android components as a Parcelable. The bookmark and
 * user content constructors set elementType to "bookmark" or "usercontent" and copy the element
 * id. They leave id, url and the source data fields at their defaults. The Parcel constructor and
 * writeToParcel must keep the same field order, because a Parcel carries no field names.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FileUserVO implements Parcelable {
	@SerializedName("id")
	public int id = 0;
	@SerializedName("elementId")
	public int elementId = 0;
	@SerializedName("elementType")
	public String elementType = "";	
	@SerializedName("url")
	public String url = "";
	@SerializedName("sourceUrl")
	public String sourceUrl = "";
	@SerializedName("fileBaseName")
	public String fileBaseName = "";
	/**
	 * Stays null unless set; writeByteArray writes null as a marker that createByteArray turns
	 * back into null.
	 */
	@SerializedName("sourceData")
	public byte[] sourceData = null;
	@SerializedName("sourceDataExtension")
	public String sourceDataExtension = "";

	public FileUserVO() {
	}

	public FileUserVO(Parcel p) {
		this();
		id = p.readInt();
		elementId = p.readInt();
		elementType = p.readString();
		url = p.readString();
		sourceUrl = p.readString();
		fileBaseName = p.readString();
		sourceData = p.createByteArray();
		sourceDataExtension = p.readString();
	}
	
	public FileUserVO(BookmarkVO bookmark, String fileUrl) {
		this();
		elementType = "bookmark";
		elementId = bookmark.id;
		fileBaseName = bookmark.url;
		sourceUrl = fileUrl;
	}
	
	public FileUserVO(UserContentSubmissionVO content, String fileUrl) {
		this();
		elementType = "usercontent";
		elementId = content.id;
		fileBaseName = content.source;
		sourceUrl = fileUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flag) {
		p.writeInt(id);
		p.writeInt(elementId);
		p.writeString(elementType);
		p.writeString(url);
		p.writeString(sourceUrl);
		p.writeString(fileBaseName);
		p.writeByteArray(sourceData);
		p.writeString(sourceDataExtension);
	}

	public static final Parcelable.Creator<FileUserVO> CREATOR = new Parcelable.Creator<FileUserVO>() {
		public FileUserVO createFromParcel(Parcel in) {
			return new FileUserVO(in);
		}

		public FileUserVO[] newArray(int size) {
			return new FileUserVO[size];
		}
	};
}
