/*
 * Settings and the logged path are loaded before the map is built, so the first draw already shows
 * the resumed track at a scale taken from the machine widths. Each GPS fix is then appended to the
 * one GPSPath that the map also keeps. The path reports every added point back through
 * GPSPathChanged, which redraws the map. GNSS status updates only store satellite counts in the
 * GPSTrackerInfo singleton and repaint. Both subscriptions made in onCreate are removed in
 * onDestroy.
 */
package com.midevex.tracktor_gps_guide;

import android.app.Activity;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

// Launcher activity: loads the machine settings, resumes the current log, shows the map and
// feeds it GPS fixes and satellite counts.
//

public class MainActivity extends Activity implements LocationListener, GPSPath.IPathDataObserver
{
    /**
     * The single path object: DrawGPSPath hands it to the map, so the map draws the same object
     * this activity appends to.
     */
    GPSPath _path = new GPSPath();
    MapView _map;
    LocationManager _locationManager;

    /**
     * Counts the satellites marked usedInFix among all the reported ones. For example, 8 reported
     * with 6 used gives setSatellitesInfo(8, 6). It then repaints without waiting for the next
     * fix.
     */
    GnssStatus.Callback _gnssCallback = new GnssStatus.Callback()
    {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status)
        {
            int inUse = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++)
            {
                if (status.usedInFix(i))
                    inUse++;
            }
            GPSTrackerInfo.GetInstance().setSatellitesInfo(status.getSatelliteCount(), inUse);
            _map.invalidate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Settings load first, because ResetScale and every later fix read the widths and the
        // marking flag from GPSTrackerInfo.
        GPSTrackerInfo.GetInstance().InitializePreferances(getApplicationContext());
        _path.LoadFromCurrentLog();
        // From here on, every added point calls GPSPathChanged, which needs _map. Location updates
        // are requested only below, after _map is set.
        _path.setPathChangedObserver(this);

        _map = new MapView(this);
        setContentView(_map);
        _map.ResetScale();
        _map.DrawGPSPath(_path);

        _locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The minimum interval is 1000 ms and the minimum distance is 0 m, so fixes keep arriving
        // while standing still.
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        _locationManager.registerGnssStatusCallback(_gnssCallback);
    }

    @Override
    protected void onDestroy()
    {
        // Removes both the listener and the GNSS callback, which would otherwise keep calling into
        // this destroyed activity and its map.
        _locationManager.removeUpdates(this);
        _locationManager.unregisterGnssStatusCallback(_gnssCallback);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // With marking off, the fix is recorded with zero widths. GPSPath keeps a point where the
        // marking changes instead of merging it.
        GPSTrackerInfo info = GPSTrackerInfo.GetInstance();
        boolean markOn = info.getMarkOn();
        _path.AddLocationToPath(location, markOn ? info.getLeftWidth() : 0, markOn ? info.getRightWidth() : 0);
    }

    @Override
    public void GPSPathChanged(GPSPath sender, GPSPoint last_point)
    {
        _map.DrawGPSPath(sender);
    }
}
