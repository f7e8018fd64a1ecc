package tortatec.apps.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

/**
 * Fires once a day. With "autoclean" on in "MyPref" it deletes the system cache and media cache
 * files, as MainActivity's scan finds them.
 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("autoclean", false)) {
      File root = Environment.getExternalStorageDirectory();
      delete(new File(root, "Android/data"), true, false);
      delete(root, false, false);
    }
  }

  /**
   * Deletes every file below dir when system is set, else only the files directly inside it when
   * media is set, that is when dir is a ".thumbnails" or "Profile Pictures" folder.
   */
  private void delete(File dir, boolean system, boolean media) {
    File[] listFile = dir.listFiles();
    if (listFile == null)
      return;
    for (File file : listFile) {
      if (file.isDirectory())
        delete(file, system, file.getName().equalsIgnoreCase(".thumbnails")
            || file.getName().equalsIgnoreCase("Profile Pictures"));
      else if (system || media)
        file.delete();
    }
  }

  public void SetAlarm(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
        new Intent(context, AlarmReceiver.class), 0);
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
        pendingIntent);
  }
}
