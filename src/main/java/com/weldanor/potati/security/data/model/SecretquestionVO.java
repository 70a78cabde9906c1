/*
 * Holds a secret question's id, status, label, email and value. It is decoded by Gson and passed
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel use the
 * same order: two ints, then label, email and value.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SecretquestionVO implements Parcelable {

	@SerializedName("id")
	public int id = 0;
	@SerializedName("status")
	public int status = 0;
	@SerializedName("label")
	public String label = "";
	@SerializedName("email")
	public String email = "";
	@SerializedName("value")
	public String value = "";

	public SecretquestionVO() {
	}

	public SecretquestionVO(int id, int status, String label, String email, String value) {
		this.id = id;
		this.status = status;
		this.label = label;
		this.email = email;
		this.value = value;
	}

	/**
	 * Sets only id and email; status stays 0, and label and value stay empty strings.
	 */
	public SecretquestionVO(int id, String email) {
		this();
		this.id = id;
		this.email = email;
	}

	public SecretquestionVO(Parcel p) {
		this();
		this.id = p.readInt();
		this.status = p.readInt();
		this.label = p.readString();
		this.email = p.readString();
		this.value = p.readString();
	}

	/**
	 * Joins id and label with a dot, so id 3 with label "Pet" gives "3. Pet".
	 */
	@Override
	public String toString() {
		return id + ". " + label;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeInt(status);
		p.writeString(label);
		p.writeString(email);
		p.writeString(value);
	}

	public static final Parcelable.Creator<SecretquestionVO> CREATOR = new Parcelable.Creator<SecretquestionVO>() {
		public SecretquestionVO createFromParcel(Parcel in) {
			return new SecretquestionVO(in);
		}

		public SecretquestionVO[] newArray(int size) {
			return new SecretquestionVO[size];
		}
	};

}
