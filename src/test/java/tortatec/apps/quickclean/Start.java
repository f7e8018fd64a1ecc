/*
 * Copies a host folder named by -Dstorage into Robolectric's external storage, launches
 * MainActivity, and waits until the scan result is on screen. It then prints the action bar
 * subtitle, every visible text of the tab strip and the Actions page, and every junk row, and
 * renders the whole window to a PNG. Without the property the app runs over empty storage.
 */
package tortatec.apps.quickclean;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric launches MainActivity, as Android would, over a copy of the folder given
 * by -Dstorage in external storage, then prints what the screen shows and draws it to
 * target/screen.png. Run: mvn -q test -Dtest=Start -Dstorage=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    Path storage = Environment.getExternalStorageDirectory().toPath();
    // Without -Dstorage the external storage is left as it is.
    if (System.getProperty("storage") != null) {
      Path from = new File(System.getProperty("storage")).toPath();
      try (Stream<Path> paths = Files.walk(from)) {
        for (Path path : (Iterable<Path>) paths::iterator) {
          // Files.walk visits a folder before what it holds; a file additionally gets its parent
          // folders made before it is copied.
          if (!Files.isDirectory(path))
            Files.createDirectories(storage.resolve(from.relativize(path)).getParent());
          Files.copy(path, storage.resolve(from.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Waits at most 100 rounds, about 5 s of real sleep and 50 s of looper time, until the Actions
    // page exists and the junk count text has been filled.
    for (int i = 0; i < 100 && (activity.actionsFragment.getView() == null
        || ((TextView) activity.findViewById(R.id.junkCount)).length() == 0); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }
    System.out.println("Action bar: " + activity.getSupportActionBar().getSubtitle());
    print("Tab", activity.slidingTab);
    print("Actions", (ViewGroup) activity.actionsFragment.getView());
    // Rows are read from the adapter itself, so all of them print whether or not the Junk list has
    // laid them out.
    for (int i = 0; i < activity.adapter.getCount(); i++)
      System.out.println("Junk: " + activity.adapter.getItem(i).fileName + " "
          + activity.adapter.getItem(i).fileSize);
    View decor = activity.getWindow().getDecorView();
    // The window already has its laid out size; NATIVE graphics mode makes draw produce real
    // pixels.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so the target folder must already exist
    // there.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /**
   * Walks the view tree depth first and prints only visible TextViews, buttons included, so hidden
   * lines such as an unused date are left out.
   */
  private void print(String what, ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof ViewGroup)
        print(what, (ViewGroup) child);
      else if (child instanceof TextView && child.getVisibility() == View.VISIBLE)
        System.out.println(what + ": " + ((TextView) child).getText());
    }
  }
}
