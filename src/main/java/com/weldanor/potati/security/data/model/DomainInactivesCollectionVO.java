/*
 * Holds the int array that Gson maps from the key "array", and joins its values with commas for
 * display.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

public class DomainInactivesCollectionVO
{
    @SerializedName("array")
    public int[] source;

    public DomainInactivesCollectionVO()
    {
        source = new int[0];
    }

    public DomainInactivesCollectionVO(int[] source)
    {
        this.source = source;
    }

    public int size()
    {
        return source.length;
    }

    @Override
    public String toString()
    {
        String res = "";
        for(int v : source)
        {
            res += (","+v);
        }
        // Each value is prefixed with a comma and the first character is cut off at the end, so
        // {3,7} builds ",3,7" and returns "3,7". An empty array returns "".
        return res.isEmpty() ? res : res.substring(1);
    }
}
