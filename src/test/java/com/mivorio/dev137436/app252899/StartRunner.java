/*
 * Drives one app screen under Robolectric with native graphics on a 360x640dp xhdpi device and
 * reports what that screen shows. The single test resolves the screen class from a system
 * property, builds it, and gives Host and the main looper time to run. It can then tap a list row
 * and the next screen's play button, measures and draws the window, prints its texts and writes a
 * PNG.
 */
package com.mivorio.dev137436.app252899;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (left out of the test run): starts the launcher screen named by -Dactivity (default
 * Rss83159) as a user's tap would, lets its services and main looper run for -Dseconds (default
 * 5), prints what the screen shows and writes target/screenshots/NAME.png. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String name = System.getProperty("activity", "Rss83159");
        // The name is resolved inside this test's own package, so -Dactivity=Foo loads
        // com.mivorio.dev137436.app252899.Foo.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        // Host.hostPlayers is called before the activity is built.
        Host.hostPlayers(60000);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // The condition never holds, so only the time limit ends the wait: -Dseconds=5 gives 5000
        // ms.
        Host.runUntil(() -> false, 1000L * Integer.getInteger("seconds", 5));
        // -Dtap=N taps list row N (then -Dplay taps the next screen's play button) and shows the
        // screen that the tap starts.
        if (System.getProperty("tap") != null) {
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The row's view holder must already be bound, so N must be a position the list has
            // laid out.
            list.findViewHolderForAdapterPosition(Integer.getInteger("tap")).itemView.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The intent's component names the screen that the tap started, and the intent is
            // passed on so the new screen gets its extras.
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            // The short class name starts with a dot for a class in the app's package, so
            // ".Player" becomes "Player".
            name = next.getComponent().getShortClassName().substring(1);
            Host.runUntil(() -> false, 2000);
            if (System.getProperty("play") != null) {
                activity.findViewById(R.id.play).performClick();
                // Each pass gives Host 50 ms and the main looper 100 ms; with 5 seconds this makes
                // 50 passes, or 5000 ms of looper time.
                for (int i = 0; i < 10 * Integer.getInteger("seconds", 5); i++) {
                    Host.runUntil(() -> false, 50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
            }
        }

        View root = activity.getWindow().getDecorView();
        // 720x1280 pixels is the configured 360x640dp at xhdpi's factor of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("== " + name + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a RecyclerView, the list rows, get "- " as their prefix, which their
                // own descendants then carry.
                print(((ViewGroup) view).getChildAt(i), view.getClass().getSimpleName().contains("RecyclerView") ? "- " : indent);
            }
        }
    }
}
