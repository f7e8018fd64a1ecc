/*
 * Builds one text tab per page of a ViewPager's adapter and keeps the tabs in step with the pager:
 * a tap on a tab sends the pager to that tab's index, and every page change re-marks which tab is
 * selected and colored. setDistributeEvenly must be called before setViewPager, because the layout
 * params are chosen while the tabs are built. Tab index and page index are the same number
 * throughout.
 */
package tortatec.apps.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page title. A tap on a tab shows its page, and the tab of
 * the page shown is marked.
 */
public class SlidingTabLayout extends LinearLayout implements View.OnClickListener,
    ViewPager.OnPageChangeListener {
  /**
   * When true each tab gets width 0 and weight 1, so all tabs share the strip's width equally; it
   * is read only while setViewPager builds tabs.
   */
  private boolean distributeEvenly;
  private ViewPager viewPager;

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setDistributeEvenly(boolean distributeEvenly) {
    this.distributeEvenly = distributeEvenly;
  }

  public void setViewPager(ViewPager viewPager) {
    this.viewPager = viewPager;
    // Old tabs go first, so that child index keeps matching page index for onClick and
    // onPageSelected.
    removeAllViews();
    PagerAdapter adapter = viewPager.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      TextView tab = new TextView(getContext());
      tab.setText(adapter.getPageTitle(i));
      tab.setGravity(Gravity.CENTER);
      tab.setTextColor(Color.WHITE);
      tab.setPadding(32, 0, 32, 0);
      tab.setOnClickListener(this);
      addView(tab, distributeEvenly ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
          : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
    viewPager.addOnPageChangeListener(this);
    // Marks the current page's tab at once, since no page change event comes for the page already
    // shown.
    onPageSelected(viewPager.getCurrentItem());
  }

  @Override
  public void onClick(View tab) {
    // The tabs are the only children and were added in page order, so a tab's child index is its
    // page.
    viewPager.setCurrentItem(indexOfChild(tab));
  }

  @Override
  public void onPageSelected(int position) {
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).setSelected(i == position);
      getChildAt(i).setBackgroundColor(i == position ? Color.parseColor("#2E7D96") : Color.TRANSPARENT);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }
}
