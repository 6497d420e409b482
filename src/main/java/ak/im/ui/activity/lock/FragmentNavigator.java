package ak.im.ui.activity.lock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Shows pages (fragments) over a lock screen, in the lock screen's front container, and removes
 * them again. A page is known by its tag, so a page that is shown already is not added twice.
 */
public class FragmentNavigator {
    private final FragmentManager fragmentManager;

    public FragmentNavigator(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Adds a new page of class cls, with args as its arguments, to the container containerId.
     */
    public void startFrame(int containerId, Class<? extends Fragment> cls, String tag, Bundle args) {
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }
        Fragment fragment;
        try {
            fragment = cls.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create page " + cls.getName(), e);
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        fragmentManager.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
    }

    public void stopFrame(Fragment fragment) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
}
