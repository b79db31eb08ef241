/*
 * Hosts the app under Robolectric with native graphics on a 360 × 640 dp screen, after giving the
 * device a GPS fix and completing the service start and binding the application requested. show()
 * drives the main looper for about 15 seconds per screen, prints the text of each visible TextView
 * in depth-first order and renders the decor view into a PNG.
 */
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlera.skyweather.activities.MainActivity;
import com.dorlera.skyweather.service.NotifyService;
import com.dorlera.skyweather.ui.WeatherMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import weatherserver.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app as Android would. The application class from the manifest is created by the
 * host, then the launcher WeatherMainActivity, then the earlier version's MainActivity. Prints each screen's text
 * and writes a screenshot of each to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server must answer before the application's threads fetch weather.
        WeatherServer.ensureStarted();
        // The platform's part: the device knows its position, and the service the application started is created
        // and its binder handed to the application's connection.
        Application app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known fix is available to any query without a listener update, and the enabled
        // provider lets it be read.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The intent the application started while being created; building the service from it and
        // handing its binder over plays the platform's part.
        Intent started = shadowOf(app).getNextStartedService();
        Service service = Robolectric.buildService(NotifyService.class, started).create().get();
        // Every bound connection gets the same service's binder, as a single running service would
        // give.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(started.getComponent(), service.onBind(started));
        }
        show(Robolectric.buildActivity(WeatherMainActivity.class).setup().get(), "WeatherMainActivity");
        show(Robolectric.buildActivity(MainActivity.class).setup().get(), "MainActivity");
    }

    private static void show(Activity activity, String name) throws Exception {
        // 150 rounds of idle plus a 100 ms sleep give background threads about 15 seconds to post
        // results before the screen is read.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        // The bitmap takes the laid-out size of the decor view, which the screen qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // mkdirs does nothing when the folder already exists.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start/" + name + ".png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
