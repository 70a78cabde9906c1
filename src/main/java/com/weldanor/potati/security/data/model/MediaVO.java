/*
 * Gson model of one avatar media that also travels between Android components as a Parcelable,
 * writing and reading its two strings in the same order.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One media of an avatar: a key naming its kind (e.g. "avatar.picture.medium") and its url.
 */
public class MediaVO implements Parcelable
{
    /**
     * The kind of the media
     */
    @SerializedName("key")
    public String key;

    /**
     * The address of the media
     */
    @SerializedName("url")
    public String url;

    public MediaVO()
    {
    }

    /**
     * Read order must match writeToParcel: key, url.
     */
    public MediaVO(Parcel p)
    {
        this.key = p.readString();
        this.url = p.readString();
    }

    /**
     * Used by the platform to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<MediaVO> CREATOR = new Parcelable.Creator<MediaVO>()
    {
        @Override
        public MediaVO createFromParcel(Parcel parcel)
        {
            return new MediaVO(parcel);
        }

        @Override
        public MediaVO[] newArray(int i)
        {
            return new MediaVO[i];
        }
    };

    @Override
    public int describeContents()
    {
        // No file descriptors inside, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag)
    {
        // Written in the order the parcel constructor reads them; null strings come back as null.
        out.writeString(this.key);
        out.writeString(this.url);
    }
}
