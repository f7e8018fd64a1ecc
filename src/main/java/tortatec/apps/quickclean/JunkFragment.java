package tortatec.apps.quickclean;

import android.support.v4.app.ListFragment;

/**
 * Junk tab: lists every file that MainActivity's last scan found.
 */
public class JunkFragment extends ListFragment {
  public MainActivity activity;

  /**
   * Called after each scan finishes.
   */
  public void initAdapter() {
    setListAdapter(activity.adapter);
  }
}
