/*
 * Supplies ViewPager pages from a list of tab listeners, each of which must also be an
 * AfvTabFragment for getItem's cast to succeed. The list size is the page count, and each tab's
 * own title is its page title.
 */
package aca.libs.adapters;

import aca.libs.listeners.AfvTabFragmentListener;
import aca.libs.ui.AfvTabFragment;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class AfvPageFragmentAdapter extends FragmentPagerAdapter {

    private final List<AfvTabFragmentListener> tabs;

    public AfvPageFragmentAdapter(FragmentManager fm, List<AfvTabFragmentListener> tabs) {
        super(fm);
        this.tabs = tabs;
    }

    @Override
    public AfvTabFragment getItem(int position) {
        return (AfvTabFragment) getTab(position);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public String getPageTitle(int position) {
        return tabs.get(position).getTabTitle();
    }

    public AfvTabFragmentListener getTab(int position) {
        return tabs.get(position);
    }

}
