/*
 * Collects map items in a list created empty, so add works on a new instance and Gson writes the
 * list under array.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the key/value pairs sent under the JSON key "array".
 */
public class MapCollectionVO
{
    @SerializedName("array")
    public List<MapItemVO> items;

    public MapCollectionVO()
    {
        items = new ArrayList<>();
    }

    public boolean add(MapItemVO object)
    {
        return items.add(object);
    }
}
