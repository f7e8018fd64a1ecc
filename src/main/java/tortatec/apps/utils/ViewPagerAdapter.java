/*
 * Serves the two fragments the caller built, Actions at index 0 and Junk at 1, with titles at the
 * same indices; getCount follows the fragment array, so both arrays must keep the same length.
 */
package tortatec.apps.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Holds the Actions tab and the Junk tab.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
  private Fragment[] fragments;
  private String[] titles = { "Actions", "Junk" };

  public ViewPagerAdapter(FragmentManager fm, Fragment actions, Fragment junk) {
    super(fm);
    fragments = new Fragment[] { actions, junk };
  }

  @Override
  public Fragment getItem(int position) {
    return fragments[position];
  }

  @Override
  public int getCount() {
    return fragments.length;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles[position];
  }
}
