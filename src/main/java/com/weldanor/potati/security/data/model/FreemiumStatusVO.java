/*
 * Holds a usage allowance status decoded by Gson: day and week counters, a reset value, flags on
 * whether use is allowed and whether offers are shown, and a redirect string. No field has an
 * initializer, so keys missing from the JSON leave null strings, zero ints and false booleans.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

public class FreemiumStatusVO {
    @SerializedName("_type")
    public String _type;
    @SerializedName("type")
    public String type;
    @SerializedName("delayDay")
    public int delayDay;
    @SerializedName("useDay")
    public int useDay;
    @SerializedName("leftDay")
    public int leftDay;
    @SerializedName("delayWeek")
    public int delayWeek;
    @SerializedName("useWeek")
    public int useWeek;
    @SerializedName("leftWeek")
    public int leftWeek;
    @SerializedName("reset")
    public int reset;
    @SerializedName("isFreemium")
    public boolean isFreemium;
    @SerializedName("isOffTrial")
    public boolean isOffTrial;
    @SerializedName("canUse")
    public boolean canUse;
    @SerializedName("whyCannot")
    public boolean whyCannot;
    @SerializedName("showOffers")
    public boolean showOffers;
    @SerializedName("redirect")
    public String redirect;
}
