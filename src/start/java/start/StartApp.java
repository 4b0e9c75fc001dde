/*
 * Runs the app end to end under Robolectric against a local ServerStandIn. The server starts
 * first, and its root URL is stored under root_url before the activity is built. The method then
 * drives the main looper until the web view has loaded a page, prints the MAIN log entries and the
 * loaded URL, and renders the activity's window to a PNG. The finally block stops the server on
 * every path.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import accessibility.util.Logger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import app.core.AppPrefs;

import com.zenrorel.android.R;
import com.zenrorel.main.MyApplication;
import com.zenrorel.main.ZenroRelActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.ServerStandIn;

/**
 * The app's start for the README's start command (not part of the test run): the server stand-in,
 * then MyApplication and the main screen under Robolectric. Prints the setup steps and the loaded
 * page, and draws the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ServerStandIn server = ServerStandIn.start(0);
        System.out.println("Server stand-in: " + server.getRootUrl());
        try {
            // commit writes synchronously, so the URL is stored before the activity is built and
            // reads its preferences.
            AppPrefs.getAppPrefs().edit().putString("root_url", server.getRootUrl()).commit();
            ZenroRelActivity activity = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
            WebView webView = activity.findViewById(R.id.web_view);
            // Posted work on Robolectric's main looper runs only when it is idled, so the loop
            // idles it every 20 ms until a URL is loaded and fails after 30 seconds.
            for (long end = System.currentTimeMillis() + 30000; shadowOf(webView).getLastLoadedUrl() == null; Thread.sleep(20)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("The start page was not loaded");
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Logger.LogEntry entry : Logger.getInstance().getEntries()) {
                if (entry.tag.equals("MAIN")) {
                    System.out.println(entry.message);
                }
            }
            System.out.println("Loaded page: " + shadowOf(webView).getLastLoadedUrl());

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            View screen = activity.getWindow().getDecorView();
            // Measuring and laying out the decor view at the display size gives it a size to draw
            // into before draw is called.
            screen.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
            // The NATIVE graphics mode set on the class is what lets this Bitmap receive real
            // pixels from draw.
            Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen drawn to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
