/*
 * Draws a heading-up map around the latest GPS fix and handles touch input on it. DrawGPSPath
 * stores the path. Each onDraw then picks a flat or camera-tilted canvas and runs onDrawMap2D.
 * That method draws a ground-fixed grid, filled strips for marked points, the recent track line,
 * the tractor bitmap and an accuracy circle, and then onDrawInfo adds the satellite count. The
 * meters-per-width scale is shared by setMapScale, ResetScale and pinch zoom. Working widths and
 * the mark on/off state come from the GPSTrackerInfo singleton, and a one-finger drag flips that
 * mark state.
 */
package com.midevex.tracktor_gps_guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View implements View.OnTouchListener {

    Paint   _paintLine = new Paint();
    Paint   _paintMark = new Paint();
    /**
     * Used in place of _paintMark for strips among the last ten path points, e.g. indices 91 to 99
     * of a 100-point path.
     */
    Paint   _paintTopMark = new Paint();
    /**
     * Thick stroke for the tractor's marking bars, drawn only while marking is on.
     */
    Paint   _paintMarkOn = new Paint();
    Paint   _paintMarkOff = new Paint();
    /**
     * Stroke for the GPS accuracy circle around the vehicle.
     */
    Paint   _paintPrecission = new Paint();
    Paint   _paintGrid = new Paint();
    /**
     * Reused by onDrawMap3D every frame; save and restore around its rotation keep the tilt from
     * adding up between frames.
     */
    Camera  mCamera = new Camera();
    Matrix  mMatrix = new Matrix();
    /**
     * Stays null until DrawGPSPath is called, and onDrawMap2D draws nothing while it is null.
     */
    GPSPath _path = null;
    /**
     * Rewound and refilled for each strip polygon instead of allocating a new Path per point.
     */
    Path    _draw_path;
	/**
	 * Recomputed at the start of every onDrawMap2D from the placement fractions below, so these
	 * initial values are only defaults.
	 */
	protected int _centerX = 200;
	protected int _centerY = 200;
	/**
	 * Vehicle position as fractions of the canvas: horizontally centred and 80% of the way down.
	 */
	protected double _centerXPlacement = 0.5;
	protected double _centerYPlacement = 0.8;
    /**
     * Meters shown across the canvas width. Pixels per meter is the width divided by this, e.g.
     * 1000 px / 50 m = 20 px/m. Pinch zoom clamps it to 4..200, but the setters do not.
     */
    protected double _scaleMeterPerWidth = 50;

    private boolean m3D = false;
    private final float mRotation3D = (float)(15 * Math.PI / 180);

    /**
     * Per-frame counters filled by onDrawMap2D and handed to onDrawInfo.
     */
    private int mPathSize = 0;
    private int mPathOnScreen = 0;
    private int mLineOnScreen = 0;

	public MapView(Context context) {
        super(context);
        initialize();
    }
	public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

	/**
	 * Both constructors call this. It makes the view its own touch listener and configures every
	 * paint once.
	 */
	protected void initialize() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);

        _paintLine.setColor(Color.BLACK);
        _paintLine.setAntiAlias(false);
        _paintLine.setStyle(Paint.Style.STROKE);
        _paintMark.setColor(Color.rgb(0,200,50));
        _paintMark.setAntiAlias(false);
        _paintTopMark.setColor(Color.RED);
        _paintTopMark.setAntiAlias(false);
        _paintMarkOn.setColor(Color.BLACK);
        _paintMarkOn.setStyle(Paint.Style.STROKE);
        _paintMarkOn.setStrokeWidth(20);
        _paintMarkOff.setColor(Color.BLACK);
        _paintMarkOff.setStyle(Paint.Style.STROKE);
        _paintMarkOff.setStrokeWidth(3);
        _paintPrecission.setColor(Color.rgb(170,170,255));
        _paintPrecission.setStyle(Paint.Style.STROKE);
        _paintPrecission.setStrokeWidth(2);

        _paintGrid.setColor(Color.GRAY);
        _paintGrid.setStyle(Paint.Style.STROKE);
        _paintGrid.setStrokeWidth(1.5f);
        _paintGrid.setAntiAlias(true);

        setKeepScreenOn(true);

        _draw_path = new Path();
    }

    /**
     * Makes the view span four times the total working width, taking widths in hundredths of a
     * meter as the drawing code does; e.g. left 600 + right 600 gives 1200 * 4 / 100 = 48 m.
     */
    public void ResetScale() {
        _scaleMeterPerWidth = (GPSTrackerInfo.GetInstance().getLeftWidth() + GPSTrackerInfo.GetInstance().getRightWidth()) * 4 / 100;
        invalidate();
    }
    
    public void DrawGPSPath(GPSPath path) {
        _path = path;
        Redraw();
    }

    /**
     * postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
     */
    protected void Redraw() {
        postInvalidate();
    }

	public void setMapScale( double metersPerWidth ) {
		_scaleMeterPerWidth = metersPerWidth;
		Redraw();
	}
	public double getMapScale() { return _scaleMeterPerWidth; }

    protected void onDrawInfo(Canvas canvas, int pathSize, int pathOnScreen, int lineOnScreen ) {
        // Sets the text size on the shared line paint. That paint is a stroke paint, so its track
        // lines are unaffected.
        _paintLine.setTextSize(48);
        canvas.drawText(String.format("Sat: %d/%d",
                                GPSTrackerInfo.GetInstance().getSatellitesInUse(),
                                GPSTrackerInfo.GetInstance().getSatellitesVisible()),
                        10, 50, _paintLine);
    }

    /**
     * Here displacement is pixels per meter. The bitmap fills a box 2 m wide, from 4 m to 1 m
     * above the anchor point, and the resource is decoded again on every call.
     */
    protected void onDrawTractor(Canvas canvas, int x, int y, double displacement ) {
        {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.tractor);

            canvas.drawBitmap(b, null,
                    new Rect(  (int)(x - displacement   ),                   (int)(y - displacement * 4),
                               (int)(x + displacement   ),                   (int)(y - displacement  )   ),
                    null);
        }
        GPSTrackerInfo tracker_info = GPSTrackerInfo.GetInstance();
        // While marking is on, it draws a 1 m vertical stub and two bars spanning the left and
        // right working widths, at the anchor and 0.25 m above it.
        if(tracker_info.getMarkOn()) {
            int top = (int)((tracker_info.getLeftWidth() + tracker_info.getRightWidth()) * displacement / 100) / 2;
            canvas.drawLine(x, y, x, (float)(y - displacement), _paintMarkOn);
            float left  = (float)(x - tracker_info.getLeftWidth()    * displacement / 100);
            float right = (float)(x + tracker_info.getRightWidth()   * displacement / 100);
            canvas.drawLine(left,  y, right, y, _paintMarkOn);
            canvas.drawLine(left,  (float)(y - displacement / 4), right, (float)(y - displacement / 4), _paintMarkOn);
        }
    }

    public class Point extends PointF {
        public Point(int xx, int yy) {
            x=xx;
            y=yy;
        }
        public Point(float xx, float yy) {
            x=xx;
            y=yy;
        }
        /**
         * Divides the degree differences by the path's per-meter degree values. The result is
         * meters from the origin, with x along latitude (north) and y along longitude (east).
         */
        public Point(Location origin, Location location, double oneMeterLatitude, double oneMeterLongitude) {
            x = (float)( location.getLatitude() - origin.getLatitude());
            y = (float)( location.getLongitude() - origin.getLongitude());
            x = (float)( x / oneMeterLatitude);
            y = (float)( y / oneMeterLongitude);
        }
    }
    /**
     * Rotates p about the origin by pi/2 minus angle, since the matrix [[sin, -cos], [cos, sin]]
     * has determinant 1. At angle 0 a point north 1, east 0 becomes x 0, y 1. After the caller's
     * subtraction from the center that means straight up on screen, so passing the bearing gives a
     * heading-up map.
     */
    protected void turn_point_0(Point p, double angle) {
        float y0 = (float)( Math.cos(angle) * p.x + Math.sin(angle) * p.y );
        float x0 = (float)( Math.sin(angle) * p.x - Math.cos(angle) * p.y );

        p.x = x0;
        p.y = y0;
    }
    /**
     * Same rotation with sin and cos passed in, so a caller that rotates several points by one
     * angle computes them once.
     */
    protected void turn_point_0(Point p, double sin, double cos) {
        float y0 = (float)( cos * p.x + sin * p.y );
        float x0 = (float)( sin * p.x - cos * p.y );

        p.x = x0;
        p.y = y0;
    }
    /**
     * Rotates p about center instead of the origin by shifting it there and back.
     */
    void turn_point(Point center, Point p, double angle) {
        p.x -= center.x;
        p.y -= center.y;
        turn_point_0(p, angle);
        p.x += center.x;
        p.y += center.y;
   }
    void turn_point(Point center, Point p, double sin, double cos) {
        p.x -= center.x;
        p.y -= center.y;
        turn_point_0(p, sin, cos);
        p.x += center.x;
        p.y += center.y;
    }
    /**
     * True when the segment crosses any of the four edges, or when both endpoints lie inside the
     * rectangle.
     */
    public boolean LineIntersectsRect(Point p1, Point p2, RectF r) {
        return LineIntersectsLine(p1, p2, new Point(r.left, r.top), new Point(r.left + r.width(), r.top)) ||
                LineIntersectsLine(p1, p2, new Point(r.left + r.width(), r.top), new Point(r.left + r.width(), r.top + r.height())) ||
                LineIntersectsLine(p1, p2, new Point(r.left + r.width(), r.top + r.height()), new Point(r.left, r.top + r.height())) ||
                LineIntersectsLine(p1, p2, new Point(r.left, r.top + r.height()), new Point(r.left, r.top)) ||
                (r.contains(p1.x, p1.y) && r.contains(p2.x, p2.y));
    }

    /**
     * Parametric segment test. d is the cross product of the two directions, and zero means
     * parallel or collinear, which counts as no intersection. r and s are where the crossing falls
     * along each segment as a fraction of its length, so both must lie in [0, 1].
     */
    private boolean LineIntersectsLine(Point l1p1, Point l1p2, Point l2p1, Point l2p2) {
        float q = (l1p1.y - l2p1.y) * (l2p2.x - l2p1.x) - (l1p1.x - l2p1.x) * (l2p2.y - l2p1.y);
        float d = (l1p2.x - l1p1.x) * (l2p2.y - l2p1.y) - (l1p2.y - l1p1.y) * (l2p2.x - l2p1.x);

        if (d != 0) {
            float r = q / d;
            q = (l1p1.y - l2p1.y) * (l1p2.x - l1p1.x) - (l1p1.x - l2p1.x) * (l1p2.y - l1p1.y);
            float s = q / d;
            return !(r < 0.0f) && !(r > 1.0f) && !(s < 0.0f) && !(s > 1.0f);
        }
        return false;
    }
    /**
     * Returns false only when both ends lie beyond the same edge of the width-by-height area.
     * Segments that pass a corner without entering it still return true.
     */
    private boolean fixLine( Point pointA, Point pointB, int width, int height)
    {
        if(pointA.x < 0 && pointB.x < 0) return false;
        if(pointA.x > width && pointB.x > width) return false;
        if(pointA.y < 0 && pointB.y < 0) return false;
        if(pointA.y > height && pointB.y > height) return false;
        return true;
    }
    public boolean get3Dmode() {
        return m3D;
    }
    /**
     * invalidate, not postInvalidate, so call it on the UI thread.
     */
    public void toggle3D2D() {
        m3D = !m3D;
        invalidate();
    }
    /**
     * Tilts the canvas 15 degrees about the x axis. The pre- and post-translations put the pivot
     * at the bottom centre of the view, so the bottom edge stays in place and the top recedes. The
     * 2D drawing then runs through this matrix.
     */
    protected void onDrawMap3D(Canvas canvas) {
        canvas.save();

        mCamera.save();
        mCamera.rotate(15, 0, 0);
        mCamera.getMatrix(mMatrix);
        mMatrix.preTranslate(-getWidth()/2, -getHeight());
        mMatrix.postTranslate(getWidth()/2, getHeight());

        canvas.concat(mMatrix);
        onDrawMap2D(canvas);
        mCamera.restore();
        canvas.restore();
    }
    /**
     * Even-odd ray test. Each edge that straddles the point's y, with its crossing at or right of
     * the point, flips c, and an odd count means inside. An edge with equal y at both ends fails
     * the straddle test, so the division never sees a zero denominator.
     */
    boolean PointInPolygon(Point point, Point[] points) {
        int nvert = points.length;

        boolean c=false;

        int j = nvert-1;
        for(int i = 0; i < nvert; j = i++) {
            if ( ((points[i].y >= point.y ) != (points[j].y >= point.y)) &&
                    (point.x <= (points[j].x - points[i].x) * (point.y - points[i].y) / (points[j].y - points[i].y) + points[i].x)
                    ) {
                if(c==false) c=true;
                else c=false;
            }
        }
        return c;
    }

    /**
     * Skips everything, including the counter reset, when there is no path or the last point has
     * no fix.
     */
    protected void onDrawMap2D(Canvas canvas) {
        if(_path == null) return;
        GPSPoint centerPoint = _path.getLastFix();
        if(centerPoint == null || centerPoint.getFix() == false) return;
        Location centerLocation = centerPoint.getLocation();

        // Bearing in degrees becomes radians for turn_point_0.
        double direction = (centerLocation.getBearing() / 180) * Math.PI;

        double oneMeterLongitude = _path.OneMeterLongitude();
        double oneMeterLatitude = _path.OneMeterLatitude();

        final int canvasWidth = canvas.getWidth();
        final int canvasHeight = canvas.getHeight();

        _centerX = (int)(canvasWidth * _centerXPlacement);
        _centerY = (int)(canvas.getHeight() * _centerYPlacement);

        double distance_to_width              = canvasWidth / _scaleMeterPerWidth;

        // The first drawn track segment therefore starts at the vehicle.
        int prevX = _centerX;
        int prevY = _centerY;

        // Edge points of the previous strip at the shared point, carried across loop passes. Null
        // means the next strip has nothing to join.
        Point ppLeft = null;
        Point ppRight = null;


        final float extra_space_vertical_horizontal = 1.5f;
        final double extra_space_angle_top          = 1.2;

        int diagonal = (int)(Math.sqrt(canvasWidth * canvasWidth + canvasHeight * canvasHeight) * extra_space_vertical_horizontal);

        final int border_offset = -10;

        // coordinats of draw area with extra space for fast change of screen location
        int dr_left_bottom = (int)(-canvasWidth * extra_space_angle_top)    - border_offset;
        int dr_left_top    = 0  - border_offset;
        int dr_right_bottom= (int)(canvasWidth * extra_space_angle_top + canvasWidth) + border_offset;
        int dr_right_top   = canvasWidth  + border_offset;
        int dr_bottom_left   = -canvasHeight * 2 - border_offset;
        int dr_bottom_right  = -canvasHeight * 2 - border_offset;
        int dr_top_left      = canvasHeight + border_offset;
        int dr_top_right     = canvasHeight + border_offset;

        // Flat view: the far edge moves to y = 0 across the full width, so the frame is nearly the
        // screen itself.
        if(!m3D) {
            dr_left_bottom = 0;
            dr_right_bottom = canvasWidth;
            dr_bottom_left   = 0;
            dr_bottom_right  = 0;
        }
        // Polygon corners in order far-left, near-left, near-right, far-right. PointInPolygon uses
        // it to decide which strips to draw.
        Point[] framePoints = {
             new Point(dr_left_bottom,  dr_bottom_left),
             new Point(dr_left_top,     dr_top_left),
             new Point(dr_right_top,    dr_top_right),
             new Point(dr_right_bottom, dr_bottom_right)
        };

        mPathOnScreen = 0;
        mPathSize = _path.size();
        mLineOnScreen = 0;

        // Grid spacing in meters: twice the total working width, taken in hundredths of a meter;
        // e.g. 300 + 300 gives 600 * 2 / 100 = 12 m.
        float    lastUsedPathWidth = (_path.GetLastLeftWidth() + _path.GetLastRightWidth()) * 2 / 100f;

        // grid initialize
        int hCount = (int)((dr_right_bottom - dr_left_bottom)/(lastUsedPathWidth * distance_to_width)) + 1;
        int vCount = (int)((dr_top_left - dr_bottom_left)/(lastUsedPathWidth * distance_to_width)) + 1;
        int maxCount = hCount > vCount ? hCount : vCount;


        // Keeps the grid fixed to the ground. The position in hundredths of a meter, modulo the
        // spacing in hundredths, gives the shift; e.g. 123456 % 1200 = 1056, which is 10.56 m, or
        // 211 px at 20 px/m.
        int latOffset = (int)( (int)(   centerLocation.getLatitude()   / oneMeterLatitude  * 100) % (int)(100 * lastUsedPathWidth) / 100f * distance_to_width );
        int lonOffset = (int)( (int)(   centerLocation.getLongitude()  / oneMeterLongitude * 100) % (int)(100 * lastUsedPathWidth) / 100f * distance_to_width );

        Point screenCenterPoint   = new Point(_centerX, _centerY);
        // grid print
        for(int wi= -maxCount; wi < maxCount; wi++) {
            int x =  _centerX + (int)(wi * distance_to_width * lastUsedPathWidth) - lonOffset;
            Point pp1 = new Point(x, dr_bottom_left    );
            Point pp2 = new Point(x, dr_top_left     );

            turn_point(screenCenterPoint, pp1, Math.PI / 2 + direction);
            turn_point(screenCenterPoint, pp2, Math.PI / 2 + direction);

            float Ax = pp2.x - pp1.x;
            float Ay = pp2.y - pp1.y;

            boolean Apresent = Ax != 0;
            double A = -1;

            if(Apresent) { A = Ay / Ax;   }
            double B = pp1.y - pp1.x * A;

            if( Apresent ) {
                if(A <= 1 && A >= -1 ) {
                    pp1.x = dr_left_bottom;
                    pp1.y = (float)(dr_left_bottom * A + B);

                    pp2.x = dr_right_bottom;
                    pp2.y = (float)(dr_right_bottom * A + B);
                } else {
                    pp1.y = dr_top_left;
                    pp1.x = (float)((dr_top_left - B) / A);

                    pp2.y = dr_bottom_left;
                    pp2.x = (float)((dr_bottom_left - B) / A);
                }
            } else {
                pp1.y = dr_top_left;
                pp2.y = dr_bottom_left;
            }

            canvas.drawLine(pp1.x, pp1.y, pp2.x, pp2.y, _paintGrid);
        }

        // Same construction for the crossing lines, offset in y. The offset is added rather than
        // subtracted because screen y grows downward.
        for(int wi= -maxCount; wi < maxCount; wi++) {
            int y = _centerY + (int)(wi * distance_to_width * lastUsedPathWidth) + latOffset;
            Point pp1 = new Point(dr_left_bottom , y      );
            Point pp2 = new Point(dr_right_bottom, y     );

            turn_point(screenCenterPoint, pp1, Math.PI / 2 + direction);
            turn_point(screenCenterPoint, pp2, Math.PI / 2 + direction);

            float Ax = pp2.x - pp1.x;
            float Ay = pp2.y - pp1.y;

            boolean Apresent = Ax != 0;
            double A = -1;

            if(Apresent) { A = Ay / Ax;   }
            double B = pp1.y - pp1.x * A;

            if( Apresent ) {
                if(A <= 1 && A >= -1 ) {
                    pp1.x = dr_left_bottom;
                    pp1.y = (float)(dr_left_bottom * A + B);

                    pp2.x = dr_right_bottom;
                    pp2.y = (float)(dr_right_bottom * A + B);
                } else {
                    pp1.y = dr_top_left;
                    pp1.x = (float)((dr_top_left - B) / A);

                    pp2.y = dr_bottom_left;
                    pp2.x = (float)((dr_bottom_left - B) / A);
                }
            } else {
                pp1.y = dr_top_left;
                pp2.y = dr_bottom_left;
            }

            canvas.drawLine(pp1.x, pp1.y, pp2.x, pp2.y, _paintGrid);
        }

        // Points without a fix are skipped entirely. They leave prevX/prevY and the previous strip
        // edges unchanged.
        for(int i=0; i < _path.size(); i++) {
            GPSPoint point = _path.get(i);

            if(point.getFix()) {
                Location location = point.getLocation();

                Point p = new Point(centerLocation, location, oneMeterLatitude, oneMeterLongitude);

                turn_point_0(p, direction);

                // Subtraction follows the axis mapping of turn_point_0: with bearing 0, a point 1
                // m east lands one meter's worth of pixels right of the vehicle.
                int screenX = (int)(_centerX - p.x * distance_to_width);
                int screenY = (int)(_centerY - p.y * distance_to_width);

                // The first point has no previous screen position, so it never gets a strip.
                if( point.IsMarkOn() && i > 0) {
                    int kY = (prevY - screenY);
                    int kX = (prevX - screenX);

                    double beta = 0;
                    // beta is the negated angle of the vector from this point back to the previous
                    // one. When both points share a pixel it stays 0 to avoid an undefined
                    // direction.
                    if( kX != 0 || kY != 0 ) {
                        beta = - Math.atan2(kY, kX);
                    }
                    double sin_ = Math.sin(beta);
                    double cos_ = Math.cos(beta);
                    // Mark widths are in hundredths of a meter, e.g. 250 at 20 px/m gives 50 px.
                    int left  = (int)(point.getLeftMark()   * distance_to_width / 100) ;
                    int right = (int)(point.getRightMark()  * distance_to_width / 100) ;

                    Point pLeft   = new Point( screenX - left, screenY);
                    Point pRight  = new Point( screenX + right, screenY);
                    Point pCenter = new Point( screenX, screenY);

                    Point pPrev   = new Point( prevX, prevY);

                    // Rotating the horizontal offsets by pi/2 - beta turns the bar perpendicular
                    // to the segment joining the two points.
                    turn_point(pCenter, pLeft, sin_, cos_);
                    turn_point(pCenter, pRight, sin_, cos_);

                    boolean draw_extra_triangles = false;

                    // The last strip's edges at the previous point are kept as extras before the
                    // previous point's edges are rebuilt at this segment's angle. On a turn the
                    // two sets differ, and the wedge between them is filled below.
                    Point pLeftExtra  = ppLeft;
                    Point pRightExtra = ppRight;
                    ppRight  = new Point( prevX + right, prevY);
                    ppLeft   = new Point( prevX - left, prevY);

                    turn_point(pPrev, ppRight, sin_, cos_);
                    turn_point(pPrev, ppLeft, sin_, cos_);
                    if(pLeftExtra != null && pRightExtra != null ) draw_extra_triangles = true; // previous spray was on screen. need calculate extra points


                    // detect if close line crossed
                    if(LineIntersectsLine(pLeft, ppLeft, pRight, ppRight)) {
                        Point tmp = ppLeft;
                        ppLeft = ppRight;
                        ppRight = tmp;
                    }

                    boolean drawLines = false;
                    // A strip is drawn when any of its four corners lies inside the frame polygon.
                    if(PointInPolygon(pLeft, framePoints) ||
                            PointInPolygon(ppLeft, framePoints) ||
                            PointInPolygon(pRight, framePoints) ||
                            PointInPolygon(ppRight, framePoints)
                            ) {
                        drawLines = true;
                    }
                    if(drawLines) {
                        // Half-pixel thresholds: a bar under half a pixel long draws nothing, and
                        // when both edges moved under half a pixel the strip collapses to a single
                        // line.
                        final boolean tooSmallDetails = (Math.abs(pLeft.x - pRight.x) < 0.5  && Math.abs(pLeft.y - pRight.y) < 0.5);
                        final boolean lineIsEnough = (Math.abs(pLeft.x - ppLeft.x) < 0.5  && Math.abs(pLeft.y - ppLeft.y) < 0.5 &&
                                                      Math.abs(pRight.x - ppRight.x) < 0.5  && Math.abs(pRight.y - ppRight.y) < 0.5);
                        if(  !tooSmallDetails && !lineIsEnough ) {

                            _draw_path.rewind();
                            // Outline goes current left, current right, previous right, then the
                            // last strip's right and left when known, then previous left. The
                            // extra pair closes the gap at a bend.
                            _draw_path.setLastPoint(pLeft.x, pLeft.y);
                            _draw_path.lineTo(pRight.x, pRight.y);
                            _draw_path.lineTo(ppRight.x, ppRight.y);
                            if(draw_extra_triangles) {
                                _draw_path.lineTo(pRightExtra.x, pRightExtra.y);
                                _draw_path.lineTo(pLeftExtra.x, pLeftExtra.y);
                            }
                            _draw_path.lineTo(ppLeft.x, ppLeft.y);
                            _draw_path.lineTo(pLeft.x, pLeft.y);


                            _draw_path.close();

                            mPathOnScreen++;
                            // i + 10 > size selects the last nine indices for the highlight paint.
                            if(i + 10 > _path.size()) {
                                canvas.drawPath(_draw_path, _paintTopMark);
                            } else {
                                canvas.drawPath(_draw_path, _paintMark);
                            }
                        }
                        if ( !tooSmallDetails && (lineIsEnough) ) {
                            mLineOnScreen++;
                            if (i + 10 > _path.size()) {
                                canvas.drawLine(pLeft.x, pLeft.y, pRight.x, pRight.y, _paintTopMark);
                            } else {
                                canvas.drawLine(pLeft.x, pLeft.y, pRight.x, pRight.y, _paintMark);
                            }
                        }

                        ppLeft = pLeft;
                        ppRight = pRight;
                    } else {
                        ppLeft = null;
                        ppRight = null; //ignore jumps
                    }
                } else {
                    ppLeft = null;
                    ppRight = null;
                }
                // The track line is drawn only for the last points, and only when one of its ends
                // lies strictly inside the canvas.
                if( (i + 10 > _path.size() ) &&
                    (   (screenX > 0 && screenY > 0 && screenX < canvasWidth && screenY < canvasHeight) ||
                        (prevX > 0 && prevY > 0 && prevX < canvasWidth && prevY < canvasHeight)
                    )
                  )
                  canvas.drawLine(screenX, screenY, prevX, prevY, _paintLine);
                prevX = screenX;
                prevY = screenY;
            }
        }

        // Passing pixels per meter makes the tractor and its bars scale with zoom.
        onDrawTractor( canvas, _centerX, _centerY, distance_to_width );

        // The accuracy radius in meters becomes pixels, drawn as a circle around the vehicle. getLastFix
        // was already checked non-null above.
        Location loc = _path.getLastFix().getLocation();
        if(loc != null) {
            double accuracy = loc.getAccuracy() * distance_to_width;

            canvas.drawCircle(_centerX, _centerY, (float)accuracy, _paintPrecission);
        }
	}


	/**
	 * Info text is drawn after onDrawMap3D has restored the canvas, so it stays flat in 3D mode.
	 */
	@Override
	public void onDraw(Canvas canvas) {
        if(m3D) {
            onDrawMap3D(canvas);
        } else {
            onDrawMap2D(canvas);
        }
        onDrawInfo(canvas, mPathSize, mPathOnScreen, mLineOnScreen);
	}

    /**
     * Reads pointer indices 0 and 1, so only call it while at least two pointers are down.
     */
    private double spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int DRAW = 3;

    /**
     * Gesture state carried between touch events. ACTION_DOWN sets DRAG, a second finger at least
     * 10 px away sets ZOOM, and any lift resets it to NONE.
     */
    int     mode = NONE;
    PointF  start = new PointF();
    PointF  mid = new PointF();
    /**
     * Finger spacing and scale captured when the second finger lands. Zoom is computed relative to
     * them, not step by step.
     */
    double  oldDist = 1f;
    double  _oldScale = 50;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Multi-touch events always request a redraw. The return value tells Android whether the
        // event was consumed.
        boolean revalidate_ui = event.getPointerCount() > 1;



        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                mode = DRAG;
                revalidate_ui = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // After a zoom ends the mode is NONE, so lifting the last remaining finger is
                // ignored.
                if( mode == NONE ) break;
                if(mode == DRAG ) {
                    // Exact float comparison, so moving even a fraction of a pixel counts as a
                    // drag and flips marking. Only a lift at the same point performs a click.
                    if(!start.equals(event.getX(),event.getY())) {
                        GPSTrackerInfo tracker_info = GPSTrackerInfo.GetInstance();
                        tracker_info.setMarkOn(!tracker_info.getMarkOn());

                        revalidate_ui = true;
                    } else {
                        this.callOnClick();
                    }
                }

                if(mode == ZOOM) {
                    revalidate_ui = true;
                }

                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                _oldScale = _scaleMeterPerWidth;
                // Fingers closer than 10 px do not start a zoom and the mode stays as it was.
                if (oldDist > 10f) {
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                revalidate_ui = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    double newDist = spacing(event);
                    if (newDist > 10f) {
                        // Scale varies inversely with finger spread. At 50 m, spreading from 200
                        // px to 400 px gives 25 m, a zoom in, clamped to 4..200.
                        double scale = newDist / oldDist;
                        _scaleMeterPerWidth = _oldScale / scale;
                        if(_scaleMeterPerWidth > 200) _scaleMeterPerWidth = 200;
                        if(_scaleMeterPerWidth < 4) _scaleMeterPerWidth = 4;
                        revalidate_ui = true;
                    }
                }
                break;
        }

        // onTouch runs on the UI thread, so invalidate is enough here.
        if(revalidate_ui) invalidate();

        return revalidate_ui;
	}
}
