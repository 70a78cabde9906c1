package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Bookmark exchanged as JSON via Gson and passed between Android components as a Parcelable.
 */
public class BookmarkVO implements Parcelable
{
    /**
     * The id of the object
     */
    @SerializedName("id")
    public int id = 0;

    /**
     * The id of the child assigned to the bookmark
     */
    @SerializedName("childId")
    public int childId = 0;

    /**
     * The url of this bookmark
     */
    @SerializedName("url")
    public String url = "";

    /**
     * The title of the page of this bookmark
     */
    @SerializedName("title")
    public String title = "";

    /**
     * The image of the screenshot of this bookmark
     */
    @SerializedName("screenshot")
    public String screenshot = "";

    /**
     * The id of the content service to associate to the bookmark
     */
    @SerializedName("contentId")
    public int contentId = 0;

    /**
     * The id of the activity
     */
    @SerializedName("activityId")
    public int activityId = 0;

    /**
     * Gson and the Parcel constructor both start from here, so fields keep their "" and 0 defaults
     * until overwritten.
     */
    public BookmarkVO()
    {
    }

    public BookmarkVO(Parcel p)
    {
        this();
        id = p.readInt();
        childId = p.readInt();
        url = p.readString();
        title = p.readString();
        screenshot = p.readString();
        contentId = p.readInt();
        activityId = p.readInt();
    }

    public static final Creator<BookmarkVO> CREATOR = new Creator<BookmarkVO>()
    {
        @Override
        public BookmarkVO createFromParcel(Parcel parcel)
        {
            return new BookmarkVO(parcel);

        }

        @Override
        public BookmarkVO[] newArray(int i)
        {
            return new BookmarkVO[i];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order here is the parcel layout and must match the Parcel constructor: id,
        // childId, url, title, screenshot, contentId, activityId.
        out.writeInt(id);
        out.writeInt(childId);
        out.writeString(url);
        out.writeString(title);
        out.writeString(screenshot);
        out.writeInt(contentId);
        out.writeInt(activityId);
    }
}
