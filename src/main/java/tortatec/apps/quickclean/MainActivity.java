/*
 * Scans external storage for cache files in two categories and hosts the two-tab pager that shows
 * and cleans them. fetchCache resets the counters and starts CacheFetcher. Its background step
 * walks the app-data tree and then the whole storage for thumbnail folders, filling fileValues,
 * fileValuesThumbnails and the shared adapter list. Back on the main thread, it hands the list to
 * JunkFragment and the totals to ActionsFragment. Callers must empty fileValuesForAdapter first,
 * because the scan only appends to it. ActionsFragment reads the public lists and counters
 * directly and triggers a rescan after each deletion.
 */
package tortatec.apps.quickclean;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.ArrayList;

import tortatec.apps.utils.AlarmReceiver;
import tortatec.apps.utils.FileValues;
import tortatec.apps.utils.MyAdapter;
import tortatec.apps.utils.SlidingTabLayout;
import tortatec.apps.utils.ViewPagerAdapter;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {
  /**
   * Per-category scan results: app-data files and thumbnail files. count covers both categories,
   * while byteCount covers only app data.
   */
  public ArrayList<FileValues> fileValues, fileValuesThumbnails;
  public int count = 0;
  public long byteCount = 0;
  /**
   * The union of both categories that backs MyAdapter; each entry carries type 0 or 1.
   */
  public ArrayList<FileValues> fileValuesForAdapter;
  MyAdapter adapter;
  SlidingTabLayout slidingTab;
  ViewPager viewPager;
  ViewPagerAdapter slidingAdapter;
  ActionsFragment actionsFragment;
  JunkFragment junkFragment;
  public long byteCountThumbnail = 0;
  private String curTitle;
  private String curMsg;
  AlarmReceiver alrmReceiver;
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    try{
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0B2F3A")));
    }
    catch(Exception e){}
    
    // Keeps the display on for as long as this window is shown, including during long scans and
    // deletions.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 

    fileValues = new ArrayList<FileValues>();
    fileValuesThumbnails = new ArrayList<FileValues>();
    fileValuesForAdapter = new ArrayList<FileValues>();
    SharedPreferences pref = getSharedPreferences("MyPref",MODE_PRIVATE);
    // The alarm is registered only on the first launch; afterwards the stored flag skips it.
    if(!pref.contains("tortatec.apps.alarmset"))
    { 
      alrmReceiver = new AlarmReceiver(); 
      alrmReceiver.SetAlarm(this);
      SharedPreferences.Editor edit = pref.edit();
      edit.putBoolean("tortatec.apps.alarmset", true);
      edit.apply();
    }
    
    adapter = new MyAdapter(this, fileValuesForAdapter);

    actionsFragment = new ActionsFragment();
    junkFragment = new JunkFragment();
    slidingTab = (SlidingTabLayout) findViewById(R.id.tabs);
    slidingTab.setDistributeEvenly(true);
    viewPager = (ViewPager) findViewById(R.id.pager);
    // A limit of 3 exceeds the two pages, so neither fragment's view is torn down when it is off
    // screen.
    viewPager.setOffscreenPageLimit(3);
    slidingAdapter = new ViewPagerAdapter(getSupportFragmentManager(),
        actionsFragment,
        junkFragment);
    viewPager.setAdapter(slidingAdapter);
    slidingTab.setViewPager(viewPager);
    junkFragment.activity = this;
    // Initial scan; the adapter list was just created empty, so no clear is needed.
    fetchCache("Scanning", "Please Wait");
    // StatFs.getAvailableBytes and getTotalBytes exist only from API 18 onward, hence the version
    // gate.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
      getStorageData();
    
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    Crouton.cancelAllCroutons();
  }

  @SuppressLint("NewApi")
  public void getStorageData() {
    // Free and total bytes of the external storage volume, shown for example as "12GB / 32GB
    // (Free/Total)".
    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
        .getAbsolutePath());
    long bytesfree = statFs.getAvailableBytes();
    long bytesTotal = statFs.getTotalBytes();

    getSupportActionBar().setSubtitle(
        (getSize(bytesfree, 0) + " / " + getSize(bytesTotal, 0))
            + " (Free/Total)");
  }

  /**
   * Stores the dialog texts for CacheFetcher and zeroes the totals before the task starts, so
   * counts from an earlier scan don't carry over.
   */
  public void fetchCache(String title, String message) {    
    curTitle = title;
    curMsg = message;
    count = 0;
    byteCount = 0;
    byteCountThumbnail = 0;
    new CacheFetcher().execute();
  }

  /**
   * Runs on the background thread. The second walk starts at the storage root, where files count
   * only inside the named thumbnail folders.
   */
  public void getCache() {
    File android = new File(Environment.getExternalStorageDirectory()
        .getPath() + "/Android/data");
    walkdir(android);
    File thumbnails = new File(Environment.getExternalStorageDirectory()
        .getPath());
    walkdirForThumbnails(thumbnails, false);
  }

  // Only files inside ".thumbnails" or "Profile Pictures" directories are collected
  public void walkdirForThumbnails(File dir, boolean inMediaFolder) {
    // listFiles returns null for an unreadable directory or a non-directory, and such entries are
    // skipped.
    File[] listFile = dir.listFiles();
    if (listFile != null) {
      for (int i = 0; i < listFile.length; i++) {
        if (listFile[i].isDirectory()) {
          if (listFile[i].getName().equalsIgnoreCase(".thumbnails")
              || listFile[i].getName().equalsIgnoreCase("Profile Pictures")) {
            // The flag is not inherited: a subfolder of a thumbnail folder is walked with false
            // unless it bears one of the two names itself, so only files directly inside such a
            // folder count.
            walkdirForThumbnails(listFile[i], true);
          }
          else
            walkdirForThumbnails(listFile[i], false);
        } else {
          if(inMediaFolder)
          {
            byteCountThumbnail += listFile[i].length();
            count++;

            fileValuesThumbnails.add(new FileValues(listFile[i].getName(),
                getSize(listFile[i].length(), 0), listFile[i].getPath(), 1));
            fileValuesForAdapter.add(new FileValues(listFile[i].getName(),
                getSize(listFile[i].length(), 0), listFile[i].getPath(),1));
          }
        }
      }
    }
  }

  /**
   * Collects every regular file below dir at any depth and adds each file's size and count to the
   * activity-wide totals.
   */
  public void walkdir(File dir) {
    File[] listFile = dir.listFiles();
    if (listFile != null) {
      for (int i = 0; i < listFile.length; i++) {
        if (listFile[i].isDirectory()) {
          walkdir(listFile[i]);
        } else {
          byteCount += listFile[i].length();
          count++;
          fileValues.add(new FileValues(listFile[i].getName(), getSize(
              listFile[i].length(), 0), listFile[i].getPath(), 0));
          fileValuesForAdapter.add(new FileValues(listFile[i].getName(),
              getSize(listFile[i].length(), 0), listFile[i].getPath(), 0));
        }
      }
    }
  }

  /**
   * Divides by 1024 with rounding and steps up one unit per call until the value drops below 1024.
   * For example, 1536 becomes round(1.5)=2, which gives "2KB", and 1048000 becomes
   * round(1023.44)=1023, which gives "1023KB". Past unit 4 the number carries no suffix.
   */
  public String getSize(long sizeBytes, int unit) {
    if (sizeBytes < 1024)
      return unit == 0 ? sizeBytes + "B" : unit == 1 ? sizeBytes + "KB"
          : unit == 2 ? sizeBytes + "MB" : unit == 3 ? sizeBytes + "GB"
              : unit == 4 ? sizeBytes + "TB" : sizeBytes + "";
    else
      return getSize(Math.round(sizeBytes / 1024f), unit + 1);
  }

  @Override
  protected void onResume() {
    super.onStart();
  }

  @Override
  public void onClick(View v) {
  }

  /**
   * Runs one scan behind a progress dialog and then refreshes both fragments.
   */
  private class CacheFetcher extends AsyncTask<Void, Void, Void> {

    SweetAlertDialog loadingSweet;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      loadingSweet = new SweetAlertDialog(MainActivity.this,
          SweetAlertDialog.PROGRESS_TYPE);
      loadingSweet.setTitleText(curTitle);
      loadingSweet.setContentText(curMsg);
      // The category lists are cleared here, on the main thread, before the scan refills them;
      // clearing the adapter list is left to the caller.
      fileValues.clear();
      fileValuesThumbnails.clear();
      // The scan fills the adapter's list on a background thread, so the list view lets go of it
      // until initAdapter hands it back.
      junkFragment.setListAdapter(null);
      loadingSweet.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
      getCache();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      loadingSweet.cancel();
      // Both fragments are refreshed on the main thread only after the dialog closes.
      junkFragment.initAdapter();
      actionsFragment.initJunkVal();
    }

  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The first menu item is hidden while ActionsFragment reports a deletion; CleanTask
    // invalidates the menu at its start and end, so this check runs again.
    if(!actionsFragment.cleaning)
      menu.getItem(0).setVisible(true);
    else menu.getItem(0).setVisible(false);
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    if(id == R.id.refresh)
    {
      // Clears the shared list first, because the scan appends to it.
      fileValuesForAdapter.clear();
      fetchCache("Scanning", "Please Wait");
    }
    else if(id == R.id.rate)
    {
      Uri rateUri = Uri
        .parse("market://details?id=tortatec.apps.quickclean");
    Intent goTomarket = new Intent(Intent.ACTION_VIEW, rateUri);
    // Opens the store app through its market URI; if no app handles that, it falls back to the
    // store's web page.
    try {
      startActivity(goTomarket);
    } catch (ActivityNotFoundException e) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri
          .parse("http://play.google.com/store/apps/details?id=tortatec.apps.quickclean")));
    }
    }
    else if(id == R.id.dispcalib)
    {
      
    Uri rateUri = Uri
      .parse("market://details?id=bully.games.displaycalibrationpro");
  Intent goTomarket = new Intent(Intent.ACTION_VIEW, rateUri);
  try {
    startActivity(goTomarket);
  } catch (ActivityNotFoundException e) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri
        .parse("http://play.google.com/store/apps/details?id=bully.games.displaycalibrationpro")));
  }
    }
    else handled = super.onOptionsItemSelected(item);
    return handled;
  }
}
