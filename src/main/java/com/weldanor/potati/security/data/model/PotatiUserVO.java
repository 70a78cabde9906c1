/*
 * Holds a user account with its licence flags, child and parent lists, time counters, account
 * type, locale, a stats session id and a nested licence use status. It is decoded by Gson and
 * passed as a Parcelable. Parcelling nests the child and parent lists as typed lists and the
 * status as a Parcelable, so those classes must read and write their own fields in step. The
 * Parcel constructor reads fields in the same order that writeToParcel writes them.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PotatiUserVO implements Parcelable {

	@SerializedName("id")
	public int id = 0;
	@SerializedName("lastCguValidation")
	public boolean lastCguValidation = false;
	@SerializedName("licenceStatus")
	public int licenceStatus = 0;
	@SerializedName("name")
	public String name = "";
	@SerializedName("children")
	public List<ChildUserVO> children = new ArrayList<ChildUserVO>();
	@SerializedName("parents")
	public List<ParentUserVO> parents = new ArrayList<ParentUserVO>();
	@SerializedName("timeLeftToUse")
	public int timeLeftToUse = 0;
	@SerializedName("nextTimeReset")
	public int nextTimeReset = 0;
	@SerializedName("accountTypeCode")
	public String typeCode = "";
	@SerializedName("accountLocale")
	public String locale = "";
	@SerializedName("sessionStatsId")
	public String sessionStatsId = "";
	@SerializedName("licenceUseStatus")
	public LicenceUseStatusVO licenceUseStatus =  new LicenceUseStatusVO();

	public PotatiUserVO() {
	}

	public PotatiUserVO(Parcel p) {
		this();
		id = p.readInt();
		// lastCguValidation travels as the string "true" or "false", and any other value reads
		// back as false.
		lastCguValidation = Boolean.parseBoolean(p.readString());
		licenceStatus = p.readInt();
		name = p.readString();
		// The field initializers run before this point, so both lists already exist and
		// readTypedList fills them with items built by each class's CREATOR.
		p.readTypedList(children, ChildUserVO.CREATOR);
		p.readTypedList(parents, ParentUserVO.CREATOR);
		timeLeftToUse = p.readInt();
		nextTimeReset = p.readInt();
		typeCode = p.readString();
		locale = p.readString();
		sessionStatsId = p.readString();
		// Uses LicenceUseStatusVO's class loader to find its CREATOR; a null written by
		// writeParcelable comes back as null and replaces the default instance.
		licenceUseStatus = p.readParcelable(LicenceUseStatusVO.class.getClassLoader());
	}
	
	/**
	 * Summarises only id, the two list sizes and name.
	 */
	public String toString() {
		String output = "PotatiUserVO: \n";
		output += "id: " + String.valueOf(id)+ "\n";
		output += "children: " + String.valueOf(children.size())+ "\n";
		output += "parents: " + String.valueOf(parents.size()) + "\n";
		output += "name: " + name;
		return output;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flag) {
		p.writeInt(id);
		p.writeString(String.valueOf(lastCguValidation));
		p.writeInt(licenceStatus);
		p.writeString(name);
		p.writeTypedList(children);
		p.writeTypedList(parents);
		p.writeInt(timeLeftToUse);
		p.writeInt(nextTimeReset);
		p.writeString(typeCode);
		p.writeString(locale);
		p.writeString(sessionStatsId);
		p.writeParcelable(licenceUseStatus, flag);
	}

	public static final Parcelable.Creator<PotatiUserVO> CREATOR = new Parcelable.Creator<PotatiUserVO>() {
		public PotatiUserVO createFromParcel(Parcel in) {
			return new PotatiUserVO(in);
		}

		public PotatiUserVO[] newArray(int size) {
			return new PotatiUserVO[size];
		}
	};
}
