package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The ViewObject that defines the Avatars from the server
 */
public class AvatarVO implements Parcelable
{
    /**
     * The id of the avatar
     */
    @SerializedName("id")
    public int id = 0;

    /**
     * The name of the avatar, to reference when needed
     */
    @SerializedName("code")
    public String code = "none";

    /**
     * The display name of the avatar
     */
    @SerializedName("name")
    public String name = "";

    /**
     * The maximum age a child must have to be shown this avatar
     */
    @SerializedName("ageunder")
    public int ageMax = 0;

    /**
     * The minimum age a child must have to be shown this avatar
     */
    @SerializedName("ageover")
    public int ageMin = 0;

    /**
     * The medias of the avatar
     */
    @SerializedName("medias")
    public List<MediaVO> medias;

    public AvatarVO()
    {
        medias = new ArrayList<>();
    }

    /**
     * Stores medias as given rather than copying it.
     */
    public AvatarVO(int id, String code, String name, int ageMin, int ageMax, List<MediaVO> medias)
    {
        this.id = id;
        this.code = code;
        this.name = name;
        this.ageMin = ageMin;
        this.ageMax = ageMax;
        this.medias = medias;
    }

    /**
     * Reads must follow the exact order and types of writeToParcel; a mismatch shifts every later
     * field. this() runs first so medias is a fresh list.
     */
    public AvatarVO(Parcel p)
    {
        this();

        id = p.readInt();
        code = p.readString();
        name = p.readString();
        ageMin = p.readInt();
        ageMax = p.readInt();
        // readTypedList fills the existing list that this() created.
        p.readTypedList(medias, MediaVO.CREATOR);
    }

    /**
     * Creator that rebuilds the object from a parcel
     */
    public static final Parcelable.Creator<AvatarVO> CREATOR = new Parcelable.Creator<AvatarVO>()
    {
        public AvatarVO createFromParcel(Parcel in)
        {
            return new AvatarVO(in);
        }

        public AvatarVO[] newArray(int size)
        {
            return new AvatarVO[size];
        }
    };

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
        // This write order is the parcel layout and must change together with the Parcel
        // constructor. Here ageMin comes before ageMax, unlike the order in which the fields are
        // declared.
        out.writeInt(id);
        out.writeString(code);
        out.writeString(name);
        out.writeInt(ageMin);
        out.writeInt(ageMax);
        out.writeTypedList(medias);
    }

    @Override
    public String toString()
    {
        // Leaves out the ages and medias.
        return getClass().getSimpleName()+": "+"\n"+
                "id: "+id+"\n"+
                "code: "+code+"\n"+
                "name: "+name;
    }
}
