/*
 * Carries an error's type, title, description and code, filled either by Gson from the keys shown
 * or by hand through the three-argument constructor.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

public class ErrorVO
{
    /**
     * Mapped from the JSON key "_type", and empty unless the server sends it.
     */
    @SerializedName("_type")
    public String type = "";

    @SerializedName("title")
    public String title = "";

    @SerializedName("description")
    public String description = "";

    @SerializedName("code")
    public String code = "";

    public ErrorVO()
    {
    }

    public ErrorVO(String title, String description, String code)
    {
        // Errors built through this constructor always get the type "custom", while instances
        // filled by Gson keep the server's value or the empty default.
        this.type ="custom";
        this.title = title;
        this.description = description;
        this.code = code;
    }

    @Override
    public String toString()
    {
        return "ErrorVO:"+"\n"+
                "type: "+type+"\n"+
                "title: "+title+"\n"+
                "description: "+description+"\n"+
                "code: "+code;
    }
}
