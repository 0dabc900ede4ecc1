/*
 * Keeps one lazily created, application-wide instance. It holds the machine's left and right
 * widths and the mark flag, which are persisted in the "MachineDimensions" SharedPreferences. It
 * also holds satellite counts, which are kept only in memory. InitializePreferances must receive a
 * non-null Context before setLeftWidth, setRightWidth or setMarkOn is called, because those
 * setters write through the stored context.
 */
package com.midevex.tracktor_gps_guide;

import android.content.Context;
import android.content.SharedPreferences;

// Singleton. Application wide settings, status, info
// Application preferances, status of GPS service
//

public class GPSTrackerInfo
{
    private static GPSTrackerInfo me = null;

    private int LeftWidth = 100;
    private int RightWidth = 100;
    private boolean MarkOn = false;
    private int SatellitesVisible = 0;
    private int SatellitesInUse = 0;

    private Context context = null;

    private GPSTrackerInfo()
    {
    }

    /**
     * Loads the stored values, falling back to 100, 100 and false when they are absent. A null
     * context leaves the fields unchanged but still replaces the stored context with null.
     */
    public void InitializePreferances(Context app_context)
    {
        context = app_context;
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences("MachineDimensions", Context.MODE_PRIVATE);
            LeftWidth = prefs.getInt("LeftWidth", 100);
            RightWidth = prefs.getInt("RightWidth", 100);
            MarkOn = prefs.getBoolean("MarkOn", false);

        }
    }

    /**
     * Reopens the same preferences file on each call. commit writes synchronously before
     * returning.
     */
    private void StoreInt(String name, int value)
    {
        SharedPreferences prefs = context.getSharedPreferences("MachineDimensions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    private void StoreBool(String name, boolean value)
    {
        SharedPreferences prefs = context.getSharedPreferences("MachineDimensions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * Creates the instance on the first call, and every later call returns that same object.
     */
    public static GPSTrackerInfo GetInstance()
    {
        if (me == null)
        {
            me = new GPSTrackerInfo();
        }
        return me;
    }

    /**
     * The counts are never persisted, so a fresh instance starts at 0 for both.
     */
    public void setSatellitesInfo(int visible, int inUse)
    {
        SatellitesInUse = inUse;
        SatellitesVisible = visible;
    }

    public int getSatellitesVisible()
    {
        return SatellitesVisible;
    }

    public int getSatellitesInUse()
    {
        return SatellitesInUse;
    }

    public int getLeftWidth()
    {
        return LeftWidth;
    }

    /**
     * Updates memory first, then persists under "LeftWidth", the key that InitializePreferances
     * reads back.
     */
    public void setLeftWidth(int value)
    {
        LeftWidth = value;
        StoreInt("LeftWidth", value);
    }

    public int getRightWidth()
    {
        return RightWidth;
    }

    public void setRightWidth(int value)
    {
        RightWidth = value;
        StoreInt("RightWidth", value);
    }

    public boolean getMarkOn()
    {
        return MarkOn;
    }

    public void setMarkOn(boolean value)
    {
        MarkOn = value;
        StoreBool("MarkOn", value);
    }

}
