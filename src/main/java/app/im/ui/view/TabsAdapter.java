package app.im.ui.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of a tabbed screen, one fragment each.
 */
public class TabsAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    public TabsAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /** Keyed by the fragment, not its position, so that a page keeps its fragment when the list changes. */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragments.get(position));
    }

    /** The fragment's place in the list now, or none once it has left the list. */
    @Override
    public int getItemPosition(Object object) {
        int position = fragments.indexOf(object);
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public ArrayList<Fragment> getFragmentList() {
        return fragments;
    }
}
