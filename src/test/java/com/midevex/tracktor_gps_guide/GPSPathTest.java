/*
 * Checks GPSPath and GPSPoint under Robolectric. The tests cover how fixes on one line merge into
 * fewer points, how every new fix is appended to currentpath.txt under RootPath and read back, how
 * NewLogFile renames that log, the one-line point format, and which points the queries skip. The
 * tests write real files and change GPSPath's static one-meter values.
 */
package com.midevex.tracktor_gps_guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSPathTest
{
    /**
     * Builds a Location for provider "gps" that carries only coordinates.
     */
    static Location fix(double latitude, double longitude)
    {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Reads the current log, one saved point per line.
     */
    static List<String> log(GPSPath path) throws IOException
    {
        return Files.readAllLines(Paths.get(path.RootPath(), "currentpath.txt"));
    }

    @Test
    public void straightRunMergesTurnBackIsKeptRepeatIsNotLogged() throws IOException
    {
        GPSPath path = new GPSPath();
        // Five fixes on one straight line, 0.00003° apart. The third point is carried forward
        // rather than new ones added, so 3 points remain and the last sits at 54 + 4 × 0.00003 =
        // 54.00012.
        for (int i = 0; i < 5; i++)
            path.AddLocationToPath(fix(54 + i * 0.00003, 25 + i * 0.00003), 100, 100);
        assertEquals(3, path.size());
        assertEquals(54.00012, path.get(2).getLocation().getLatitude(), 1e-9);

        // Going back reverses the direction, so a new point is added and the run's end stays at
        // 54.00012.
        path.AddLocationToPath(fix(54.000045, 25.000045), 100, 100); // back at 1.5 steps
        assertEquals(4, path.size());
        assertEquals(54.00012, path.get(2).getLocation().getLatitude(), 1e-9);

        // An identical fix adds neither a point nor a line. The log holds 6 lines: the five run
        // fixes, merged ones included, plus the turn back.
        path.AddLocationToPath(fix(54.000045, 25.000045), 100, 100); // the same location again
        assertEquals(4, path.size());
        List<String> lines = log(path);
        assertEquals(6, lines.size());
        assertEquals("1; 100; 100; 54.000045; 25.000045", lines.get(5));

        // A fresh path reading the log ends at the last logged fix.
        GPSPath resumed = new GPSPath();
        resumed.LoadFromCurrentLog();
        assertEquals(54.000045, resumed.getLastFix().getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void changeOfMarkingIsKept()
    {
        GPSPath path = new GPSPath();
        for (int i = 0; i < 3; i++)
            path.AddLocationToPath(fix(54 + i * 0.00003, 25), 100, 100);
        // This fourth fix lies on the same line but has zero widths, so it is kept as its own
        // unmarked point.
        path.AddLocationToPath(fix(54.00009, 25), 0, 0);
        assertEquals(4, path.size());
        assertFalse(path.get(3).IsMarkOn());
    }

    @Test
    public void newLogFileRenamesTheLogAndTheNextFixStartsAFreshOne() throws IOException
    {
        GPSPath path = new GPSPath();
        path.AddLocationToPath(fix(54, 25), 100, 100);
        // The log is renamed to a date_time name, and the folder holds only that file until the
        // next fix arrives.
        path.NewLogFile();
        String[] names = new File(path.RootPath()).list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_\\d\\d-\\d\\d-\\d\\d\\.txt"));

        // The next fix starts a new current log that holds only that fix. Earlier points are not
        // written into it.
        path.AddLocationToPath(fix(54.0001, 25), 100, 100);
        assertEquals(List.of("1; 100; 100; 54.000100; 25.000000"), log(path));
    }

    @Test
    public void pointSavesOneLineAndLoadsItBack()
    {
        // The saved line holds the fix flag, left mark, right mark, latitude and longitude, the
        // coordinates with six decimals, joined by "; ".
        String line = new GPSPoint(fix(54.123456, 25.654321), 250, 300).Save();
        assertEquals("1; 250; 300; 54.123456; 25.654321", line);
        GPSPoint point = GPSPoint.Load(line);
        assertTrue(point.getFix());
        assertEquals(300, point.getRightMark());
        assertEquals(25.654321, point.getLocation().getLongitude(), 1e-9);

        // When one width is zero, both marks are saved as 0. A point without a fix saves flag 0,
        // its widths and zero coordinates.
        assertEquals("1; 0; 0; 54.000000; 25.000000", new GPSPoint(fix(54, 25), 250, 0).Save());
        assertEquals("0; 100; 100; 0.000000; 0.000000", new GPSPoint(100, 100).Save());
        assertFalse(GPSPoint.Load("0; 100; 100; 0.000000; 0.000000").getFix());
    }

    @Test
    public void malformedLineGivesAPartPoint()
    {
        // Fields parsed before the bad one are kept. The right mark stays at 100 and the location
        // stays null.
        GPSPoint point = GPSPoint.Load("1; 250; x");
        assertTrue(point.getFix());
        assertEquals(250, point.getLeftMark());
        assertEquals(100, point.getRightMark());
        assertNull(point.getLocation());
    }

    @Test
    public void queriesSkipPointsWithoutFixOrMark()
    {
        GPSPath path = new GPSPath();
        // On an empty path, getLastFix is null and the left width falls back to 780.
        assertNull(path.getLastFix());
        assertEquals(780, path.GetLastLeftWidth());
        List<GPSPoint> reported = new ArrayList<>();
        // The observer receives every added point, the no-fix point included.
        path.setPathChangedObserver((sender, last_point) -> reported.add(last_point));
        path.AddLocationToPath(fix(55, 25), 300, 200);
        // This no-fix point with zero widths is skipped by getLastFix and by the width queries, so
        // both still return the first point's values.
        path.AddNoFixToPath(0, 0);
        assertSame(path.get(0), path.getLastFix());
        assertSame(path.get(0), path.getFirstFix());
        assertEquals(300, path.GetLastLeftWidth());
        assertEquals(200, path.GetLastRightWidth());

        path.AddLocationToPath(fix(55.0001, 25), 250, 150);
        assertSame(path.get(2), path.getLastFix());
        assertEquals(250, path.GetLastLeftWidth());
        assertEquals(150, path.GetLastRightWidth());
        assertEquals(List.of(path.get(0), path.get(1), path.get(2)), reported);

        // With the static values set to -1, the results are compared against the path's latitude
        // of 55°. One meter is about 0.000009° of latitude, and 0.000009 / cos 55° ≈ 0.0000157° of
        // longitude.
        GPSPath._oneMeterLatitude = -1;
        GPSPath._oneMeterLongitude = -1;
        assertEquals(0.000009, path.OneMeterLatitude(), 0.0000002);
        assertEquals(0.0000157, path.OneMeterLongitude(), 0.0000002);
    }
}
