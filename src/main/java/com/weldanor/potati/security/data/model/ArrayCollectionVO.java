/*
 * Holds a Gson-mapped array under the key "array" and lets it grow one element at a time. Each add
 * copies every element into a list, appends the new one and turns the list back into an array, so
 * size always matches the array length.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayCollectionVO
{
    @SerializedName("array")
    public Object[] source;

    public ArrayCollectionVO()
    {
        source = new Object[0];
    }

    public ArrayCollectionVO(Object[] source)
    {
        this.source = source;
    }

    public boolean add(Object object)
    {
        List<Object> lst = new ArrayList<>();
        for(Object obj : source)
        {
            lst.add(obj);
        }
        lst.add(object);
        // The field now points at a new array one element longer, so any reference to the old
        // array keeps the old contents.
        source = lst.toArray();
        return size()>0;
    }

    public Object get(int id)
    {
        // An index at or past the length returns null instead of throwing, but a negative index
        // still fails on the array access.
        return id<size()?(source[id]):null;
    }

    public int size()
    {
        return source.length;
    }

    @Override
    public String toString()
    {
        return Arrays.toString(source);
    }
}
