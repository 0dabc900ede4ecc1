/*
 * Checks that the GPSTrackerInfo singleton writes widths and the marking flag straight to the
 * "MachineDimensions" preferences. It also checks that InitializePreferances reads them again, so
 * values changed directly in the preferences replace the held ones while untouched keys keep
 * theirs.
 */
package com.midevex.tracktor_gps_guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerInfoTest
{
    @Test
    public void widthsAndMarkingAreKeptAndReadBack()
    {
        Context context = RuntimeEnvironment.getApplication();
        GPSTrackerInfo info = GPSTrackerInfo.GetInstance();
        info.InitializePreferances(context);
        info.setLeftWidth(250);
        info.setRightWidth(300);
        info.setMarkOn(true);

        SharedPreferences prefs = context.getSharedPreferences("MachineDimensions", Context.MODE_PRIVATE);
        assertEquals(250, prefs.getInt("LeftWidth", 0));
        assertEquals(300, prefs.getInt("RightWidth", 0));
        assertTrue(prefs.getBoolean("MarkOn", false));

        // commit writes synchronously, before the reload. RightWidth is not touched here, so it
        // stays 300.
        prefs.edit().putInt("LeftWidth", 120).putBoolean("MarkOn", false).commit();
        info.InitializePreferances(context);
        assertEquals(120, info.getLeftWidth());
        assertEquals(300, info.getRightWidth());
        assertFalse(info.getMarkOn());
    }
}
