/*
 * Holds a date string, a time string and a numeric timestamp that Gson reads from or writes to
 * JSON under the keys date, time and timestamp; toString prints each on its own line.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

public class ServerInfoVO
{

    // Data Members
    @SerializedName("date")
    public String    date;
    @SerializedName("time")
    public String    time;
    @SerializedName("timestamp")
    public long timestamp;
    
    // Construction
    public ServerInfoVO() {
    	
    	// Gson builds the object through this constructor when it has one, so a key absent from
    	// the JSON leaves empty text or zero rather than null.
    	date = "";
    	time = "";
        timestamp = 0;
    }
    
    public ServerInfoVO(String date, String time, long timestamp) {
    	
    	this.date = date;
    	this.time = time;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
		
    	String dataString 
        = "ServerInfoVO:"                   + "\n"
    	+ "date: "            + date        + "\n"
    	+ "time: "            + time        + "\n"
    	+ "timestamp: "       + timestamp;
		
        return dataString;
	}
}
