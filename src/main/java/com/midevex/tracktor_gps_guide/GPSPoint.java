/*
 * Holds one tracked position: either a location fix or a point without one, plus the left and
 * right mark values. GPSPath builds these with the two public constructors. Save writes them as a
 * single line of five fields separated by "; ", and Load parses such a line back into a point. The
 * mark values are written as 0 unless both are positive.
 */
package com.midevex.tracktor_gps_guide;

import android.location.Location;

import java.util.Locale;

// GPS location, but with information about state of working area marks
//

public class GPSPoint
{
    // location information holder

    protected Location _location;
    protected boolean _fix = false;
    protected int _leftMark = 100;
    protected int _rightMark = 100;

    /**
     * Used only by Load. It leaves the fix false and both marks at their default of 100 until
     * Load's parsing overwrites them.
     */
    protected GPSPoint()
    {
        _location = null;
    }

    public GPSPoint(int leftMark, int rightMark)
    {
        _leftMark = leftMark;
        _rightMark = rightMark;
        _fix = false;
        _location = null;
    }

    public GPSPoint(Location location, int leftMark, int rightMark)
    {
        _fix = true;
        _location = location;
        _leftMark = leftMark;
        _rightMark = rightMark;
    }

    public boolean getFix()
    {
        return _fix;
    }

    public int getLeftMark()
    {
        return _leftMark;
    }

    public int getRightMark()
    {
        return _rightMark;
    }

    public boolean IsMarkOn()
    {
        return _rightMark > 0 && _leftMark > 0;
    }

    public Location getLocation()
    {
        return _location;
    }

    public String Save()
    {
        // Locale.US keeps a dot as the decimal separator so Load can parse the value back. For
        // example, fix with marks 120 and 0 has IsMarkOn false and gives "1; 0; 0; 48.123456;
        // 17.000000".
        if (_fix)
            return String.format(Locale.US,"%d; %d; %d; %.6f; %.6f", (_fix?1:0), (IsMarkOn() ? _leftMark : 0) , (IsMarkOn() ? _rightMark : 0), _location.getLatitude(), _location.getLongitude());
        else return String.format(Locale.US,"%d; %d; %d; %.6f; %.6f", (_fix?1:0), (IsMarkOn() ? _leftMark : 0) , (IsMarkOn() ? _rightMark : 0), 0.0, 0.0);
    }

    public static GPSPoint Load(String line)
    {
        // get data to line array
        String[] lines = line.split(";");

        GPSPoint point = new GPSPoint();

        // The first field is compared without trimming, which matches Save, since Save puts no
        // space before the first separator.
        point._fix = lines[0].equalsIgnoreCase("1");
        try
        {
            point._leftMark = Integer.parseInt(lines[1].trim());
            point._rightMark = Integer.parseInt(lines[2].trim());
            if (point._fix == true)
            {
                point._location = new Location("file");
                point._location.setLatitude(Double.parseDouble(lines[3].trim()));
                point._location.setLongitude(Double.parseDouble(lines[4].trim()));
            }
        }
        catch (Exception ex)
        {
            ex.toString();
        }
        return point;
    }

}
