// Stand-in for the phone's GPS receiver (a device), not part of the app: Robolectric plays the
// phone. It starts MainActivity as the phone does, reads a track file given by -Dtrack (one fix a
// line: "latitude; longitude; bearing; accuracy; satellites visible; satellites in use", or "swipe"
// for a swipe across the map), sends each fix with its GNSS status through the shadow
// LocationManager one second apart, prints the current log file and writes a PNG of the screen to
// the path given by -Dpicture.
package com.midevex.tracktor_gps_guide;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsReceiver
{
    @Test
    public void drive() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("track"))))
        {
            String[] f = line.split(";");
            if (line.trim().equals("swipe"))
                swipe(activity._map);
            else if (f.length == 6)
                send(activity, Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]),
                        Float.parseFloat(f[3]), Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()));
        }
        System.out.print(new String(Files.readAllBytes(Paths.get(activity._path.RootPath(), "currentpath.txt"))));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("picture")))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void send(MainActivity activity, double latitude, double longitude, float bearing, float accuracy,
                     int visible, int inUse)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setBearing(bearing);
        location.setAccuracy(accuracy);
        location.setTime(SystemClock.currentGnssTimeClock().millis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 0; i < visible; i++)
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < inUse, false, 0, false, 0);

        ShadowLocationManager manager = shadowOf(activity._locationManager);
        manager.simulateLocation(location);
        manager.simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void swipe(View map)
    {
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 300, 0));
    }
}
