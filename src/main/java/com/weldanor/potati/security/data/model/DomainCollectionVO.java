/*
 * Wraps the list of domains that Gson maps from the key "array", and passes add, get and size
 * straight through to that list.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DomainCollectionVO
{
    @SerializedName("array")
    public List<DomainVO> domains;

    public DomainCollectionVO()
    {
        domains = new ArrayList<>();
    }

    public DomainCollectionVO(List<DomainVO> domains)
    {
        // The given list is kept by reference rather than copied, so any change to it shows
        // through this collection.
        this.domains = domains;
    }

    public boolean add(DomainVO object)
    {
        return domains.add(object);
    }

    public DomainVO get(int id)
    {
        return domains.get(id);
    }

    public int size()
    {
        return domains.size();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName()+": "+size();
    }
}
