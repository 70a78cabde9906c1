/*
 * Keeps six timestamps for the account, avatars, system domains, user domains and user lock, plus
 * a server delay, and moves them between Android parcels, Joda date strings and plain longs. The
 * overloads that take a delay subtract it from the stored value before returning or formatting it,
 * and toString passes in the stored serverDelay. The lock date can be set directly, parsed from
 * "yyyy-MM-dd HH:mm:ss" text, or computed from a software status as its creation time plus its
 * trial length. writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.weldanor.potati.security.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldanor.potati.security.util.time.TimeUtil;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The entity that contains the dates in which the account, avatars, domains and
 * lock have been updated
 */
public class DbInfoVO implements Parcelable
{

    /**
     * Formatting drops the time of day by using the date-only pattern, while parsing expects the
     * full date-and-time pattern.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Subtracted directly from the millisecond timestamps below, so it has to be in the same unit.
     */
    private int serverDelay = 0;
    /**
     * Each date field counts milliseconds since the epoch, since it comes from getMillis and is
     * passed to the formatter's print(long).
     */
    private long dateAccount = 0;
    private long dateAvatars = 0;
    private long dateDomainsSystem = 0;
    private long dateDomainsUser = 0;
    private long dateLockUser = 0;

    public DbInfoVO()
    {
    }

    public DbInfoVO(
            int serverDelay,
            long dateAccount,
            long dateAvatars,
            long dateDomainsSystem,
            long dateDomainsUser,
            long dateLockUser)
    {
        this.serverDelay = serverDelay;
        this.dateAccount = dateAccount;
        this.dateAvatars = dateAvatars;
        this.dateDomainsSystem = dateDomainsSystem;
        this.dateDomainsUser = dateDomainsUser;
        this.dateLockUser = dateLockUser;
    }

    /**
     * Reads back the one int and five longs in exactly the order writeToParcel writes them, and
     * any change to one side breaks the other.
     */
    public DbInfoVO(Parcel in)
    {
        this.serverDelay = in.readInt();
        this.dateAccount = in.readLong();
        this.dateAvatars = in.readLong();
        this.dateDomainsSystem = in.readLong();
        this.dateDomainsUser = in.readLong();
        this.dateLockUser = in.readLong();
    }

    public int getServerDelay()
    {
        return this.serverDelay;
    }

    public void setSeverDelay(int delay)
    {
        this.serverDelay = delay;
    }

    public long getDateAccount()
    {
        return this.dateAccount;
    }

    /**
     * Unlike the domain and lock string getters, this formats the raw value without subtracting
     * any delay.
     */
    public String getDateAccountAsString()
    {
        DateTimeFormatter dateFmt = DateTimeFormat.forPattern(DATE_PATTERN);
        return dateFmt.print(getDateAccount());
    }

    /**
     * For example, a dateAccount of 10000 with a delay of 2500 gives 7500.
     */
    public long getDateAccount(int delay)
    {
        return this.dateAccount-delay;
    }

    public void setDateAccount(long date)
    {
        this.dateAccount =  date;
    }

    public long getDateAvatars()
    {
        return this.dateAvatars;
    }

    public long getDateAvatars(int delay)
    {
        return this.dateAvatars-delay;
    }

    public void setDateAvatars(long date)
    {
        this.dateAvatars =  date;
    }

    public long getDateDomainsSystem()
    {
        return this.dateDomainsSystem;
    }

    public long getDateDomainsSystem(int delay)
    {
        return this.dateDomainsSystem-delay;
    }

    /**
     * The result is formatted in the formatter's default time zone, so a subtraction that crosses
     * midnight changes the printed day.
     */
    public String getDateDomainsSystemAsString(int delay)
    {
        DateTimeFormatter dateFmt = DateTimeFormat.forPattern(DATE_PATTERN);
        return dateFmt.print(getDateDomainsSystem(delay));
    }

    public void setDateDomainsSystem(long date)
    {
        this.dateDomainsSystem =  date;
    }

    public long getDateDomainsUser()
    {
        return this.dateDomainsUser;
    }

    public long getDateDomainsUser(int delay)
    {
        return this.dateDomainsUser-delay;
    }

    public String getDateDomainsUserAsString(int delay)
    {
        DateTimeFormatter dateFmt = DateTimeFormat.forPattern(DATE_PATTERN);
        return dateFmt.print(getDateDomainsUser(delay));
    }

    public void setDateDomainsUser(long date)
    {
        this.dateDomainsUser =  date;
    }

    public long getDateLockUser()
    {
        return this.dateLockUser;
    }

    public long getDateLockUser(int delay)
    {
        return this.dateLockUser-delay;
    }

    public String getDateLockUserString(int delay)
    {
        DateTimeFormatter dateFmt = DateTimeFormat.forPattern(DATE_PATTERN);
        return dateFmt.print(getDateLockUser(delay));
    }

    public void setDateLockUser(long date)
    {
        this.dateLockUser =  date;
    }

    /**
     * Joda throws IllegalArgumentException when the text does not match "yyyy-MM-dd HH:mm:ss".
     */
    public void setDateLockUser(String date)
    {
        DateTimeFormatter dateFmt = DateTimeFormat.forPattern(DATE_TIME_PATTERN);
        this.dateLockUser =  dateFmt.parseDateTime(date).getMillis();
    }

    public void setDateLockUser(SoftwareStatusVO softwareStatus)
    {
        DateTimeFormatter dateFmt = DateTimeFormat.forPattern(DATE_TIME_PATTERN);
        // The creation time is parsed to milliseconds, and the trial length, converted with
        // TimeUtil.daysToMillis, is added to it.
        this.dateLockUser =  dateFmt.parseDateTime(softwareStatus.created).getMillis() + TimeUtil.daysToMillis(softwareStatus.baseTrial);
    }

    @Override
    public DbInfoVO clone()
    {
        // Builds a new instance through the full constructor and does not call super.clone, so the
        // class does not need Cloneable.
        return new DbInfoVO(
                this.serverDelay,
                this.dateAccount,
                this.dateAvatars,
                this.dateDomainsSystem,
                this.dateDomainsUser,
                this.dateLockUser
        );
    }

    @Override
    public String toString()
    {
        // The raw numbers are printed next to the formatted dates, and the domain and lock dates
        // are shifted by the stored serverDelay.
        return getClass().getSimpleName()+": "+"\n"+
                "delay: "+serverDelay+"\n"+
                "account: "+dateAccount+"\n"+
                "avatars: "+dateAvatars+"\n"+
                "domains syst: "+dateDomainsSystem+" :: "+getDateDomainsSystemAsString(serverDelay)+"\n"+
                "domains user: "+dateDomainsUser+" :: "+getDateDomainsUserAsString(serverDelay)+"\n"+
                "date lock: "+dateLockUser+" :: "+getDateLockUserString(serverDelay);
    }

    /**
     * Methods for the Parcelable interface
     */
    public static final Creator<DbInfoVO> CREATOR = new Creator<DbInfoVO>()
    {
        public DbInfoVO createFromParcel(Parcel in)
        {
            return new DbInfoVO(in);
        }

        public DbInfoVO[] newArray(int size)
        {
            return new DbInfoVO[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the int and the five longs in the same order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel out, int flag)
    {
        out.writeInt(this.serverDelay);
        out.writeLong(this.dateAccount);
        out.writeLong(this.dateAvatars);
        out.writeLong(this.dateDomainsSystem);
        out.writeLong(this.dateDomainsUser);
        out.writeLong(this.dateLockUser);
    };
}
