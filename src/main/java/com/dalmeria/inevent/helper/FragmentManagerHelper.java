/*
 * Manual back-stack navigation for support fragments. Pushes name each back-stack entry after the
 * fragment being replaced, so peeking the top entry finds the fragment to return to. onPause and
 * onResume are called by hand around the replace and the pop.
 */
package com.dalmeria.inevent.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentManagerHelper {

    /**
     * Returns null when the stack is empty or the top entry has no name.
     */
    public static Fragment peekBackStack(FragmentManager fragmentManager) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
            String tag = backStackEntry.getName();
            if (tag != null) {
                Fragment top = fragmentManager.findFragmentByTag(tag);
                return top;
            }
        }
        return null;
    }

    public static void pushStackAndPause(Fragment currentFragment, FragmentManager fragmentManager, int container, Fragment fragmentToAdd, String tagOfFragmentToAdd) {
        // Adding new Fragment on screen and backstack.
        fragmentManager.beginTransaction().replace(container, fragmentToAdd, tagOfFragmentToAdd).addToBackStack(currentFragment.getTag()).commit();

        // Pausing the replaced fragment
        currentFragment.onPause();
    }

    public static void popBackStackAndResume(FragmentManager fragmentManager) {
        Fragment previousFragment = peekBackStack(fragmentManager);
        // The fragment is peeked before popping because the entry and its name are gone
        // afterwards.
        fragmentManager.popBackStackImmediate();
        if (previousFragment != null) {
            previousFragment.onResume();
        }
    }

    // pos is origin pos. Should call it with 0 if expecting return to first fragment
    public static void popBackStackAndResume(FragmentManager fragmentManager, int pos) {
        // Pops until the count is at most pos. With 3 entries and pos 1, it pops twice. The > 0
        // test makes a negative pos stop at an empty stack.
        while (fragmentManager.getBackStackEntryCount() > pos && fragmentManager.getBackStackEntryCount() > 0) {
            popBackStackAndResume(fragmentManager);
        }
    }
}
