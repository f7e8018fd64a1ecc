/*
 * Drives MainActivity under Robolectric over files written into the emulated external storage,
 * then checks screen texts, files left on disk and the "MyPref" preferences. Background tasks go
 * to a paused executor, so nothing runs off the main thread until settle drains it together with
 * the main looper. A test writes files with put, launches with start, then acts through clicks,
 * dialog answers, menu items and fired alarms. Calling start again in one test launches a fresh
 * activity over the same storage and preferences, which is how persistence is checked.
 */
package tortatec.apps.quickclean;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Launches MainActivity over files put into external storage and uses it as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickCleanTest {
  /**
   * Queued AsyncTask work runs only when runAll is called, which lets a test look at the screen
   * while a task is still pending.
   */
  private final PausedExecutorService executor = new PausedExecutorService();
  private File storage;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void setUp() {
    // Must be in place before any activity starts, or its tasks would not land on the paused
    // executor.
    ShadowPausedAsyncTask.overrideExecutor(executor);
    storage = Environment.getExternalStorageDirectory();
  }

  private File put(String path, int size) throws IOException {
    File file = new File(storage, path);
    // Missing folders are made first; each file holds only zero bytes, so only its path and size
    // matter.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[size]);
    return file;
  }

  private void start() {
    // setup takes the activity through create, start, resume and visible; the scan it starts is
    // still queued, hence settle.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    settle();
  }

  /** Runs the queued background work and the main looper, animations included, until both rest. */
  private void settle() {
    // Repeats until a pass runs no queued task, so work that a finished task posts to the main
    // thread, or queues again in the background, is also run.
    do
      shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    while (executor.runAll() > 0);
  }

  private TextView view(int id) {
    return (TextView) activity.findViewById(id);
  }

  /**
   * The button must open a dialog; the answer is then clicked inside the latest dialog shown.
   */
  private void click(int button, int answer) {
    activity.findViewById(button).performClick();
    ShadowDialog.getLatestDialog().findViewById(answer).performClick();
  }

  private SharedPreferences pref() {
    return activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
  }

  private boolean refreshVisible() {
    // The options menu lives on the appcompat action bar toolbar, so the refresh item's visibility
    // is read from there.
    Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    return toolbar.getMenu().findItem(R.id.refresh).isVisible();
  }

  @Test
  public void startScansAndShowsBothKindsOfCache() throws IOException {
    // a.tmp lies under Android/data and counts as system cache; t.jpg and p.jpg lie directly in a
    // media folder, 100 + 200 = 300B of media cache; d.jpg is one folder deeper and song.mp3 is in
    // neither, so the count is 3.
    put("Android/data/app/cache/a.tmp", 1536);
    put("DCIM/.thumbnails/t.jpg", 100);
    put("WhatsApp/Profile Pictures/p.jpg", 200);
    put("DCIM/.thumbnails/deeper/d.jpg", 50);
    put("Music/song.mp3", 70);
    start();

    // Both free and total space must appear as a number with an optional unit suffix, free first.
    assertTrue(activity.getSupportActionBar().getSubtitle().toString()
        .matches("\\d+T?[KMG]?B / \\d+T?[KMG]?B \\(Free/Total\\)"));
    assertEquals("Actions", ((TextView) activity.slidingTab.getChildAt(0)).getText());
    assertEquals("Junk", ((TextView) activity.slidingTab.getChildAt(1)).getText());
    assertEquals("3", view(R.id.junkCount).getText().toString());
    // 1536 bytes, 1.5KB, is shown rounded to 2KB.
    assertEquals("2KB", view(R.id.junkSize).getText().toString());
    assertEquals("DELETE SYSTEM CACHE (2KB)", view(R.id.cleanButton).getText().toString());
    assertEquals("DELETE MEDIA CACHE (300B)", view(R.id.cleanThumbnailsButton).getText().toString());
    // With no clean done yet, the date line is kept hidden.
    assertEquals(View.INVISIBLE, view(R.id.date).getVisibility());
    activity.slidingTab.getChildAt(1).performClick();
    assertEquals(1, activity.viewPager.getCurrentItem());
    assertTrue(activity.slidingTab.getChildAt(1).isSelected());
    ListView list = activity.junkFragment.getListView();
    assertEquals(3, list.getAdapter().getCount());
    // Row 0 is the system cache file, whose size appears as the row's second line.
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("a.tmp", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    assertEquals("2KB", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // A configuration change recreates the activity; the count must be shown again after the new
    // scan settles.
    controller.configurationChange(landscape);
    settle();
    assertEquals("3", view(R.id.junkCount).getText().toString());
  }

  @Test
  public void emptyStorageDisablesBothCacheButtons() {
    // With empty storage the scan finds nothing, so both cache buttons say so and refuse clicks.
    start();
    assertEquals("0", view(R.id.junkCount).getText().toString());
    assertEquals("NO SYSTEM CACHE", view(R.id.cleanButton).getText().toString());
    assertFalse(view(R.id.cleanButton).isEnabled());
    assertEquals("NO MEDIA CACHE", view(R.id.cleanThumbnailsButton).getText().toString());
    assertFalse(view(R.id.cleanThumbnailsButton).isEnabled());
  }

  @Test
  public void alarmIsScheduledOnFirstLaunchOnly() {
    start();
    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager alarms = shadowOf(alarmManager);
    assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
    assertTrue(pref().getBoolean("tortatec.apps.alarmset", false));
    // The alarm is cancelled so that an empty list after the second launch proves that launch
    // scheduled nothing, the "alarmset" flag being already true.
    alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
    start();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void refreshFindsFileAddedAfterStart() throws IOException {
    // Thirty rows make the Junk list long enough to fling before the refresh.
    for (int i = 0; i < 30; i++)
      put("Android/data/app/" + i + ".tmp", 10);
    start();
    activity.slidingTab.getChildAt(1).performClick();
    put("Android/data/app/new.tmp", 10);
    activity.junkFragment.getListView().fling(5000);
    shadowOf(activity).clickMenuItem(R.id.refresh);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    settle();
    // The refresh rescans storage, so the file added after launch raises the count from 30 to 31
    // in both the text and the list.
    assertEquals("31", view(R.id.junkCount).getText().toString());
    assertEquals(31, activity.junkFragment.getListView().getAdapter().getCount());
  }

  @Test
  public void rateOpensMarket() {
    start();
    Intent market = new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=tortatec.apps.quickclean"));
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
    // With activity checks on, startActivity only succeeds for an intent that has resolve info,
    // here just the market one.
    shadowOf(activity.getApplication()).checkActivities(true);
    shadowOf(activity).clickMenuItem(R.id.rate);
    assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void displayCalibrationOpensWebPageWhereNothingHandlesMarket() {
    start();
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
        "http://play.google.com/store/apps/details?id=bully.games.displaycalibrationpro"));
    // Only the web address resolves, so a market intent would find no handler; the started intent
    // must carry the web address.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
    shadowOf(activity.getApplication()).checkActivities(true);
    shadowOf(activity).clickMenuItem(R.id.dispcalib);
    assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void deletingSystemCacheKeepsMediaCacheAndShowsCleanDate() throws IOException {
    File system = put("Android/data/app/cache/a.tmp", 10);
    File media = put("DCIM/.thumbnails/t.jpg", 10);
    start();
    click(R.id.cleanButton, cn.pedant.SweetAlert.R.id.confirm_button);
    // Only the main looper runs here, not the queued delete, so the screen is checked mid-clean:
    // refresh hidden, progress bar shown.
    shadowOf(getMainLooper()).idle();
    assertFalse(refreshVisible());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
    settle();

    assertFalse(system.exists());
    // A system cache clean must leave media cache files in place.
    assertTrue(media.exists());
    assertTrue(refreshVisible());
    assertEquals("NO SYSTEM CACHE", view(R.id.cleanButton).getText().toString());
    String date = pref().getString("cleandate", null);
    // The shown date is the "cleandate" string stored in preferences.
    assertEquals("Last cleaned on " + date, view(R.id.date).getText().toString());
    // A fresh launch must read the stored date back and show the line.
    start();
    assertEquals("Last cleaned on " + date, view(R.id.date).getText().toString());
    assertEquals(View.VISIBLE, view(R.id.date).getVisibility());
  }

  @Test
  public void deletingMediaCacheKeepsOtherFiles() throws IOException {
    File system = put("Android/data/app/a.tmp", 10);
    File thumbnail = put("DCIM/.thumbnails/t.jpg", 10);
    File picture = put("WhatsApp/Profile Pictures/p.jpg", 10);
    File music = put("Music/song.mp3", 10);
    start();
    click(R.id.cleanThumbnailsButton, cn.pedant.SweetAlert.R.id.confirm_button);
    settle();
    assertFalse(thumbnail.exists());
    assertFalse(picture.exists());
    // A media cache clean leaves the system cache file and a file in neither kind of folder.
    assertTrue(system.exists());
    assertTrue(music.exists());
    assertEquals("NO MEDIA CACHE", view(R.id.cleanThumbnailsButton).getText().toString());
  }

  @Test
  public void cancelDeletesNothing() throws IOException {
    File system = put("Android/data/app/a.tmp", 10);
    start();
    click(R.id.cleanButton, cn.pedant.SweetAlert.R.id.cancel_button);
    settle();
    assertTrue(system.exists());
    // Cancelling neither deletes the file nor stores a clean date.
    assertFalse(pref().contains("cleandate"));
  }

  @Test
  public void browserCleanEndsInToast() {
    start();
    click(R.id.cleanBrowserButton, cn.pedant.SweetAlert.R.id.confirm_button);
    // The dialog open while the browser clean runs cannot be dismissed by the user.
    assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    settle();
    assertEquals("Browser data deleted successfully", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void autoCleanToggleIsKept() {
    start();
    CheckBox autoClean = (CheckBox) activity.findViewById(R.id.autoClean);
    assertFalse(autoClean.isChecked());
    autoClean.performClick();
    // One click both checks the box and stores "autoclean" at once.
    assertTrue(pref().getBoolean("autoclean", false));
    start();
    assertTrue(((CheckBox) activity.findViewById(R.id.autoClean)).isChecked());
  }

  @Test
  public void scheduledAlarmDeletesBothCachesOnlyWithAutoCleanOn() throws IOException {
    File system = put("Android/data/app/cache/a.tmp", 10);
    File thumbnail = put("DCIM/.thumbnails/t.jpg", 10);
    File picture = put("WhatsApp/Profile Pictures/p.jpg", 10);
    File deeper = put("DCIM/.thumbnails/deeper/d.jpg", 10);
    File music = put("Music/song.mp3", 10);
    start();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(getMainLooper()).idle();
    // With "autoclean" off, the daily alarm deletes nothing.
    assertTrue(system.exists() && thumbnail.exists() && picture.exists());

    activity.findViewById(R.id.autoClean).performClick();
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(getMainLooper()).idle();
    // With it on, files under Android/data and files directly in a media folder go.
    assertFalse(system.exists() || thumbnail.exists() || picture.exists());
    // d.jpg sits one folder below .thumbnails, whose name is not a media folder name, and song.mp3
    // is in neither kind, so both stay.
    assertTrue(deeper.exists() && music.exists());
  }

  @Test
  public void getSizeRoundsIntoUnits() {
    // The activity is built without a lifecycle, since getSize is called as a plain method.
    MainActivity main = new MainActivity();
    assertEquals("1023B", main.getSize(1023, 0));
    assertEquals("2KB", main.getSize(1536, 0));
    // 1048500 bytes is just below 1024 × 1024, about 1023.9KB, yet reads 1MB, so a value that
    // rounds up to 1024 moves to the next unit.
    assertEquals("1MB", main.getSize(1048500, 0));
    // 1 << 40 bytes is 1024 to the fourth power, which reaches the TB unit.
    assertEquals("1TB", main.getSize(1L << 40, 0));
  }
}
