package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Account payload exchanged as JSON through Gson. Each key comes from SerializedName, so Java
 * field names can change but the keys must stay as the server sends them. Gson builds the object
 * through the no-arg constructor, so keys missing from the JSON keep "" or 0 here.
 */
public class AccountVO
{
    /**
     * The id of the app
     */
    @SerializedName("appIdentifier")
    public String appId = "";

    /**
     * The id assigned to the user
     */
    @SerializedName("userid")
    public int userId = 0;

    /**
     * The id assigned to the account inside the user
     */
    @SerializedName("accountid")
    public int accountId = 0;

    /**
     * The affiliate code of this user
     */
    @SerializedName("affiliate")
    public String affiliateCode = "";

    /**
     * The serialnumber of the user registered
     */
    @SerializedName("serial")
    public String serialNumber = "";

    /**
     * The nickname the user wants to be identified with
     */
    @SerializedName("userNickname")
    public String userNickname = "";

    /**
     * The email of the user
     */
    @SerializedName("userEmail")
    public String userEmail = "";

    /**
     * The prefix of the user, Mr. or Ms.
     */
    @SerializedName("userPrefix")
    public String userPrefix = "";

    /**
     * The password of the user
     */
    @SerializedName("userPass")
    public String userPassword = "";

    /**
     * The lastname of the user
     */
    @SerializedName("userLastname")
    public String userLastname = "";

    /**
     * The Firstname of the user
     */
    @SerializedName("userFirstname")
    public String userFirstname = "";

    /**
     * The username of the user
     */
    @SerializedName("userUsername")
    public String userName = "";

    /**
     * The password of the account belonging to this user
     */
    @SerializedName("accountPass")
    public String accountPassword = "";

    /**
     * The name of the account belonging to this user
     */
    @SerializedName("accountName")
    public String accountName = "";

    /**
     * The locale code of the app
     */
    @SerializedName("localeCode")
    public String localeCode = "";

    /**
     * The id of the secret question of the user
     */
    @SerializedName("secretquestionId")
    public int secretquestionId = 0;

    /**
     * The answer to the secret question of the user
     */
    @SerializedName("secretquestionAnswer")
    public String secretquestionAnswer = "";

    /**
     * The subscription flag for partners
     */
    @SerializedName("subscription_partners")
    public int subscriptionPartners = 0;

    /**
     * The subscription flag for the user itself
     */
    @SerializedName("subscription_self")
    public int subscriptionSelf = 0;

    /**
     * Prints one field per line in a fixed order that differs from the declaration order. The int
     * fields print as their plain numbers.
     */
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ":" +"\n"+
                "appId: "+appId+"\n"+
                "accoundId: "+accountId+"\n"+
                "userId: "+userId+"\n"+
                "localeCode: "+localeCode+"\n"+
                "accountName: "+accountName+"\n"+
                "accountPassword: "+accountPassword+"\n"+
                "userNickname: "+userNickname+"\n"+
                "userFirstname: "+userFirstname+"\n"+
                "userLastname: "+userLastname+"\n"+
                "userPassword: "+userPassword+"\n"+
                "userPrefix: "+userPrefix+"\n"+
                "userEmail: "+userEmail+"\n"+
                "serialNumber: "+serialNumber+"\n"+
                "affiliateCode: "+affiliateCode+"\n"+
                "secretquestionId: "+secretquestionId+"\n"+
                "secretquestionAnswer: "+secretquestionAnswer+"\n"+
                "subscriptionSelf: "+subscriptionSelf+"\n"+
                "subscriptionPartners: "+subscriptionPartners;
    }
}
