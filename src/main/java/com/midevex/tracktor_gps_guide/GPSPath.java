package com.midevex.tracktor_gps_guide;

import android.location.Location;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

// GPS path, collection of GPS points.
// Notifies an observer when the path changes (observer pattern).
//

public class GPSPath extends ArrayList<GPSPoint>
{
    public interface IPathDataObserver
    {
        void GPSPathChanged(GPSPath sender, GPSPoint last_point);
    }

    /**
     * Degrees per meter, shared by all paths. -1 means not computed yet. After the first
     * successful computation they are never recomputed.
     */
    protected static double _oneMeterLatitude = -1;
    protected static double _oneMeterLongitude = -1;

    IPathDataObserver _observer;

    /**
     * Name of the running log inside RootPath(). Every accepted point is appended to it, and
     * NewLogFile() renames it away.
     */
    protected final String _pathFileName = "currentpath.txt";
    GPSPoint _lastLocation = null; // latest position added

    public void setPathChangedObserver(IPathDataObserver observer)
    {
        _observer = observer;
    }

    protected void onPathChanged()
    {
        if (_observer != null)
            _observer.GPSPathChanged(this, _lastLocation);
    }


    @Override
    public boolean add(GPSPoint object)
    {
        _lastLocation = object;
        return super.add(object);
    }

    /**
     * Coordinates are raw degrees, shifted so loc0 is the origin. Returns true only when both
     * slopes agree within 0.01 and loc2 does not lie strictly on loc0's side of loc1 on both axes.
     */
    protected boolean IsPointInLine(Location loc0, Location loc1, Location loc2)
    {
        // logical variable for separate problem into parts
        boolean is_in_middle;
        boolean is_linear;
        // Tolerance on the difference of the slope values, which are ratios of degree offsets.
        double eps = 0.01;
        double x1, y1;
        double x2, y2;
        // slopes of the two lines
        double k1, k2;
        double l = 0.0, h = 0.0;

        // localtion data to simple pair <x,y>
        x1 = loc0.getLatitude();
        y1 = loc0.getLongitude();
        l = loc1.getLatitude();
        h = loc1.getLongitude();

        x2 = loc2.getLatitude();
        y2 = loc2.getLongitude();

        // offseting local coordinate system to the first location
        x2 -= x1;
        y2 -= y1;
        l -= x1;
        h -= y1;

        k1 = 0.0;
        k2 = 0.0;

        // calc for the first line collinearity expression
        if (l != 0.0)
        {
            k1 = h/l;
        }
        else
        {
            if (h != 0.0)
            {
                k1 = Double.MAX_VALUE; // a line along the longitude only; 0 is one along the latitude only
            }
        }

        // calc for the second line collinearity expression
        if ( x2 != 0 )
        {
            k2 = y2/x2;
        }
        else
        {
            if ( y2 != 0 )
            {
                k2 = Double.MAX_VALUE;
            }
        }

        // logical output by algorithm
        is_linear = (Math.abs(k1 - k2) < eps);
        is_in_middle = false;

        // if its linear check, do next
        if( is_linear )
        {
            // check points in middle of the line

            // based on x axis
            if(l > 0.0) is_in_middle = (x2 - l >= 0.0) ? false : true;
            else		is_in_middle = (x2 - l <= 0.0) ? false : true;

            // based on y axis
            if( is_in_middle == true )
            {
                if(h > 0.0)	is_in_middle = ((y2 - h >= 0.0) ? false : true);
                else 		is_in_middle = ((y2 - h <= 0.0) ? false : true);
            }
        }

        return ( is_linear && !is_in_middle ) ? true : false;
    }

    public void AddNoFixToPath(int leftMark, int rightMark)
    {
        GPSPoint point = new GPSPoint(leftMark, rightMark); // point without a location fix
        add(point);
        onPathChanged();
    }

    public void AddLocationToPath(Location location, int leftMark, int rightMark)
    {
        // Any positive side counts here, while IsMarkOn() needs both sides positive.
        boolean hasMark = ((leftMark > 0) || (rightMark > 0));
        boolean do_not_log = false;

        GPSPoint newPoint = new GPSPoint(location, leftMark, rightMark);

        boolean theSamePoint = false;

        // Merging only starts once the path holds at least three points.
        if (size() > 2)
        {
            GPSPoint last = get(size()-1);
            GPSPoint previous = get(size()-2);
            if (last.getFix() && previous.getFix())
            {
                Location loc1 = last.getLocation();
                Location loc2 = previous.getLocation();
                if (loc1.getLatitude() == location.getLatitude()
                 && loc1.getLongitude() == location.getLongitude())
                    theSamePoint = true;
                // The previous point is the origin and the last point is the reference for the
                // line test.
                if ((IsPointInLine(loc2, loc1, location) && last.IsMarkOn() == previous.IsMarkOn() && last.IsMarkOn() == hasMark)
                        || theSamePoint)
                {
                    // The location continues the line of the two previous ones or repeats the last one
                    // Remove the intermediate location
                    remove(size()-1);
                    do_not_log = theSamePoint; // do not log duplicate location
                }
            }
        }

        _lastLocation = newPoint;
        add(newPoint);

        // The file is append-only, so it keeps the point that was removed from the list. Only a
        // repeat of the last location is not written.
        if (!do_not_log)
            LogToFile(newPoint);

        onPathChanged();
    }

    public GPSPoint getLastFix()
    {
        for (int i = size()-1; i >= 0; i--)
        {
            if ((get(i))._fix)
                return get(i);
        }
        return null;
    }

    public GPSPoint getFirstFix()
    {
        for (int i = 0; i < size(); i++)
        {
            if ((get(i))._fix)
                return get(i);
        }
        return null;
    }

    /**
     * Degrees of latitude per meter near the last fix. For example, 0.0001° of latitude is about
     * 11.1 m, giving about 0.000009. Stays -1 while no fix is found.
     */
    public double OneMeterLatitude()
    {
        if (_oneMeterLatitude < 0)
        {
            GPSPoint point = getLastFix();
            if (point != null && point.getFix())
            {
                Location location = point.getLocation();
                Location location1 = new Location(location);
                location1.setLatitude(location.getLatitude() + 0.0001);
                double dist = location.distanceTo(location1);
                _oneMeterLatitude = 0.0001 / dist;
            }
        }
        return _oneMeterLatitude;
    }

    /**
     * Depends on the latitude of the fix used for the first computation. At 55°, 0.0001° of
     * longitude is about 6.4 m, giving about 0.0000157.
     */
    public double OneMeterLongitude()
    {
        if (_oneMeterLongitude < 0)
        {
            GPSPoint point = getLastFix();
            if (point != null && point.getFix())
            {
                Location location = point.getLocation();
                Location location1 = new Location(location);
                location1.setLongitude(location.getLongitude() + 0.0001);
                double dist = location.distanceTo(location1);
                _oneMeterLongitude = 0.0001 / dist;
            }
        }
        return _oneMeterLongitude;
    }

    public String RootPath()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/saved_gps_logs";
    }

    /**
     * Creates the directory before reading. Loaded points are appended to whatever the list
     * already holds.
     */
    public void LoadFromCurrentLog()
    {
        String root = RootPath();
        File myDir = new File(root);
        myDir.mkdirs();
        LoadFromFile(myDir.getAbsolutePath() + "/" + _pathFileName);
    }

    /**
     * Returns 780 when no point has a positive left mark.
     */
    public int GetLastLeftWidth()
    {
        for (int index = size()-1; index >= 0; index--)
        {
            GPSPoint p = get(index);
            if (p._leftMark > 0)
            {
                return p._leftMark;
            }
        }
        return 780;
    }

    public int GetLastRightWidth()
    {
        for (int index = size()-1; index >= 0; index--)
        {
            GPSPoint p = get(index);
            if (p._rightMark > 0)
            {
                return p._rightMark;
            }
        }
        return 780;
    }

    /**
     * Points go through add() only. They are not merged, logged or reported to the observer.
     */
    protected void LoadFromFile(String filename)
    {
        BufferedReader in = null;
        boolean eof = false;

        try
        {
            in = new BufferedReader(new FileReader(filename));

            while (!eof)
            {
                // read our line from file
                String line = in.readLine();
                if (line == null)
                { // end of file
                    eof = true;
                }
                else
                {
                    GPSPoint p = GPSPoint.Load(line);
                    if (p != null)
                        add(p);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
                try { in.close(); } catch (IOException e) {}
        }
    }


    /**
     * Gives the current log a timestamped name, so the next LogToFile() starts a fresh
     * currentpath.txt. Nothing happens if that file does not exist.
     */
    public void NewLogFile()
    {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1.
        String fileName = RootPath()+"/"+ String.format("%04d-%02d-%02d_%02d-%02d-%02d.txt",c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
        File from = new File(RootPath()+"/"+_pathFileName);
        File to = new File(fileName);
        from.renameTo(to);
    }


    /**
     * Opens the file in append mode and closes it on every call. Nothing is written if the
     * directory cannot be created.
     */
    protected void LogToFile(GPSPoint point)
    {
        String line = point.Save();
        BufferedWriter out = null;
        String root = RootPath()+"/";
        File myDir = new File(root);
        boolean success_mkdir = true;
        if (!myDir.exists())
        {
            success_mkdir = myDir.mkdirs();
        }
        if (success_mkdir)
        {
            try
            {
                // append the point to the current log file
                out = new BufferedWriter(new FileWriter(myDir.getAbsolutePath() + "/" + _pathFileName, true));
                out.write(line);
                out.newLine();
                out.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (out != null)
                    try { out.close(); } catch (IOException e) {}
            }
        }
    }
}
