/*
 * Wraps the fragment currently shown in MainActivity so that fragment navigation can consume a
 * back press. onBackPressed first pops the fragment's own child back stack, then its parent's, and
 * returns false only when neither has an entry, which leaves the press to the activity.
 */
package app.main.listener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Tells MainActivity which fragment is attached to it, so that back first pops that fragment's
 * own child back stack (forum browsing) before the activity's.
 */
public class FragmentAttachListener {
    public final Fragment fragment;

    public FragmentAttachListener(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Pops one entry of the attached fragment's child back stack, else of its parent's; false when
     * both are empty.
     */
    public boolean onBackPressed() {
        // A missing or detached fragment consumes nothing, so the press falls through to the
        // activity.
        if (fragment == null || !fragment.isAdded()) {
            return false;
        }
        FragmentManager childManager = fragment.getChildFragmentManager();
        if (childManager.getBackStackEntryCount() > 0) {
            childManager.popBackStack();
            return true;
        }
        // A fragment that is itself on its parent's child back stack (a sub-forum) goes back there.
        Fragment parent = fragment.getParentFragment();
        if (parent != null && parent.getChildFragmentManager().getBackStackEntryCount() > 0) {
            parent.getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
