/*
 * Starts MainActivity through Robolectric and feeds it GpsReceiver fixes, each with a GNSS status
 * and one second of main-looper time, plus a swipe. It then destroys the activity and starts a new
 * one, which must resume the same path from currentpath.txt.
 */
package com.midevex.tracktor_gps_guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startRecordsTheDriveAndAStartAgainResumesIt() throws IOException
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Scale 8 comes from the 100 + 100 widths; MapViewTest gets 24 from 300 + 300.
        assertEquals(8, activity._map.getMapScale(), 0);
        assertSame(activity._path, activity._map._path);

        // The first fix arrives with marking off, so it is logged with 0; 0. The swipe turns
        // marking on, and the later fixes carry the 100 widths.
        GpsReceiver.send(activity, 55, 25, 0, 3, 9, 7);
        GpsReceiver.swipe(activity._map);
        GpsReceiver.send(activity, 55.00001, 25, 0, 3, 9, 7);
        GpsReceiver.send(activity, 55.00002, 25, 0, 3, 8, 6);
        // The marking change keeps the first point, and with only two marked points nothing merges
        // yet.
        assertEquals(3, activity._path.size());
        assertEquals(0, activity._path.get(0).getLeftMark());
        assertEquals(0, activity._path.get(0).getRightMark());
        assertEquals(List.of("1; 0; 0; 55.000000; 25.000000", "1; 100; 100; 55.000010; 25.000000",
                "1; 100; 100; 55.000020; 25.000000"), GPSPathTest.log(activity._path));
        // The counts come from the last GNSS status sent: 8 visible, 6 in use.
        assertEquals(8, GPSTrackerInfo.GetInstance().getSatellitesVisible());
        assertEquals(6, GPSTrackerInfo.GetInstance().getSatellitesInUse());
        controller.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, again._path.size());
        assertSame(again._path, again._map._path);
        // This fourth fix is in line with the last two, so it merges and the size stays 3, but the
        // log still grows to 4 lines.
        GpsReceiver.send(again, 55.00003, 25, 0, 3, 9, 7);
        assertEquals(3, again._path.size());
        assertEquals(4, GPSPathTest.log(again._path).size());
    }
}
