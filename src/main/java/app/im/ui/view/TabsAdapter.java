package app.im.ui.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages of a tabbed screen, one fragment each.
 */
public class TabsAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;
    private final HashMap<Fragment, Long> ids = new HashMap<>();

    public TabsAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        for (Fragment fragment : fragments) ids.put(fragment, (long) ids.size());
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Keyed by the fragment, not its position, so that a page keeps its fragment when the list changes: the first
     * fragments keep their positions as ids, and a fragment added later gets the next unused one.
     */
    @Override
    public long getItemId(int position) {
        Fragment fragment = fragments.get(position);
        if (!ids.containsKey(fragment)) ids.put(fragment, (long) ids.size());
        return ids.get(fragment);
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
