/*
 * Wraps the list of avatars that Gson maps from the key "array", and passes add, get and size
 * straight through to that list.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The collection of the Avatars
 */
public class AvatarCollectionVO
{
    @SerializedName("array")
    public List<AvatarVO> avatars;

    public AvatarCollectionVO()
    {
        avatars = new ArrayList<>();
    }

    public AvatarCollectionVO(List<AvatarVO> avatars)
    {
        // The given list is stored as is, so later changes to it show through this collection.
        this.avatars = avatars;
    }

    public boolean add(AvatarVO object)
    {
        return avatars.add(object);
    }

    public AvatarVO get(int id)
    {
        return avatars.get(id);
    }

    public int size()
    {
        return avatars.size();
    }

    @Override
    public String toString()
    {
        // Prints only the class name and the count, for example "AvatarCollectionVO: 3".
        return getClass().getSimpleName()+": "+size();
    }
}
