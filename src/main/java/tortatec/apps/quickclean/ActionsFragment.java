/*
 * Shows the scan totals kept by MainActivity and runs the deletions that the user confirms. After
 * a scan, MainActivity calls initJunkVal to fill in the counts, the button labels and the
 * last-clean date. Each button opens a confirmation dialog, and its Ok listener starts a
 * background task. CleanTask deletes every file of the chosen category, streaming file names and
 * percentages to the progress bar. It then asks MainActivity to clear its adapter list and rescan,
 * and the rescan calls initJunkVal again. The public cleaning flag lets MainActivity hide its
 * first menu item while a deletion runs, and the fragment shares the "MyPref" preferences with the
 * activity.
 */
package tortatec.apps.quickclean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.numberprogressbar.NumberProgressBar;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import tortatec.apps.utils.FileValues;

/**
 * Registered as the listener for all three buttons and for the auto-clean check box, so onClick
 * dispatches by view id.
 */
public class ActionsFragment extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
  private TextView junkCount, junkCountTitle, junkSizeTitle, junkSize,
      deletingVal, deletingTitle,cleanDate;
  /**
   * Cast from the host activity; the fragment reads the scan lists and counters straight from it,
   * so it works only inside MainActivity.
   */
  private MainActivity activity;
  private Button clean,cleanThumbnail,cleanHistory;
  /**
   * The "MyPref" file shared with MainActivity; here it holds "autoclean" and "cleandate".
   */
  private SharedPreferences sp;
  private LinearLayout infoContainer;
  private NumberProgressBar progressBar;
  @Override
  public View onCreateView(LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.
        layout.actions_layout, container, false);
    // Font loaded from the app's assets and applied below to every label and button.
    Typeface font1 = Typeface.createFromAsset(getActivity().getAssets(),
        "fonts/quattr.ttf");
    junkCount = (TextView) rootView.findViewById(R.id.junkCount);
    junkCountTitle = (TextView) rootView.findViewById(R.id.junkCountTitle);
    junkSize = (TextView) rootView.findViewById(R.id.junkSize);
    junkSizeTitle = (TextView) rootView.findViewById(R.id.junkSizeTitle);
    deletingVal = (TextView) rootView.findViewById(R.id.deletingVal);
    deletingTitle = (TextView) rootView.findViewById(R.id.deletingTitle);
    progressBar = (NumberProgressBar) rootView.findViewById(R.id.progress_bar);
    cleanDate = (TextView)rootView.findViewById(R.id.date);
    infoContainer = (LinearLayout)rootView.findViewById(R.id.infoContainer);
    activity = (MainActivity)getActivity();
    
    clean = (Button)rootView.findViewById(R.id.cleanButton);
    cleanHistory = (Button)rootView.findViewById(R.id.cleanBrowserButton);
    cleanThumbnail = (Button)rootView.findViewById(R.id.cleanThumbnailsButton);
    
    junkCount.setTypeface(font1);
    junkCountTitle.setTypeface(font1);
    junkSize.setTypeface(font1);
    junkSizeTitle.setTypeface(font1);
    clean.setTypeface(font1);
    cleanThumbnail.setTypeface(font1);
    cleanHistory.setTypeface(font1);
    deletingVal.setTypeface(font1);
    deletingTitle.setTypeface(font1);
    cleanDate.setTypeface(font1);
    sp = getActivity().getSharedPreferences("MyPref",
        Context.MODE_PRIVATE);
    
    clean.setOnClickListener(this);
    cleanThumbnail.setOnClickListener(this);
    cleanHistory.setOnClickListener(this);
    CheckBox autoClean = (CheckBox)rootView.findViewById(R.id.autoClean);
    // The stored value is restored before the listener is attached, so this setChecked does not
    // write the value back.
    autoClean.setChecked(sp.getBoolean("autoclean", false));
    autoClean.setOnCheckedChangeListener(this);
    return rootView;
  }

  /**
   * Refreshes the labels from the activity's counters after each scan; it uses the views found in
   * onCreateView, so it must run after that.
   */
  public void initJunkVal() {
    activity = (MainActivity)getActivity();
    junkCount.setText("" + activity.count);
    // The total adds both categories: 3145728 bytes of app data plus 1048576 bytes of thumbnails
    // gives 4194304, which getSize turns into "4MB". junkCount likewise counts the files of both
    // categories.
    junkSize.setText(activity.getSize(activity.byteCount
        + activity.byteCountThumbnail, 0));
    // Each button is disabled when its category totals zero bytes, so a category that holds only
    // empty files also reads as empty.
    if (activity.byteCount == 0) {
      clean.setText("NO SYSTEM CACHE");
      clean.setEnabled(false);
    } else {
      clean.setEnabled(true);
      clean.setText("DELETE SYSTEM CACHE (" + activity.
          getSize(activity.byteCount, 0) + ")");
    }

    if (activity.byteCountThumbnail == 0) {
      cleanThumbnail.setText("NO MEDIA CACHE");
      cleanThumbnail.setEnabled(false);

    } else {
      cleanThumbnail.setEnabled(true);
      cleanThumbnail.setText("DELETE MEDIA CACHE (" + activity.
          getSize(activity.byteCountThumbnail, 0) + ")");
    }
    
    // The date is written by CleanTask.onPostExecute; before the first clean the key is absent,
    // and the label is hidden instead.
    if(sp.contains("cleandate"))
    {
      String d = sp.getString("cleandate", "");
      cleanDate.setText("Last cleaned on "+d);
      cleanDate.setVisibility(TextView.VISIBLE);
    }
    else 
      cleanDate.setVisibility(TextView.INVISIBLE);
  }

  @Override
  public void onClick(View view) {
    // The size in the prompt comes from the last scan, not from a fresh measurement.
    if (view.getId() == R.id.cleanButton) {
      showSweetPrompt("System Cache",activity.
          getSize(activity.byteCount, 0)+" will be freed. Click Ok to continue.",cleanSystemClickListener);
    } else if (view.getId() == R.id.cleanThumbnailsButton) {
      showSweetPrompt("Media Cache",activity.
          getSize(activity.byteCountThumbnail, 0)+" will be freed. Click Ok to continue.",cleanMediaClickListener);
      
    } else if (view.getId() == R.id.cleanBrowserButton) {
      showSweetPrompt("Browser Data","This will delete your browsing history,cache and cookies. Click Ok to continue.",cleanBrowserListener);
    
    }
  }
  /**
   * Builds a two-button dialog; only Ok runs the listener, and Cancel just dismisses it.
   */
  private void showSweetPrompt(String title,String message,SweetAlertDialog.OnSweetClickListener listener)
  {
    SweetAlertDialog mDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
    mDialog.setTitleText(title);
    mDialog.setContentText(message);
    mDialog.showCancelButton(true);
    mDialog.setCancelText("Cancel");
    mDialog.setConfirmText("Ok");
    mDialog.setConfirmClickListener(listener);
    mDialog.show();
  }
  /**
   * Ok closes the dialog and runs CleanTask with 1, the thumbnail list; the date label stays
   * visible but empty until the task writes the new date.
   */
  private SweetAlertDialog.OnSweetClickListener cleanMediaClickListener =  new SweetAlertDialog.OnSweetClickListener() {
    
    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
      sweetAlertDialog.cancel();
      cleanDate.setVisibility(TextView.VISIBLE);
      cleanDate.setText("");
      new CleanTask().execute(1);
      
    }
  };
  /**
   * Same as the media listener but passes 0, which selects the app-data list.
   */
  private SweetAlertDialog.OnSweetClickListener cleanSystemClickListener =  new SweetAlertDialog.OnSweetClickListener() {
    
    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
      sweetAlertDialog.cancel();
      cleanDate.setVisibility(TextView.VISIBLE);
      cleanDate.setText("");
      new CleanTask().execute(0);
      
    }
  };
  private SweetAlertDialog.OnSweetClickListener cleanBrowserListener =  new SweetAlertDialog.OnSweetClickListener() {
    
    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
      sweetAlertDialog.cancel();
      new BrowserCleaner().execute();
      
    }
  };
  /**
   * True from CleanTask's onPreExecute to its onPostExecute; MainActivity.onPrepareOptionsMenu
   * reads it to hide the first menu item during a deletion.
   */
  public boolean cleaning = false;

  /**
   * Takes a category code (0 for app data, 1 for thumbnails) and publishes progress as a file name
   * plus a percentage string.
   */
  private class CleanTask extends AsyncTask<Integer, String, Void> {
    String toastText;

    @Override
    @SuppressLint("NewApi")
    protected void onPreExecute() {
      super.onPreExecute();
      // An alert of infinite duration inside actionsContainer; it stays until onPostExecute
      // cancels all croutons.
      Crouton croton = Crouton.makeText(getActivity(), "DO NOT CLOSE THE APPLICATION",
          Style.ALERT,R.id.actionsContainer);
      croton.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());
      croton.show();
      deletingTitle.setVisibility(TextView.VISIBLE);
      deletingVal.setVisibility(TextView.VISIBLE);
      // Set before the menu is invalidated, so the rebuild sees the flag; all three buttons are
      // disabled, so no second task can start on the same list.
      cleaning = true;
      clean.setEnabled(false);
      cleanHistory.setEnabled(false);
      progressBar.setProgress(0);
      progressBar.setVisibility(NumberProgressBar.VISIBLE);
      cleanThumbnail.setEnabled(false);
      try{
        // Rebuilds the options menu; any exception is swallowed, so a failure only leaves the menu
        // stale.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) 
          getActivity().supportInvalidateOptionsMenu();
        else
          getActivity().invalidateOptionsMenu(); 
      }
      catch(Exception e){}
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      cleaning = false;
      Crouton.cancelAllCroutons();
      progressBar.setVisibility(NumberProgressBar.INVISIBLE);
      progressBar.setProgress(0);
      try{
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) 
          getActivity().supportInvalidateOptionsMenu();
        else
          getActivity().invalidateOptionsMenu(); 
      }
      catch(Exception e){}
      deletingTitle.setVisibility(TextView.INVISIBLE);
      deletingVal.setVisibility(TextView.INVISIBLE);
      // Only the browser button is re-enabled here; the two cache buttons regain their state from
      // initJunkVal once the rescan finishes.
      cleanHistory.setEnabled(true);
      
     
      // The adapter list must be emptied before fetchCache, because the scan appends to it without
      // clearing it.
      activity.fileValuesForAdapter.clear();
      activity.adapter.notifyDataSetChanged();    
      activity.fetchCache("Rescanning", "Please Wait");
      // Formatted in the device's default locale and stored, so initJunkVal can show it after a
      // restart.
      String mydate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
      SharedPreferences.Editor edit = sp.edit();
      edit.putString("cleandate", mydate);
      edit.apply(); 
      cleanDate.setText(mydate);
      cleanDate.setVisibility(TextView.VISIBLE);
      infoContainer.setVisibility(LinearLayout.VISIBLE);
    }

    @Override
    protected void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);
      deletingVal.setText(values[0]);
      // Every publish from doInBackground sends two values, so the bar moves with each file.
      if (values.length == 2)
        progressBar.setProgress(Integer.parseInt(values[1]));

    }

    @Override
    protected Void doInBackground(Integer... params) {
      ArrayList<FileValues> tempListValues = null;

      if (params[0] == 0) {
        tempListValues = activity.fileValues;
        toastText = "System cache deleted successfully";
      } else if (params[0] == 1){
        tempListValues = activity.fileValuesThumbnails;
        toastText = "Media cache deleted successfully";
      }
      
      int size = tempListValues.size();
      // The percentage is computed before the file is deleted: with 4 files the bar shows 0, 25,
      // 50 and 75, never 100. An empty list skips the loop, so no division by zero occurs.
      for (int i = 0; i < size; i++) {
        FileValues tempValue = tempListValues.get(i);
        publishProgress(tempValue.fileName, "" + (i * 100) / size);
        File tempFile = new File(tempValue.filePath);
        tempFile.delete();
        try{
          // The 40 ms pause per file sets a floor on the run time; 500 files take at least 20
          // seconds.
          Thread.sleep(40);
        }
        catch(Exception e){}
      }
      return null;
    }

  }
  /**
   * Clears browser history and searches behind a non-cancelable progress dialog. The toast tells
   * whether that threw.
   */
  private class BrowserCleaner extends AsyncTask<Void,Void,Void>
  {
    SweetAlertDialog loadingSweet;
    Exception error;
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      loadingSweet = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
      loadingSweet.setTitleText("Cleaning");
      loadingSweet.setCancelable(false);
      loadingSweet.setContentText("Deleting your browser history and cache \n Please wait");
      loadingSweet.show();
    }
    @Override
    protected Void doInBackground(Void... params) {
      try{
        // The pause sits inside the try, so an interruption is also recorded in error and reported
        // as a failure.
        Thread.sleep(1000);
        Browser.clearHistory(getActivity().getContentResolver());
        Browser.clearSearches(getActivity().getContentResolver());
      }
      catch(Exception e){ error = e; }
      return null;
    }
    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      loadingSweet.cancel();
      Toast.makeText(getActivity(), error == null ? "Browser data deleted successfully"
          : "Browser data could not be deleted", Toast.LENGTH_SHORT).show();
    }
  }
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean state) {
    // Stores the check box state under "autoclean" as soon as it changes.
    SharedPreferences.Editor edit = sp.edit(); 
    edit.putBoolean("autoclean", state);
    edit.apply();
  }
}
