/*
 * Holds a parent account's id, names, email, role, prefix and secret question id. It is decoded by
 * Gson and passed between Android components as a Parcelable. The JSON key for nickname is
 * "nickName", with a capital N, while the field name is all lowercase.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ParentUserVO implements Parcelable {

	@SerializedName("id")
	public int id = 0;
	@SerializedName("nickName")
	public String nickname = "";
	@SerializedName("firstname")
	public String firstname = "";
	@SerializedName("lastname")
	public String lastname = "";
	@SerializedName("email")
	public String email = "";
	@SerializedName("userrole")
	public String userrole = "";
	@SerializedName("prefix")
	public String prefix = "";
	@SerializedName("secretquestionId")
	public int secretquestionId = 0;

	public ParentUserVO() {
	}

	/**
	 * Reads one int, six strings, then one int, in the same order writeToParcel writes them; any
	 * change must be made on both sides.
	 */
	public ParentUserVO(Parcel p) {
		this();
		this.id = p.readInt();
		this.nickname = p.readString();
		this.firstname = p.readString();
		this.lastname = p.readString();
		this.email = p.readString();
		this.userrole = p.readString();
		this.prefix = p.readString();
		this.secretquestionId = p.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeString(nickname);
		p.writeString(firstname);
		p.writeString(lastname);
		p.writeString(email);
		p.writeString(userrole);
		p.writeString(prefix);
		p.writeInt(secretquestionId);
	}

	public static final Parcelable.Creator<ParentUserVO> CREATOR = new Parcelable.Creator<ParentUserVO>() {
		public ParentUserVO createFromParcel(Parcel in) {
			return new ParentUserVO(in);
		}

		public ParentUserVO[] newArray(int size) {
			return new ParentUserVO[size];
		}
	};

}
