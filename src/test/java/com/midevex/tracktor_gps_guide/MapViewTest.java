/*
 * Draws MapView into 320 × 470 bitmaps with native Robolectric graphics and counts pixels by
 * colour to check each drawn layer. It also drives the view with built MotionEvents for swipe, tap
 * and pinch. GPSTrackerInfo is reloaded from preferences before each test. Marking set in one step
 * of a test stays in effect for the next draw or gesture.
 */
package com.midevex.tracktor_gps_guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.location.Location;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest
{
    static final int TRACTOR = Color.rgb(255, 140, 0);

    Context context = RuntimeEnvironment.getApplication();
    GPSTrackerInfo info = GPSTrackerInfo.GetInstance();
    MapView map;

    @Before
    public void setUp()
    {
        info.InitializePreferances(context);
        map = new MapView(context);
        // Drawing and touch handling use this 320 × 470 size, the same as the bitmaps.
        map.layout(0, 0, 320, 470);
    }

    // Twenty fixes one meter apart northwards, zigzagging so that none merge, the last with 5 m accuracy.
    void drive()
    {
        GPSPath path = new GPSPath();
        for (int i = 0; i < 20; i++)
        {
            // A 0.000009° latitude step is about 1 m. The longitude alternates between 25 and
            // 25.000005, so no three fixes in a row are in line and none merge.
            Location location = GPSPathTest.fix(55 + i * 0.000009, 25 + (i % 2) * 0.000005);
            location.setAccuracy(5);
            path.AddLocationToPath(location, 100, 100);
        }
        map.DrawGPSPath(path);
        // The scale is set after DrawGPSPath, so the view shows 50 m across its 320 px.
        map.setMapScale(50);
    }

    Bitmap draw()
    {
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Pixels of that colour, whatever their opacity: the grid is anti-aliased.
    static int count(Bitmap bitmap, int colour)
    {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        // Pixels with zero alpha never count. The untouched background has RGB 0, which would
        // otherwise match BLACK.
        for (int pixel : pixels)
            if (Color.alpha(pixel) > 0 && (pixel & 0xFFFFFF) == (colour & 0xFFFFFF))
                n++;
        return n;
    }

    @Test
    public void draws2DGridStripsTrackTractorMarkerBarsAndAccuracy()
    {
        drive();
        info.setMarkOn(false);
        // The black count with marking off is the baseline, so bars drawn only while marking is on
        // show up as extra black pixels.
        int blackWithoutBars = count(draw(), Color.BLACK);
        info.setMarkOn(true);
        Bitmap bitmap = draw();

        assertTrue(count(bitmap, Color.GRAY) > 0);
        assertTrue(count(bitmap, Color.rgb(0, 200, 50)) > 0);
        assertTrue(count(bitmap, Color.RED) > 0);
        assertTrue(count(bitmap, TRACTOR) > 0);
        assertTrue(count(bitmap, Color.BLACK) > blackWithoutBars);

        // The accuracy circle's radius is the 5 m accuracy, 320 px per 50 m.
        double radius = 0;
        // An exact colour match keeps only fully opaque circle pixels. The farthest of them from
        // the view centre gives the radius.
        for (int y = 0; y < 470; y++)
            for (int x = 0; x < 320; x++)
                if (bitmap.getPixel(x, y) == Color.rgb(170, 170, 255))
                    radius = Math.max(radius, Math.hypot(x - map._centerX, y - map._centerY));
        assertEquals(32, radius, 1.5);
    }

    @Test
    public void toggle3D2DTiltsTheMapWithTheCamerasMatrix()
    {
        // Robolectric has no graphics Camera, so the tilt itself does not show in pixels here.
        drive();
        // Counts concat calls: a 2D draw makes none, and a 3D draw concats the camera matrix once.
        int[] concats = {0};
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap)
        {
            @Override
            public void concat(Matrix matrix)
            {
                concats[0]++;
                super.concat(matrix);
            }
        };
        map.draw(canvas);
        assertEquals(0, concats[0]);
        map.toggle3D2D();
        assertTrue(map.get3Dmode());
        map.draw(canvas);
        assertEquals(1, concats[0]);
        assertTrue(count(bitmap, TRACTOR) > 0);
        map.toggle3D2D();
        assertFalse(map.get3Dmode());
    }

    @Test
    public void scaleFollowsTheMachineWidthsOrIsSet()
    {
        info.setLeftWidth(300);
        info.setRightWidth(300);
        map.ResetScale();
        // The 600 total width gives 24, three times the 8 that 100 + 100 gives in
        // MainActivityTest.
        assertEquals(24, map.getMapScale(), 0);
        map.setMapScale(35);
        assertEquals(35, map.getMapScale(), 0);
    }

    static MotionEvent touch(int action, float... xy)
    {
        // Coordinates come in x, y pairs, one pointer each, with pointer ids 0 to n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void swipeTogglesAndKeepsMarkingTapClicks()
    {
        int[] clicks = {0};
        map.setOnClickListener(v -> clicks[0]++);
        // A 190 px horizontal move counts as a swipe, turns marking on and stores it.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 100));
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 100));
        assertTrue(info.getMarkOn());
        assertTrue(context.getSharedPreferences("MachineDimensions", Context.MODE_PRIVATE).getBoolean("MarkOn", false));

        // Down and up at the same spot count as a tap: the click fires once and marking is
        // unchanged.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 100));
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 100));
        assertEquals(1, clicks[0]);
        assertTrue(info.getMarkOn());
    }

    @Test
    public void pinchZoomsFromTheGestureStartAndClamps()
    {
        map.setMapScale(50);
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger goes down 100 px from the first; that gap is the distance the pinch
        // starts from.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // The new scale is the start scale × start distance / current distance: 50 × 100 / 200 =
        // 25.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        assertEquals(25, map.getMapScale(), 1e-9);
        // 50 × 100 / 2000 = 2.5, which clamps up to 4.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 2100, 100));
        assertEquals(4, map.getMapScale(), 0);
        // Worked again from the start values, 50 × 100 / 11 ≈ 454.5, which clamps down to 200.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 111, 100));
        assertEquals(200, map.getMapScale(), 0);
        // Ending a pinch is not taken as a swipe, so marking stays off.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 111, 100));
        assertFalse(info.getMarkOn());
    }

    @Test
    public void lineIntersectsRectWhenCrossingOrInside()
    {
        RectF rect = new RectF(0, 0, 10, 10);
        // A segment with one end outside that crosses an edge intersects, one wholly inside
        // intersects, and one wholly to the right does not.
        assertTrue(map.LineIntersectsRect(map.new Point(-5, 5), map.new Point(5, 5), rect));
        assertTrue(map.LineIntersectsRect(map.new Point(2, 2), map.new Point(8, 8), rect));
        assertFalse(map.LineIntersectsRect(map.new Point(11, 0), map.new Point(20, 10), rect));
    }
}
