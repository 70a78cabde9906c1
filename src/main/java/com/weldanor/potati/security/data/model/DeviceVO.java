package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * The ViewObject that contains the information of a device added to the child user
 */
public class DeviceVO
{
    /**
     * How the device is called in the list
     */
    @SerializedName("deviceName")
    public String deviceName = "";

    /**
     * The type of the device
     */
    @SerializedName("deviceType")
    public String deviceType = "";

    /**
     * The type of the operating system
     */
    @SerializedName("osType")
    public String osType = "";

    /**
     * The horizontal resolution of the device
     */
    @SerializedName("resolutionX")
    public int resolutionX = 0;
    /**
     * The vertical resolution of the device
     */
    @SerializedName("resolutionY")
    public int resolutionY = 0;
    /**
     * The MAC address of the device
     */
    @SerializedName("macAddress")
    public String macAddress = "";


    /**
     * Unset strings are sent as "" and flashSupport as false, because Gson writes these non-null
     * defaults.
     */
    @SerializedName("brand")
    public String brand = "";
    @SerializedName("model")
    public String model = "";
    @SerializedName("osVersion")
    public String osVersion = "";
    @SerializedName("serial")
    public String serial = "";
    @SerializedName("flashSupport")
    public boolean flashSupport = false;

    public DeviceVO()
    {
    }

    /**
     * Takes eleven positional arguments in field declaration order, several of them Strings.
     * Swapping two of them still compiles but stores values in the wrong fields.
     */
    public DeviceVO(
            String deviceName,
            String deviceType,
            String osType,
            int resolutionX,
            int resolutionY,
            String macAddress,
            String brand,
            String model,
            String osVersion,
            String serial,
            boolean flashSupport)
    {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.osType = osType;
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
        this.macAddress = macAddress;
        this.brand = brand;
        this.model = model;
        this.osVersion = osVersion;
        this.serial = serial;
        this.flashSupport = flashSupport;
    }
}
