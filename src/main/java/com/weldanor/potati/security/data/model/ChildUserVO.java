package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The ViewObject that defines a child user from the server
 */
public class ChildUserVO implements Parcelable
{
    /**
     * The id in the server that the child user has been associated
     */
    @SerializedName("id")
    public int id = 0;

    /**
     * The email of the user
     */
    @SerializedName("email")
    public String email = "";

    /**
     * The avatar of the user
     */
    @SerializedName("avatar")
    public AvatarVO avatar = null;

    /**
     * The birthdate of the user
     */
    @SerializedName("birthdate")
    public String birthdate = "";

    /**
     * Cached age in years, where 0 means not computed yet. It has no SerializedName, but Gson
     * still maps it under the key "age".
     */
    private int age = 0;

    /**
     * The gender of the user
     */
    @SerializedName("gender")
    public int gender = 0;

    /**
     * The lastname of the user
     */
    @SerializedName("lastname")
    public String lastname = "";

    /**
     * The Firstname of the user
     */
    @SerializedName("name")
    public String firstname = "";

    /**
     * The username of the user
     */
    @SerializedName("username")
    public String username = "";

    /**
     * The lastmodification date of this user's properties on the server
     */
    @SerializedName("modified")
    public String modified = "";

    public ChildUserVO()
    { }

    /**
     * Computes the age at once, so birthdate must already parse here. id, email and avatar keep
     * their defaults.
     */
    public ChildUserVO(String lastname, String firstname, int gender, String birthdate)
    {
        this.birthdate = birthdate;
        this.gender = gender;
        this.lastname = lastname;
        this.firstname = firstname;
        this.username = "";
        this.modified = "";
        this.age = getAge();
    }

    public ChildUserVO(Parcel p)
    {
        this();

        id = p.readInt();
        email = p.readString();
        // readParcelable needs AvatarVO's class loader. A null avatar written by writeParcelable
        // comes back as null.
        avatar = p.readParcelable(AvatarVO.class.getClassLoader());
        birthdate = p.readString();
        gender = p.readInt();
        lastname = p.readString();
        firstname = p.readString();
        username = p.readString();
        modified = p.readString();
        // Age travels in the parcel, so the receiver keeps the cached value without parsing
        // birthdate again.
        age = p.readInt();
    }

    /**
     * Creator that rebuilds the object from a parcel
     */
    public static final Parcelable.Creator<ChildUserVO> CREATOR = new Parcelable.Creator<ChildUserVO>()
    {
        public ChildUserVO createFromParcel(Parcel in)
        {
            return new ChildUserVO(in);
        }

        public ChildUserVO[] newArray(int size)
        {
            return new ChildUserVO[size];
        }
    };

    public String fullName()
    {
        return firstname+" "+lastname;
    }

    @Override
    public String toString()
    {
        // getAge may parse birthdate, so this can throw when birthdate is empty or malformed.
        return getClass().getSimpleName()+id+": "+firstname+" "+lastname+" ("+getAge()+")";
    }

    public int getAge()
    {
        // A child under one year old yields 0, so the parse repeats on every call.
        if(age==0)
        {
            // A plain date has exactly 10 characters; anything longer is read with the time
            // pattern. An empty or mismatched string makes parseDateTime throw
            // IllegalArgumentException.
            DateTimeFormatter dateFmt = DateTimeFormat.forPattern(birthdate.length()>10?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd");
            DateTime birth = dateFmt.parseDateTime(birthdate);
            // Counts whole years up to now, so the age rises only once the birthday is reached.
            Years years = Years.yearsBetween(birth, new DateTime());
            age = years.getYears();
        }
        return age;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * This writes the fields to parcelable
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // This write order is the parcel layout and must match the Parcel constructor field for
        // field.
        out.writeInt(id);
        out.writeString(email);
        out.writeParcelable(avatar, flags);
        out.writeString(birthdate);
        out.writeInt(gender);
        out.writeString(lastname);
        out.writeString(firstname);
        out.writeString(username);
        out.writeString(modified);
        out.writeInt(age);
    }
}
