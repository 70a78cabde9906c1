package com.weldanor.potati.security.adapter.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.fragment.section.HomeSectionFragment;

import java.util.Locale;

/**
 * Adapter use for the ViewPager in the home activity.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    /**
     * A list of childrens child
     */
    private ChildUserVO[] children;

    // ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Construction without children
     *
     * @param fm Fragment Manager
     */
    public HomePagerAdapter(FragmentManager fm) {
        // An empty array rather than null, so getCount yields a single placeholder page and the
        // length checks below hold.
        super(fm);

        // No children
        children = new ChildUserVO[0];
    }

    /**
     * @param fm       Fragment MAnager
     * @param children list of child
     */
    public HomePagerAdapter(FragmentManager fm, ChildUserVO[] children) {
        super(fm);

        this.children = children;
    }

    /**
     * Get all children
     *
     * @return All children user
     */
    public ChildUserVO[] getChildren() {
        return children;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentPagerAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Placeholder page when there is no child
        if (position >= children.length) {
            // The placeholder page keeps the default id, which is its position.
            return super.getItemId(position);
        }
        // FragmentPagerAdapter builds its fragment tag from this id. Using the child id ties a
        // cached fragment to the child instead of to its slot.
        return children[position].id;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt(HomeSectionFragment.POSITION, position);

        if (position < children.length) {
            // The placeholder page gets only "position" and no "child".
            args.putParcelable(HomeSectionFragment.CHILD, children[position]);
        }

        Fragment fragment = new HomeSectionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Find the position of the child in the adapter array
     *
     * @param child Child to match
     * @return Position of the matched child (-1 if not)
     */
    public int getItemPosition(ChildUserVO child) {
        // This overloads PagerAdapter.getItemPosition(Object) instead of overriding it. Matching
        // is by id only, and the first match wins.
        int size = children.length;
        for (int i = 0; i < size; ++i) {
            if (children[i].id == child.id) {
                return i;
            }
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // At least one page, so the pager still shows the placeholder when there are no children.
        return children.length > 0 ? children.length : 1;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
     */
    @Override
    public CharSequence getPageTitle(int position) {
        final Locale l = Locale.getDefault();

        if (position < children.length)
            return children[position].firstname.toUpperCase(l);

        // The placeholder page has no title.
        return null;
    }
}
