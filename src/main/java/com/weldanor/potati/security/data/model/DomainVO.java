package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Fields have no initializers, so keys missing from the JSON leave strings null and ints 0. Null
 * strings still round-trip through the parcel.
 */
public class DomainVO implements Parcelable
{
    /**
     * The id of the domain
     */
    @SerializedName("id")
    public int id;

    /**
     * The owner of this domain
     */
    @SerializedName("owner")
    public String owner;

    /**
     * The domain name, root domain or maybe ip
     */
    @SerializedName("domain")
    public String domain;

    /**
     * The host name part of the domain
     */
    @SerializedName("host")
    public String host;

    /**
     * The path to this full url
     */
    @SerializedName("path")
    public String path;

    /**
     * The code defining what to do with this domain
     */
    @SerializedName("action")
    public int action;

    /**
     * The priority of this domain
     */
    @SerializedName("priority")
    public int priority;

    public DomainVO()
    {
    }

    /**
     * Read order must match writeToParcel: id, owner, domain, host, path, action, priority.
     */
    public DomainVO(Parcel p)
    {
        this.id = p.readInt();
        this.owner = p.readString();
        this.domain = p.readString();
        this.host = p.readString();
        this.path = p.readString();
        this.action = p.readInt();
        this.priority = p.readInt();
    }

    public static final Parcelable.Creator<DomainVO> CREATOR = new Parcelable.Creator<DomainVO>()
    {
        @Override
        public DomainVO createFromParcel(Parcel parcel)
        {
            return new DomainVO(parcel);
        }

        @Override
        public DomainVO[] newArray(int i)
        {
            return new DomainVO[i];
        }
    };

    @Override
    public String toString()
    {
        // Leaves the id out.
        return getClass().getSimpleName()+": "+owner+", "+domain+", "+host+", "+path+", "+action+", "+priority;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag)
    {
        out.writeInt(this.id);
        out.writeString(this.owner);
        out.writeString(this.domain);
        out.writeString(this.host);
        out.writeString(this.path);
        out.writeInt(this.action);
        out.writeInt(this.priority);
    }
}
