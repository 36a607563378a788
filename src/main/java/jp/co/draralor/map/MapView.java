/*
 * Shows and drives the map. The constructor fixes the static screen size and centres the home
 * position; setConfig and then initAtOrigin create the VMapLib instance that getIconId,
 * getIconHeight and onDestroy use. startRender launches a render thread that sleeps until
 * requestRender sets a flag, so many requests between two frames make a single frame, and
 * onDestroy ends it. Touches go from drag (after the touch slop) to pinch on a second finger and
 * back to drag when one lifts, ending in a fling. Animations run on their own threads, one at a
 * time under animLock, each over 15 eased frames.
 */
package jp.co.draralor.map;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.vmap.VMapLib;
import jp.co.draralor.libs.vmap.cache.DiskCacheMgr;
import jp.co.draralor.walknavi.DirEnv;

/**
 * The map view. Touches become moves (with MapScroll flings), pinch zooms and rotations; every
 * touch also goes to the caller's GestureDetector (taps, double taps, long presses). Drawing calls
 * go to MapRender and VMapLib. Rendering runs on its own thread, started by startRender and woken
 * by requestRender. Screen size, viewport margins and home position are static, like MapRender's.
 */
public class MapView extends View {

    public interface FontSizeListener {
        float getFontSize();
    }

    public interface OnDismissPopupListener {
        void onDismissPopup();
    }

    /** true when the map starts following a touch, false when the touch ends */
    public interface OnMapMovedListener {
        void onMapMoved(boolean moved);
    }

    public interface OnMapRotatedListener {
        void onMapRotated(float angle);
    }

    /** runs an action on the UI thread, e.g. the callback at the end of an animation */
    public interface OnPostActionListener {
        void onPostAction(Runnable action);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float zoom);
    }

    // renderMapEx flags; MapScroll lowers renderFlags during fast flings
    public static int renderFlags = 0xFF5FFFFF;
    /**
     * Both are ORed into the negative mask that renderLoop passes with every frame.
     */
    public static int renderNegativeFlags = 0;
    public static int renderNaviNegativeFlags = 0;

    /**
     * Static, so every MapView and the static helpers share one screen size; setScreen writes
     * both.
     */
    private static int screenW;
    private static int screenH;
    /**
     * Space covered by other views above and below the map, in px; the home position is centred
     * between them.
     */
    private static int viewportMarginTop;
    private static int viewportMarginBottom;
    private static int homeposX;
    private static int homeposY;

    /**
     * 15 frames with a 20 ms sleep between them, 14 sleeps in all, so an animation takes about 280
     * ms plus drawing time.
     */
    private static final int ANIM_FRAMES = 15;
    private static final int ANIM_FRAME_MS = 20;

    DisplayMetrics displayMetrics;
    private Context context;
    private MapRender mapRender;
    private MapScroll mapScroll;
    private VMapLib vmapLib;
    private GestureDetector gestureDetector;
    /**
     * Collects the touch points with their times during a drag; fling measures its speed from the
     * point and time that getPointTime returns.
     */
    private TouchParams touchParams = new TouchParams();

    private FontSizeListener fontSizeListener;
    private OnDismissPopupListener onDismissPopupListener;
    private OnMapMovedListener onMapMovedListener;
    private OnMapRotatedListener onMapRotatedListener;
    private OnPostActionListener onPostActionListener;
    private OnZoomChangedListener onZoomChangedListener;

    /**
     * Read only by drawCurPoint, so changing them takes effect at the next drawCurPoint.
     */
    private int userAngle = 0;
    private boolean userAngleVisible = false;
    private int locStatus = 0;

    // touch
    private int touchSlop;
    /**
     * Last point the map was moved to: the finger during a drag, the midpoint of both fingers
     * during a pinch.
     */
    private float lastX, lastY;
    /**
     * moving is what the listeners were last told; dragging is set once the finger passes the
     * touch slop.
     */
    private boolean moving, dragging, pinching, rotating;
    /**
     * Distance, finger angle, zoom and map angle taken at the start of a pinch, which each pinch
     * step compares against.
     */
    private float pinchDist, pinchAngle, pinchZoom, pinchRota;

    // rendering
    private final Object renderLock = new Object();
    /**
     * Held for the whole of each animation, so two animations never move the map at the same time.
     */
    private final Object animLock = new Object();
    private Thread renderThread = null;
    /**
     * A single flag, not a counter: any number of requests made between two frames cause one
     * frame.
     */
    private boolean renderRequested = false;
    private boolean fpsOutput = false;
    private int frames = 0;
    private long fpsStart = 0;

    public MapView(Context context) {
        super(context);
        this.context = context;
        displayMetrics = context.getResources().getDisplayMetrics();
        // mapRender must exist before setScreen, which passes the size to it, and resetViewport
        // must follow setScreen because the home position is worked out from the screen size.
        mapRender = new MapRender(this, context);
        setScreen(displayMetrics.widthPixels, displayMetrics.heightPixels);
        resetViewport();
        mapScroll = new MapScroll(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        DiskCacheMgr.init(context);
        MapRender.setConfigDirectory(DirEnv.getConfigDir(context));
    }

    private void setScreen(int w, int h) {
        screenW = w;
        screenH = h;
        mapRender.setScreenSize(w, h);
    }

    /**
     * 地図サーバー設定
     * @param url 地図データURL(末尾/)
     * @param timeout タイムアウト(ミリ秒)
     */
    public void setConfig(String url, int timeout) {
        VMapLib.setEnv(url, timeout);
    }

    /**
     * 地図の初期化。setConfigの後に呼ぶ
     */
    public void initAtOrigin(int lat, int lon, float zoom) {
        // The callback redraws when map data arrives later, so loaded data shows without any other
        // input.
        vmapLib = new VMapLib(new VMapLib.Callback() {
            @Override
            public void mapDataLoaded() {
                requestRender();
            }
        }, screenW, screenH, displayMetrics.density, context, R.drawable.mappoint_style01_start);
        mapRender.resetMapView(context);
        mapRender.resetMapView(new LatLon(lat, lon), zoom);
    }

    public void startRender() {
        synchronized (renderLock) {
            // A second call returns here and never reaches mapScroll.start, which would throw for
            // a thread that was already started.
            if (renderThread != null) return;
            renderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    renderLoop();
                }
            }, "MapRender");
            // Daemon, so this thread does not keep the process running.
            renderThread.setDaemon(true);
            renderThread.start();
        }
        mapScroll.setDaemon(true);
        mapScroll.start();
        requestRender();
    }

    /**
     * Waits until a frame is requested or onDestroy clears renderThread. The flag is cleared
     * inside the lock before drawing, so a request made during a frame causes one more frame. An
     * interrupt ends the loop.
     */
    private void renderLoop() {
        while (true) {
            synchronized (renderLock) {
                while (!renderRequested && renderThread != null) {
                    try {
                        renderLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (renderThread == null) return;
                renderRequested = false;
            }
            mapRender.renderMapEx(renderFlags, renderNegativeFlags | renderNaviNegativeFlags);
            if (fpsOutput) {
                frames++;
                long now = System.currentTimeMillis();
                // Frames per second over at least one second: 45 frames in 1500 ms logs 30.0.
                if (now - fpsStart >= 1000) {
                    LogEx.putLogF(VMapLib.logIdRender, "fps=%.1f", frames * 1000f / (now - fpsStart));
                    frames = 0;
                    fpsStart = now;
                }
            }
        }
    }

    public void requestRender() {
        synchronized (renderLock) {
            renderRequested = true;
            renderLock.notifyAll();
        }
    }

    /**
     * Restarts the count, so the first value logged covers only the time since this call.
     */
    public void debugFpsOutput(boolean output) {
        fpsOutput = output;
        fpsStart = System.currentTimeMillis();
        frames = 0;
    }

    public void onDestroy() {
        synchronized (renderLock) {
            // Clearing renderThread and waking the loop lets it finish any frame in progress and
            // then return; the thread is not interrupted.
            renderThread = null;
            renderLock.notifyAll();
        }
        mapScroll.stopThread();
        if (vmapLib != null) vmapLib.destroy();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size, for example while the view is not laid out, would put the home position at
        // 0, so it is skipped.
        if (w <= 0 || h <= 0) return;
        // The place at the old home position is read before the size changes;
        // moveMapByLLAtHomePosition then puts it at the new home, so the map does not jump when
        // the size changes.
        LatLon home = vmapLib != null ? getLatLngAtHomePosition() : null;
        setScreen(w, h);
        setHomePositionToCenter();
        if (vmapLib != null) {
            VMapLib.setScreen(w, h, displayMetrics.densityDpi);
            VMapLib.setViewport(0, 0, w, h);
            mapRender.moveMapByLLAtHomePosition(home.mslat(), home.mslon());
            requestRender();
        }
    }

    // ---- screen, viewport, home position ----

    public static int getScreenWidth() {
        return screenW;
    }

    public static int getScreenHeight() {
        return screenH;
    }

    /** 地図の上下に重なる部分の高さ(px) */
    public static void setViewport(int top, int bottom) {
        viewportMarginTop = top;
        viewportMarginBottom = bottom;
    }

    public static int getViewportMarginTop() {
        return viewportMarginTop;
    }

    public static int getViewportMarginBottom() {
        return viewportMarginBottom;
    }

    public static void resetViewport() {
        setViewport(0, 0);
        setHomePositionToCenter();
    }

    /** ホームポジションを表示領域の中心にする */
    public static void setHomePositionToCenter() {
        homeposX = screenW / 2;
        homeposY = viewportMarginTop + (screenH - viewportMarginTop - viewportMarginBottom) / 2;
        MapRender.setHomeposition(homeposX, homeposY);
    }

    public static int getHomeposX() {
        return homeposX;
    }

    public static int getHomeposY() {
        return homeposY;
    }

    // ---- listeners ----

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    public void setOnFontChangeListener(FontSizeListener listener) {
        fontSizeListener = listener;
    }

    public void setOnDismissPopupListener(OnDismissPopupListener listener) {
        onDismissPopupListener = listener;
    }

    public void setOnMapMovedListener(OnMapMovedListener listener) {
        onMapMovedListener = listener;
    }

    public void setOnMapRotatedListener(OnMapRotatedListener listener) {
        onMapRotatedListener = listener;
    }

    public void setOnPostActionListener(OnPostActionListener listener) {
        onPostActionListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        onZoomChangedListener = listener;
    }

    /**
     * Without a listener the action goes through View.post, which runs it on the UI thread.
     */
    private void postAction(Runnable action) {
        if (onPostActionListener != null) {
            onPostActionListener.onPostAction(action);
        } else {
            post(action);
        }
    }

    private void notifyZoomChanged() {
        if (onZoomChangedListener != null) onZoomChangedListener.onZoomChanged(getZoom());
    }

    private void notifyRotated() {
        if (onMapRotatedListener != null) onMapRotatedListener.onMapRotated(VMapLib.getMapValue(VMapLib.VALUETYPE_ANGLE));
    }

    /**
     * Listeners hear only changes; popups are dismissed when moving starts, never when it ends.
     */
    private void setMoving(boolean moved) {
        if (moving == moved) return;
        moving = moved;
        if (onMapMovedListener != null) onMapMovedListener.onMapMoved(moved);
        if (moved && onDismissPopupListener != null) onDismissPopupListener.onDismissPopup();
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event first, and returning true keeps the whole touch stream
        // coming to this view.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling still running.
                mapScroll.stopScroll();
                dragging = false;
                pinching = false;
                startDrag(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; further fingers are ignored.
                if (ev.getPointerCount() == 2) startPinch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching) {
                    if (ev.getPointerCount() >= 2) pinch(ev);
                } else {
                    drag(ev.getX(), ev.getY());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen goes on dragging from where it is
                if (ev.getPointerCount() == 2) {
                    // With two pointers, the one not lifted is at the other index. Setting
                    // dragging skips the touch slop, so the map follows that finger at once and
                    // can fling when it lifts.
                    int keep = ev.getActionIndex() == 0 ? 1 : 0;
                    pinching = false;
                    dragging = true;
                    startDrag(ev.getX(keep), ev.getY(keep));
                }
                break;
            case MotionEvent.ACTION_UP:
                // A touch that never passed the touch slop does not fling, so taps and long
                // presses leave the map still.
                if (dragging && !pinching) fling(ev.getX(), ev.getY());
                setMoving(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                setMoving(false);
                break;
        }
        return true;
    }

    private void startDrag(float x, float y) {
        lastX = x;
        lastY = y;
        touchParams.init(new PointF(x, y));
    }

    private void drag(float x, float y) {
        if (!dragging) {
            // lastX and lastY stay at the down point until dragging starts, so the slop is
            // measured from where the finger first touched.
            if (Math.hypot(x - lastX, y - lastY) < touchSlop) return;
            dragging = true;
            setMoving(true);
        }
        VMapLib.moveMap(lastX, lastY, x, y);
        lastX = x;
        lastY = y;
        touchParams.addPointTime(new PointF(x, y));
        requestRender();
    }

    private void fling(float x, float y) {
        PointTime from = touchParams.getPointTime();
        long ms = System.currentTimeMillis() - from.tm;
        double dx = x - from.poi.x;
        double dy = y - from.poi.y;
        if (ms <= 0 || (dx == 0 && dy == 0)) return;
        // px per ms; MapScroll stops at 1
        double speed = Math.hypot(dx, dy) / ms;
        if (speed > 1) {
            mapScroll.startScroll(speed, dx, dy);
        }
    }

    private void startPinch(MotionEvent ev) {
        pinching = true;
        rotating = false;
        setMoving(true);
        lastX = (ev.getX(0) + ev.getX(1)) / 2;
        lastY = (ev.getY(0) + ev.getY(1)) / 2;
        // The starting distance, finger angle, zoom and map angle are all kept, so each step is
        // measured against the start and errors do not add up.
        pinchDist = (float) Math.hypot(ev.getX(1) - ev.getX(0), ev.getY(1) - ev.getY(0));
        pinchAngle = fingerAngle(ev);
        pinchZoom = getZoom();
        pinchRota = VMapLib.getMapValue(VMapLib.VALUETYPE_ANGLE);
    }

    private void pinch(MotionEvent ev) {
        float mx = (ev.getX(0) + ev.getX(1)) / 2;
        float my = (ev.getY(0) + ev.getY(1)) / 2;
        // Moving the midpoint pans the map along with a two-finger move.
        VMapLib.moveMap(lastX, lastY, mx, my);
        lastX = mx;
        lastY = my;

        float dist = (float) Math.hypot(ev.getX(1) - ev.getX(0), ev.getY(1) - ev.getY(0));
        if (pinchDist > 0 && dist > 0) {
            // Doubling the finger distance adds one zoom level: 200 px to 400 px from zoom 15
            // gives 16, and halving it gives 14.
            float zoom = pinchZoom + (float) (Math.log(dist / pinchDist) / Math.log(2));
            // The zoom is clamped to the map's limits; the listener hears only when the value
            // actually changes.
            zoom = Math.max(VMapLib.ZOOM_MIN, Math.min(VMapLib.ZOOM_MAX, zoom));
            if (zoom != getZoom()) {
                mapRender.setZoom(zoom);
                notifyZoomChanged();
            }
        }

        // turning starts once the fingers have turned 15 degrees, so a plain pinch does not turn
        float turn = fingerAngle(ev) - pinchAngle;
        while (turn > 180) turn -= 360;
        while (turn <= -180) turn += 360;
        // turn is folded into (-180, 180], so a change from 170 to -170 counts as 20, not -340.
        // When the threshold is passed the baseline is reset, so turning starts from 0 and the map
        // does not jump by 15 degrees.
        if (!rotating && Math.abs(turn) > 15) {
            rotating = true;
            pinchAngle = fingerAngle(ev);
            turn = 0;
        }
        if (rotating) {
            mapRender.rotaTo(pinchRota + turn);
            notifyRotated();
        }
        requestRender();
    }

    private static float fingerAngle(MotionEvent ev) {
        // Angle of the line from the first finger to the second; the screen y axis points down, so
        // positive angles are clockwise.
        return (float) Math.toDegrees(Math.atan2(ev.getY(1) - ev.getY(0), ev.getX(1) - ev.getX(0)));
    }

    // ---- moving, zooming, turning ----

    /** Runs an animation on its own thread, one animation at a time. */
    private void startAnimation(final Runnable animation) {
        // Each animation gets a new thread that waits on animLock, so a later one runs after the
        // current one; the order among several waiting threads is not fixed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (animLock) {
                    animation.run();
                }
            }
        }).start();
    }

    private static boolean sleepFrame() {
        try {
            Thread.sleep(ANIM_FRAME_MS);
            return true;
        } catch (InterruptedException e) {
            // An interrupt ends the animation early.
            return false;
        }
    }

    public void moveTo(LatLon ll) {
        mapRender.moveTo(ll);
        requestRender();
    }

    public void moveToPoi(LatLon ll) {
        mapRender.moveToPoi(ll);
        requestRender();
    }

    public void setPosZoom(LatLon ll, float zoom) {
        // The zoom is set before the move, so ll ends where moveTo puts it at the new zoom.
        setZoom(zoom);
        moveTo(ll);
    }

    /**
     * Moves the map so the point at (x1, y1) ends at (x2, y2), then posts after (if any).
     */
    public void animateMoveTo(final int x1, final int y1, final int x2, final int y2, final Runnable after) {
        animateMove(x1, y1, x2, y2, after);
    }

    /** Moves the point to the home position. */
    public void animateMoveTo(LatLon ll, Runnable after) {
        // A null place does nothing, and after is not run.
        if (ll == null) return;
        float[] p = getScreenPosition(ll);
        animateMove(p[0], p[1], homeposX, homeposY, after);
    }

    private void animateMove(final float x1, final float y1, final float x2, final float y2, final Runnable after) {
        mapScroll.stopScroll();
        startAnimation(new Runnable() {
            @Override
            public void run() {
                float px = 0, py = 0;
                for (int i = 1; i <= ANIM_FRAMES; i++) {
                    float t = (float) i / ANIM_FRAMES;
                    // Ease-out: t = 0.5 becomes 0.75, so the map moves fast first and slows down
                    // at the end.
                    t = t * (2 - t);
                    float nx = (x2 - x1) * t;
                    float ny = (y2 - y1) * t;
                    // The map is moved by the difference between successive offsets; they add up
                    // to (x2 - x1, y2 - y1), and the last frame has t = 1, so the point ends
                    // exactly at (x2, y2).
                    VMapLib.moveMap(px, py, nx, ny);
                    px = nx;
                    py = ny;
                    requestRender();
                    if (i < ANIM_FRAMES && !sleepFrame()) break;
                }
                // after is posted even when an interrupt ended the animation early.
                if (after != null) postAction(after);
            }
        });
    }

    public float getZoom() {
        return VMapLib.getMapValue(VMapLib.VALUETYPE_ZOOM);
    }

    /** Zooms about the home position. */
    private void zoomAtHome(float zoom) {
        // The place at the home position is read before zooming and put back there after, so
        // zooming keeps that place still.
        LatLon home = getLatLngAtHomePosition();
        mapRender.setZoom(zoom);
        mapRender.moveMapByLLAtHomePosition(home.mslat(), home.mslon());
        requestRender();
    }

    public void setZoom(float zoom) {
        zoomAtHome(zoom);
        notifyZoomChanged();
    }

    /** Zooms in (step > 0) or out by step levels, within ZOOM_MIN to ZOOM_MAX. */
    public void animateZoom(final int step) {
        startAnimation(new Runnable() {
            @Override
            public void run() {
                float from = getZoom();
                // With zoom 15, step +2 and a limit of 16, the target is 16; at the limit from
                // equals to, the loop does nothing and only the listener is told.
                float to = Math.max(VMapLib.ZOOM_MIN, Math.min(VMapLib.ZOOM_MAX, from + step));
                for (int i = 1; i <= ANIM_FRAMES && from != to; i++) {
                    zoomAtHome(from + (to - from) * i / ANIM_FRAMES);
                    if (i < ANIM_FRAMES && !sleepFrame()) break;
                }
                // Listeners hear once, at the end; zoomAtHome does not notify for each frame.
                notifyZoomChanged();
            }
        });
    }

    /** Zoom at which the map's width covers the distance (m). */
    public float getZoomOfWidthDistance(float distance) {
        // Each zoom level halves the width shown: a 2000 m width at zoom 15 and a distance of 500
        // m give 15 + log2(4) = 17.
        return (float) (getZoom() + Math.log(getMapWidthDistance() / distance) / Math.log(2));
    }

    public void rotaTo(float angle) {
        mapRender.rotaTo(angle);
        requestRender();
    }

    /** Turns the map step by step; blocks the caller until done. */
    public void animaRotaTo(float angle) {
        mapRender.animaRotaTo(angle);
        notifyRotated();
    }

    /** Turns the map so the heading points up, about the given point. */
    public void animateHeadingMap(final int heading, final LatLon ll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The screen position of ll is taken before the turn, and the map is dragged back
                // afterwards, so ll stays where it was. The map angle is set to -heading, so
                // heading 90 turns the map by -90. This thread does not take animLock.
                float[] before = ll != null ? getScreenPosition(ll) : null;
                mapRender.animaRotaTo(-heading);
                if (before != null) {
                    float[] after = getScreenPosition(ll);
                    VMapLib.moveMap(after[0], after[1], before[0], before[1]);
                }
                requestRender();
            }
        }).start();
    }

    public void adjustMapToPath(boolean fit) {
        // Only the height between the margins is used, offset by the top margin, so the route fits
        // the part of the map that is not covered.
        mapRender.adjustMapToPath(screenW, screenH - viewportMarginTop - viewportMarginBottom, 0, viewportMarginTop, fit);
        notifyZoomChanged();
        requestRender();
    }

    // ---- positions ----

    public LatLon getLatLng(int x, int y) {
        int[] ll = new int[2];
        // VMapLib fills ll with lat first, then lon.
        VMapLib.getLLPosition(x, y, ll);
        return new LatLon(ll[0], ll[1]);
    }

    public LatLon getLatLngAtHomePosition() {
        return getLatLng(homeposX, homeposY);
    }

    public float[] getScreenPosition(LatLon ll) {
        float[] pos = new float[2];
        VMapLib.getScreenPosition(ll.mslat(), ll.mslon(), pos);
        return pos;
    }

    /** Distance (m) between two screen points. */
    public double getDistanceOnScreen(int x1, int y1, int x2, int y2) {
        return MapUtil.getDistance(getLatLng(x1, y1), getLatLng(x2, y2));
    }

    public double getMapWidthDistance() {
        // Measured across the middle row, so with a turned map the result is the width along the
        // screen, not east to west.
        return getDistanceOnScreen(0, screenH / 2, screenW, screenH / 2);
    }

    public double getMapHeightDistance() {
        return getDistanceOnScreen(screenW / 2, 0, screenW / 2, screenH);
    }

    public int getIconId(int x, int y) {
        return vmapLib.getIconId(x, y);
    }

    public int getIconHeight() {
        return vmapLib.getIconHeight();
    }

    // ---- things on the map ----

    public void drawCurPoint(LatLon ll, boolean move) {
        mapRender.setCurPoint(ll, 0, userAngleVisible, userAngle);
        if (move) mapRender.moveTo(ll);
        requestRender();
    }

    public void setUserAngle(int angle) {
        userAngle = angle;
    }

    public void setUserAngleVisibility(boolean visible) {
        userAngleVisible = visible;
    }

    /** 0 position up to date, 1 position lost */
    public void setLocStatus(int status) {
        locStatus = status;
    }

    public void drawFromPoint(LatLon p, boolean render) {
        mapRender.drawFromPoint(p);
        if (render) requestRender();
    }

    public void drawToPoint(LatLon p, boolean render) {
        mapRender.drawToPoint(p);
        if (render) requestRender();
    }

    public void clearFrom() {
        mapRender.clearFrom();
    }

    public void clearTo() {
        mapRender.clearTo();
    }

    public void clearRoute() {
        mapRender.clearRoute();
    }

    public void setPath(int[] path) {
        mapRender.setPath(path);
    }

    public void drawNaviRoute(int[] currentBackground, boolean render) {
        mapRender.drawNaviRoute(currentBackground, render);
    }

    public void setHighlightString(LatLon ll, byte[] text, byte[] subText) {
        VMapLib.setHighlightString(ll.mslat(), ll.mslon(), text, subText);
    }

    public void clearHighlightStrings() {
        VMapLib.clearHighlightStrings();
    }

    /** lat, lon, id and pin number per point */
    public void setPointInfo(int[] data) {
        mapRender.setPointInfo(data);
        requestRender();
    }

    public void clearPointInfo() {
        mapRender.clearPointInfo();
        requestRender();
    }

    /** the walk trail; null clears it */
    public void setLocationHistory(LatLon[] history) {
        // An empty array clears the trail, just as null does.
        if (history == null || history.length == 0) {
            VMapLib.clearPosHistory();
        } else {
            // Flattened into lat, lon pairs: 3 points give 6 ints.
            int[] pos = new int[history.length * 2];
            for (int i = 0; i < history.length; i++) {
                pos[i * 2] = history[i].mslat();
                pos[i * 2 + 1] = history[i].mslon();
            }
            VMapLib.setPosHistory(pos);
        }
        requestRender();
    }

    public void setInfoPinResIds(int[] resIds) {
        mapRender.setInfoPinResIds(resIds);
        // The icons are rebuilt at once so the new pin images show at the next frame.
        mapRender.updateIcons();
        requestRender();
    }

    public void resetPointIcon() {
        mapRender.updateIcons();
    }

    public float getFontSize() {
        // Without a listener the font scale is 1.0.
        return fontSizeListener != null ? fontSizeListener.getFontSize() : 1.0f;
    }

    public void updateFontSize() {
        mapRender.updateFontSize();
        requestRender();
    }
}
