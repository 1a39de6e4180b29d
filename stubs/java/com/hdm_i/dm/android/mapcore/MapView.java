// Stand-in for com.hdm_i.dm.android.mapcore.MapView (HDM-I indoor map SDK, a GL renderer, not
// served here). A plain View that keeps the camera (target, scale, rotation, tilt), the shown level,
// the selection, lines, points and the spotlight, answers taps from the scene's objects, pans by
// drag, and draws the scene flat (outlines of the visible objects, lines, points, spotlight).
// Scale is map units per pixel. Callbacks to the delegates come on the main thread.
package com.hdm_i.dm.android.mapcore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps the scene, camera, level, selection, lines, point groups and spotlight in fields guarded
 * by the view's own lock, so setters may run on any thread while onDraw and tap read one
 * consistent state. Camera setters write under the lock, then cameraChanged requests a redraw and
 * posts onCameraChanged to the main looper. Posted callbacks do nothing once dispose has set
 * mDisposed, and dispose also drops pending posts. onDraw and tap share worldToScreen and
 * computeVisibility, so taps report as visible what is drawn. A drag past the touch slop pans; a
 * release before that, with one finger, taps.
 */
public class MapView extends View {

    private static final String TAG = "MapView";

    /**
     * Size assumed for fitting the camera before the view is laid out.
     */
    private static final float DEFAULT_VIEW_SIZE_PX = 1000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;

    private Scene mScene;
    private int[] mVisibility;

    private boolean mCameraSet;
    private float mTargetX, mTargetY, mTargetZ;
    private float mScale = 1;
    private float mRotateZ, mRotateYTop, mRotateYBottom;
    private int mLevel;
    private boolean mPanEnabled = true;

    private final HashSet<Long> mSelected = new HashSet<>();
    private final LinkedHashMap<Long, Line> mLines = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Point[]> mPoints = new LinkedHashMap<>();
    private long mNextId = 1;

    private final float[] mSpotLightColor = {1, 1, 1, 0};
    private final float[] mSpotLightParams = {0, 0, 0, 0};
    private Vec3 mSpotLightPosition;

    private LoadDelegate mLoadDelegate;
    private CameraDelegate mCameraDelegate;
    private TapDelegate mTapDelegate;
    private Visibility.Delegate mVisibilityDelegate;
    private boolean mDisposed;

    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(0xFFB4B0A8);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(0xFF2A7DE1);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mPointPaint.setColor(0xFF2A7DE1);
    }

    /**
     * The android-all jar carries View's hidden annotation type Visibility, which inside any View
     * subclass would hide the SDK's Visibility. This member type gives the name back to the SDK's
     * class (its nested Delegate, ObjectsQuery, World and Objects are inherited).
     */
    public static class Visibility extends com.hdm_i.dm.android.mapcore.Visibility {
        private Visibility() {
        }
    }

    // ---- delegates ----

    public interface LoadDelegate {
        void onStartLoad();

        void onFinishLoad();
    }

    public interface CameraDelegate {
        void onCameraChanged();
    }

    public interface TapDelegate {
        /**
         * @param ids_all Every object under the tap: highest level first, within a level the
         *                smallest first.
         * @param ids_vis Those of them that are visible, in the same order.
         * @param pts     The tap's map point on each object of ids_all.
         */
        void onSingleTap(long[] ids_all, long[] ids_vis, Vec3[] pts);
    }

    public void setLoadDelegate(LoadDelegate delegate) {
        mLoadDelegate = delegate;
    }

    public void setCameraDelegate(CameraDelegate delegate) {
        mCameraDelegate = delegate;
    }

    public void setTapDelegate(TapDelegate delegate) {
        mTapDelegate = delegate;
    }

    public void setVisibilityDelegate(Visibility.Delegate delegate) {
        mVisibilityDelegate = delegate;
        postInvalidate();
    }

    // ---- scene ----

    /**
     * Shows the scene. onStartLoad is called now, onFinishLoad once the scene is in place (posted
     * to the main thread). Without an earlier camera position the camera frames the whole scene.
     */
    public void setScene(Scene scene) {
        synchronized (this) {
            mScene = scene;
            mVisibility = null;
            if (!mCameraSet && scene != null) {
                fitObjects(scene.getObjects());
            }
        }
        final LoadDelegate loadDelegate = mLoadDelegate;
        if (loadDelegate != null) {
            loadDelegate.onStartLoad();
        }
        final Scene loaded = scene;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed && getScene() == loaded && mLoadDelegate != null) {
                    mLoadDelegate.onFinishLoad();
                }
            }
        });
        postInvalidate();
    }

    public synchronized Scene getScene() {
        return mScene;
    }

    public synchronized void setLevel(int level) {
        mLevel = level;
        mTargetZ = Scene.levelToZ(level);
        postInvalidate();
    }

    public synchronized int getLevel() {
        return mLevel;
    }

    // ---- camera ----

    public static class Camera {
        private final Vec3 mTarget;

        Camera(Vec3 target) {
            mTarget = target;
        }

        public Vec3 getTarget() {
            return mTarget;
        }
    }

    public synchronized Camera getCamera() {
        return new Camera(new Vec3(mTargetX, mTargetY, mTargetZ));
    }

    public synchronized float getScale() {
        return mScale;
    }

    public synchronized float getRotateZ() {
        return mRotateZ;
    }

    public void setRotateZ(float radians) {
        setRotateZ(radians, false);
    }

    /**
     * The stand-in does not animate: the camera goes straight to its new state.
     */
    public void setRotateZ(float radians, boolean animate) {
        synchronized (this) {
            mRotateZ = radians;
        }
        cameraChanged();
    }

    public void setRotateYTop(float radians) {
        synchronized (this) {
            mRotateYTop = radians;
        }
        cameraChanged();
    }

    public void setRotateYBottom(float radians) {
        setRotateYBottom(radians, false);
    }

    public void setRotateYBottom(float radians, boolean animate) {
        synchronized (this) {
            mRotateYBottom = radians;
        }
        cameraChanged();
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public void moveToPosition(Vec3 position, boolean animate) {
        synchronized (this) {
            mTargetX = position.getX();
            mTargetY = position.getY();
            mCameraSet = true;
        }
        cameraChanged();
    }

    public void moveToPositionAtScale(Vec2 position, float scale, boolean animate) {
        synchronized (this) {
            mTargetX = position.getX();
            mTargetY = position.getY();
            if (scale > 0) {
                mScale = scale;
            }
            mCameraSet = true;
        }
        cameraChanged();
    }

    public void moveToScale(float scale, boolean animate) {
        synchronized (this) {
            if (scale > 0) {
                mScale = scale;
            }
            mCameraSet = true;
        }
        cameraChanged();
    }

    public void moveToObject(long geoId) {
        moveToObject(geoId, true);
    }

    /**
     * Centres the object and shows its level (the part on the shown level if it has several).
     * Unknown ids leave the camera as it is.
     */
    public void moveToObject(long geoId, boolean animate) {
        synchronized (this) {
            Scene.MapObject target = null;
            if (mScene != null) {
                for (Scene.MapObject o : mScene.findObjects(geoId)) {
                    if (target == null || o.level == mLevel) {
                        target = o;
                    }
                }
            }
            if (target == null) {
                Log.w(TAG, "moveToObject: no object " + geoId);
                return;
            }
            mTargetX = target.centerX();
            mTargetY = target.centerY();
            mLevel = target.level;
            mTargetZ = Scene.levelToZ(target.level);
            mCameraSet = true;
        }
        cameraChanged();
    }

    /**
     * Frames all parts of the given objects.
     */
    public void moveToObjects(long[] geoIds, boolean animate) {
        synchronized (this) {
            if (mScene == null || geoIds == null) {
                return;
            }
            ArrayList<Scene.MapObject> objects = new ArrayList<>();
            for (long geoId : geoIds) {
                objects.addAll(mScene.findObjects(geoId));
            }
            if (!fitObjects(objects)) {
                return;
            }
        }
        cameraChanged();
    }

    /**
     * Frames the line's points.
     */
    public void moveToLine(long lineId, boolean animate) {
        synchronized (this) {
            Line line = mLines.get(lineId);
            if (line == null || line.points.length == 0) {
                return;
            }
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (Vec3 p : line.points) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
            fitBounds(minX, maxX, minY, maxY);
        }
        cameraChanged();
    }

    private boolean fitObjects(List<Scene.MapObject> objects) {
        if (objects.isEmpty()) {
            return false;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Scene.MapObject o : objects) {
            minX = Math.min(minX, o.minX);
            maxX = Math.max(maxX, o.maxX);
            minY = Math.min(minY, o.minY);
            maxY = Math.max(maxY, o.maxY);
        }
        fitBounds(minX, maxX, minY, maxY);
        return true;
    }

    /**
     * Centres the box and picks the scale that shows it whole, with a 10% margin.
     */
    private void fitBounds(float minX, float maxX, float minY, float maxY) {
        mTargetX = (minX + maxX) / 2;
        mTargetY = (minY + maxY) / 2;
        float width = getWidth() > 0 ? getWidth() : DEFAULT_VIEW_SIZE_PX;
        float height = getHeight() > 0 ? getHeight() : DEFAULT_VIEW_SIZE_PX;
        float scale = Math.max((maxX - minX) / width, (maxY - minY) / height) * 1.1f;
        if (scale > 0) {
            mScale = scale;
        }
        mCameraSet = true;
    }

    private void cameraChanged() {
        postInvalidate();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed && mCameraDelegate != null) {
                    mCameraDelegate.onCameraChanged();
                }
            }
        });
    }

    public synchronized Parcelable getState() {
        Bundle state = new Bundle();
        state.putFloat("target_x", mTargetX);
        state.putFloat("target_y", mTargetY);
        state.putFloat("target_z", mTargetZ);
        state.putFloat("scale", mScale);
        state.putFloat("rotate_z", mRotateZ);
        state.putFloat("rotate_y_top", mRotateYTop);
        state.putFloat("rotate_y_bottom", mRotateYBottom);
        state.putInt("level", mLevel);
        return state;
    }

    // ---- selection, lines, points, spotlight ----

    public void selectObject(long geoId) {
        selectObject(geoId, true);
    }

    /**
     * Makes this object the selection.
     */
    public synchronized void selectObject(long geoId, boolean animate) {
        mSelected.clear();
        mSelected.add(geoId);
        postInvalidate();
    }

    private static class Line {
        final int level, type, subtype;
        final Vec3[] points;

        Line(int level, int type, int subtype, Vec3[] points) {
            this.level = level;
            this.type = type;
            this.subtype = subtype;
            this.points = points.clone();
        }
    }

    /**
     * @return The line's id, for deleteLine and moveToLine.
     */
    public synchronized long createLine(int level, int type, int subtype, Vec3[] points) {
        long id = mNextId++;
        mLines.put(id, new Line(level, type, subtype, points));
        postInvalidate();
        return id;
    }

    public synchronized void deleteLine(long lineId) {
        mLines.remove(lineId);
        postInvalidate();
    }

    /**
     * @return The id of the point group, for deletePoints.
     */
    public synchronized long createPoints(Point[] points) {
        long id = mNextId++;
        mPoints.put(id, points.clone());
        postInvalidate();
        return id;
    }

    public synchronized void deletePoints(long pointsId) {
        mPoints.remove(pointsId);
        postInvalidate();
    }

    public synchronized void setSpotLightColor(float r, float g, float b, float a) {
        mSpotLightColor[0] = r;
        mSpotLightColor[1] = g;
        mSpotLightColor[2] = b;
        mSpotLightColor[3] = a;
        postInvalidate();
    }

    /**
     * @param radius The lit radius in map units; the other values shape the light's falloff.
     */
    public synchronized void setSpotLightParams(float radius, float innerFalloff, float outerFalloff, float intensity) {
        mSpotLightParams[0] = radius;
        mSpotLightParams[1] = innerFalloff;
        mSpotLightParams[2] = outerFalloff;
        mSpotLightParams[3] = intensity;
        postInvalidate();
    }

    public synchronized void setSpotLightPosition(Vec3 position) {
        mSpotLightPosition = position;
        postInvalidate();
    }

    public void dispose() {
        synchronized (this) {
            mDisposed = true;
            mScene = null;
            mVisibility = null;
            mSelected.clear();
            mLines.clear();
            mPoints.clear();
            mSpotLightPosition = null;
        }
        mLoadDelegate = null;
        mCameraDelegate = null;
        mTapDelegate = null;
        mVisibilityDelegate = null;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    // ---- visibility ----

    /**
     * Asks the visibility delegate about every scene object; without one, only the shown level is
     * visible. The previous values are handed in, as the delegate may depend on them.
     */
    private int[] computeVisibility(List<Scene.MapObject> objects) {
        int n = objects.size();
        if (mVisibility == null || mVisibility.length != n) {
            mVisibility = new int[n];
        }
        Visibility.Delegate delegate = mVisibilityDelegate;
        if (delegate == null) {
            for (int i = 0; i < n; i++) {
                mVisibility[i] = objects.get(i).level == mLevel ? 1 : 0;
            }
            return mVisibility;
        }
        Visibility.ObjectsQuery query = new Visibility.ObjectsQuery();
        query.world.level = mLevel;
        Visibility.Objects o = query.objects;
        o.count = n;
        o.level = new int[n];
        o.type = new short[n];
        o.subtype = new short[n];
        o.distanceSqr = new float[n];
        o.visibility = mVisibility;
        for (int i = 0; i < n; i++) {
            Scene.MapObject object = objects.get(i);
            o.level[i] = object.level;
            o.type[i] = object.type;
            o.subtype[i] = object.subtype;
            float dx = object.centerX() - mTargetX;
            float dy = object.centerY() - mTargetY;
            o.distanceSqr[i] = dx * dx + dy * dy;
        }
        delegate.beforeStart(query);
        delegate.process(query);
        delegate.afterFinish(query);
        return mVisibility;
    }

    // ---- drawing and touch ----

    /**
     * Map to screen: the camera target at the view's centre, y up, turned by rotateZ.
     */
    private Matrix worldToScreen() {
        Matrix m = new Matrix();
        m.setTranslate(-mTargetX, -mTargetY);
        m.postScale(1 / mScale, -1 / mScale);
        m.postRotate((float) Math.toDegrees(mRotateZ));
        m.postTranslate(getWidth() / 2f, getHeight() / 2f);
        return m;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mScene == null) {
            return;
        }
        canvas.save();
        canvas.concat(worldToScreen());
        mStrokePaint.setStrokeWidth(1.5f * mScale);
        mLinePaint.setStrokeWidth(5f * mScale);

        final List<Scene.MapObject> objects = mScene.getObjects();
        int[] visibility = computeVisibility(objects);
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            if (visibility[i] != 0) {
                order.add(i);
            }
        }
        // Lower levels first, so the shown level lies on top.
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return objects.get(a).level - objects.get(b).level;
            }
        });
        for (int i : order) {
            Scene.MapObject o = objects.get(i);
            Path path = new Path();
            if (o.outlineX != null) {
                path.moveTo(o.outlineX[0], o.outlineY[0]);
                for (int k = 1; k < o.outlineX.length; k++) {
                    path.lineTo(o.outlineX[k], o.outlineY[k]);
                }
                path.close();
            } else {
                path.addRect(o.minX, o.minY, o.maxX, o.maxY, Path.Direction.CW);
            }
            int fill = o.level == mLevel ? 0xFFFFFFFF : 0xFFE6E3DC;
            if (mSelected.contains(o.geoId)) {
                fill = 0xFF8DB8EC;
            }
            mFillPaint.setColor(fill);
            canvas.drawPath(path, mFillPaint);
            canvas.drawPath(path, mStrokePaint);
        }

        for (Line line : mLines.values()) {
            if (line.points.length < 2) {
                continue;
            }
            Path path = new Path();
            path.moveTo(line.points[0].getX(), line.points[0].getY());
            for (int k = 1; k < line.points.length; k++) {
                path.lineTo(line.points[k].getX(), line.points[k].getY());
            }
            canvas.drawPath(path, mLinePaint);
        }

        if (mSpotLightPosition != null && mSpotLightParams[0] > 0) {
            Paint spot = new Paint(Paint.ANTI_ALIAS_FLAG);
            spot.setColor(Color.argb(Math.round(255 * clamp(mSpotLightColor[3]) * 0.5f),
                    Math.round(255 * clamp(mSpotLightColor[0])), Math.round(255 * clamp(mSpotLightColor[1])),
                    Math.round(255 * clamp(mSpotLightColor[2]))));
            canvas.drawCircle(mSpotLightPosition.getX(), mSpotLightPosition.getY(), mSpotLightParams[0], spot);
        }

        for (Point[] group : mPoints.values()) {
            for (Point p : group) {
                if (p.getLevel() == mLevel) {
                    canvas.drawCircle(p.getPosition().getX(), p.getPosition().getY(), 7f * mScale, mPointPaint);
                }
            }
        }
        canvas.restore();
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();
                    if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                        mDragging = true;
                    }
                    if (mDragging && mPanEnabled) {
                        pan(x - mLastX, y - mLastY);
                    }
                    mLastX = x;
                    mLastY = y;
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                mDragging = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Moves the map with the finger by the given screen distance.
     */
    private void pan(float dx, float dy) {
        synchronized (this) {
            Matrix inverse = new Matrix();
            worldToScreen().invert(inverse);
            float[] v = {dx, dy};
            inverse.mapVectors(v);
            mTargetX -= v[0];
            mTargetY -= v[1];
            mCameraSet = true;
        }
        cameraChanged();
    }

    private void tap(float screenX, float screenY) {
        long[] idsAll;
        long[] idsVis;
        Vec3[] pts;
        synchronized (this) {
            if (mScene == null) {
                return;
            }
            Matrix inverse = new Matrix();
            worldToScreen().invert(inverse);
            float[] p = {screenX, screenY};
            inverse.mapPoints(p);
            List<Scene.MapObject> objects = mScene.getObjects();
            int[] visibility = computeVisibility(objects);
            List<Scene.MapObject> hits = Scene.objectsAt(objects, p[0], p[1]);
            idsAll = new long[hits.size()];
            pts = new Vec3[hits.size()];
            ArrayList<Long> visible = new ArrayList<>();
            for (int k = 0; k < hits.size(); k++) {
                Scene.MapObject o = hits.get(k);
                idsAll[k] = o.geoId;
                pts[k] = new Vec3(p[0], p[1], Scene.levelToZ(o.level));
                if (visibility[objects.indexOf(o)] != 0) {
                    visible.add(o.geoId);
                }
            }
            idsVis = new long[visible.size()];
            for (int k = 0; k < idsVis.length; k++) {
                idsVis[k] = visible.get(k);
            }
        }
        TapDelegate delegate = mTapDelegate;
        if (delegate != null) {
            delegate.onSingleTap(idsAll, idsVis, pts);
        }
    }

    // ---- value types ----

    public static class Vec2 {
        private final float mX, mY;

        public Vec2(float x, float y) {
            mX = x;
            mY = y;
        }

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }

        @Override
        public String toString() {
            return "Vec2(" + mX + ", " + mY + ")";
        }
    }

    public static class Vec3 {
        private final float mX, mY, mZ;

        public Vec3(float x, float y, float z) {
            mX = x;
            mY = y;
            mZ = z;
        }

        public Vec3(Vec2 xy, float z) {
            this(xy.getX(), xy.getY(), z);
        }

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }

        public float getZ() {
            return mZ;
        }

        public Vec2 getXY() {
            return new Vec2(mX, mY);
        }

        @Override
        public String toString() {
            return "Vec3(" + mX + ", " + mY + ", " + mZ + ")";
        }
    }

    /**
     * A marker: its level, icon type and subtype, and position.
     */
    public static class Point {
        private final int mLevel, mType, mSubtype;
        private final Vec3 mPosition;

        public Point(int level, int type, int subtype, Vec3 position) {
            mLevel = level;
            mType = type;
            mSubtype = subtype;
            mPosition = position;
        }

        public int getLevel() {
            return mLevel;
        }

        public Vec3 getPosition() {
            return mPosition;
        }
    }
}
