/*
 * Splits a set of avatars into two pages of a fragment pager, ordered by the age of one child. The
 * four-argument constructor puts avatars whose minimum age is above 6 on a teen list and the rest
 * on a kid list, skipping any avatar whose id is not positive. It stores the list matching the
 * child's age at key 0. getItem hands one list and the child's current avatar to a section
 * fragment, and getPageTitle labels positions with the same age test.
 */
package com.weldanor.potati.security.adapter.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.AvatarVO;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.fragment.section.ChildAvatarSectionFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This adapter generate different kind of avatars for each child categories
 */
public class ChildAvatarPagerAdapter extends FragmentPagerAdapter {

    /**
     * Number of pages in the pager
     */
    private final static int PAGES = 2;

    /**
     * Age limit between kid and teen avatars
     */
    private final static int AGE_LIMIT = 6;

    // PROPERTY ////////////////////////////////////////////////////////////////////////////////////

    /**
     * execution context
     */
    private Context       context;
    /**
     * Click child
     */
    private ChildUserVO   child;
    /**
     * List of avatar pages
     */
    private SparseArray<AvatarVO[]> pages;

    // CONSTRUCT ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Construction
     *
     * @param fm fragment manager
     */
    public ChildAvatarPagerAdapter(FragmentManager fm) {
        // Leaves context, child and pages null, yet getItem and getPageTitle read them, so only
        // the four-argument constructor gives a working adapter.
        super(fm);
    }

    /**
     * Construction
     *
     * @param fm      fragment manager
     * @param context execution context
     * @param child   click child
     * @param avatars list of avatar
     */
    public ChildAvatarPagerAdapter(FragmentManager fm, Context context, ChildUserVO child, AvatarVO[] avatars) {
        super(fm);

        this.context = context;
        this.child = child;

        // Keys 0 and 1 are the pager positions; capacity two matches PAGES.
        this.pages = new SparseArray<>(PAGES);

        // Create 2 array
        ArrayList<AvatarVO> page0 = new ArrayList<>();
        ArrayList<AvatarVO> page1 = new ArrayList<>();

        for (AvatarVO avatar : avatars) {
            // The test is strictly greater than 6: ageMin 7 lands on the teen list, ageMin 6 on
            // the kid list, and ids of 0 or below reach neither list.
            if (avatar.id > 0 && avatar.ageMin > AGE_LIMIT) {
                page1.add(avatar);
            } else if (avatar.id > 0) {
                page0.add(avatar);
            }
        }

        // Attach avatars
        if (child.getAge() > AGE_LIMIT) {
            // Example: a child aged 7 sees teen avatars on the first page, while a child aged 6
            // sees kid avatars first.
            this.pages.put(0, page1.toArray(new AvatarVO[page1.size()]));
            this.pages.put(1, page0.toArray(new AvatarVO[page0.size()]));
        } else {
            this.pages.put(0, page0.toArray(new AvatarVO[page0.size()]));
            this.pages.put(1, page1.toArray(new AvatarVO[page1.size()]));
        }
    }

    // FUNCTION ////////////////////////////////////////////////////////////////////////////////////

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        // Args
        Bundle args = new Bundle(PAGES);
        // Both pages receive the same current avatar, whichever list it belongs to.
        args.putParcelable(ChildAvatarSectionFragment.ARG_SELECTION, child.avatar);
        // SparseArray keeps keys sorted, so with keys 0 and 1, valueAt(position) returns the list
        // stored for that position.
        args.putParcelableArray(ChildAvatarSectionFragment.ARG_AVATARS, pages.valueAt(position));

        // Fragment
        Fragment fragment = new ChildAvatarSectionFragment();
        fragment.setArguments(args);

        // Return
        return fragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // Always two pages, even when one list is empty; that page then gets a zero-length array.
        return PAGES;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
     */
    @Override
    public CharSequence getPageTitle(int position) {

        final Locale l = Locale.getDefault();

        // Uses the same age test as the constructor, so each title stays over the list it names.
        if (child.getAge() > AGE_LIMIT) {
            switch (position) {
                case 0:
                    return context.getString(R.string.section_child_avatar_teen).toUpperCase(l);
                case 1:
                    return context.getString(R.string.section_child_avatar_kid).toUpperCase(l);
            }
        } else {
            switch (position) {
                case 0:
                    return context.getString(R.string.section_child_avatar_kid).toUpperCase(l);
                case 1:
                    return context.getString(R.string.section_child_avatar_teen).toUpperCase(l);
            }
        }

        // Reached for any position other than 0 or 1.
        return null;
    }
}
