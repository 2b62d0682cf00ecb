/*
 * Turns raw MotionEvents into drag, fling and scale callbacks on a GestureListener. The static
 * factory picks one of three nested detectors by platform level. The first is a single-pointer
 * base that handles touch slop, drag deltas and fling velocity. The second follows one active
 * pointer through multi-touch events and feeds that pointer's coordinates to the base logic. The
 * third also passes each event through a ScaleGestureDetector before the pointer logic runs. All
 * three share the listener field, which the factory sets after construction, so a detector has its
 * listener only when obtained through create.
 */
package com.jalrarex.chufaba.moudles.chat.widget.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchDetector {

    /**
     * Assigned only by create, after construction. The detectors call it without a null check.
     */
    GestureListener listener;

    public abstract boolean onTouchEvent(MotionEvent ev);
    /**
     * True while a pinch gesture is running. Only the scale-aware detector can report true; the
     * other two always return false.
     */
    public abstract boolean isInProgress();

    /**
     * Chooses by SDK level: below ECLAIR gets the single-pointer base, ECLAIR up to FROYO gets the
     * multi-pointer detector, and FROYO or later gets the scale-aware one. The listener is
     * attached before the detector is returned.
     */
    public static TouchDetector create(Context context, GestureListener listener) {
        TouchDetector detector = null;
        int version = Build.VERSION.SDK_INT;
        if (version < Build.VERSION_CODES.ECLAIR) {
            detector = new BaseTouchDetector(context);
        } else if (version < Build.VERSION_CODES.FROYO) {
            detector = new MultiPointerTouchDetector(context);
        } else {
            detector = new ScaleTouchDetector(context);
        }
        detector.listener = listener;
        return detector;
    }

    /**
     * A gesture runs DOWN, then MOVEs, then UP or CANCEL. Dragging starts once a MOVE lies at
     * least touchSlop from the recorded point. From then on, each MOVE reports its delta and
     * advances the recorded point.
     */
    private static class BaseTouchDetector extends TouchDetector {

        /**
         * 最小 fling 速度。
         */
        final float minFlingVelocity;
        /**
         * 触发拖动需要移动的最小距离。
         */
        final float touchSlop;

        /**
         * 上一个手势点。
         */
        float lastX;
        float lastY;

        /**
         * 是否正在拖动中。
         */
        private boolean isDragging;
        /**
         * Obtained on DOWN, then recycled and nulled on UP or CANCEL, so it is null between
         * gestures. MOVE and UP check for null so events outside a DOWN-to-UP span do not touch a
         * released tracker.
         */
        private VelocityTracker velocityTracker;

        public BaseTouchDetector(Context context) {
            ViewConfiguration vc = ViewConfiguration.get(context);
            // ViewConfiguration scales both values for the screen density: pixels per second for
            // the fling threshold and pixels for the slop.
            minFlingVelocity = vc.getScaledMinimumFlingVelocity();
            touchSlop = vc.getScaledTouchSlop();
        }

        /**
         * The multi-pointer subclass overrides this and the Y variant to read the active pointer
         * rather than the event's first pointer.
         */
        float getActiveX(MotionEvent ev) {
            return ev.getX();
        }

        float getActiveY(MotionEvent ev) {
            return ev.getY();
        }

        @Override
        public boolean isInProgress() {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);

                    // Sets the point the first MOVEs measure slop from.
                    lastX = getActiveX(ev);
                    lastY = getActiveY(ev);
                    isDragging = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    float x = getActiveX(ev);
                    float y = getActiveY(ev);
                    final float dx = x - lastX,
                            dy = y - lastY;

                    // lastX and lastY stay at the DOWN point until dragging starts, so slop is
                    // measured from where the finger landed. With touchSlop 16, dx 9, dy 12 gives
                    // distance 15 and no drag. dx 12, dy 16 gives 20, starts the drag and reports
                    // that whole delta at once.
                    if (!isDragging) {
                        // Use Pythagoras to see if drag length is larger than
                        // touch slop
                        isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                    }

                    // After reporting, the recorded point advances so the next MOVE reports only
                    // new movement. The tracker only gets samples from DOWN and from MOVEs once
                    // dragging has started.
                    if (isDragging) {
                        listener.onDrag(dx, dy);
                        lastX = x;
                        lastY = y;

                        if (velocityTracker != null) {
                            velocityTracker.addMovement(ev);
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // Recycle Velocity Tracker
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (isDragging && velocityTracker != null) {
                        lastX = getActiveX(ev);
                        lastY = getActiveY(ev);

                        velocityTracker.addMovement(ev);
                        // 1000 gives velocities in pixels per second, the same unit as
                        // minFlingVelocity.
                        velocityTracker.computeCurrentVelocity(1000);

                        final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();
                        // The faster axis decides. With a threshold of 50, vX -30 and vY 80 fling
                        // because 80 >= 50. The lift-off point is the start, and both velocities
                        // are passed negated.
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                            listener.onFling(lastX, lastY, -vX, -vY);
                        }
                    }
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }
            }

            // Reports every event as handled, whatever its action.
            return true;
        }
    }

    /**
     * Before delegating, updates activePointerId on pointer transitions and resolves
     * activePointerIndex for this event, so the base logic reads the active pointer's coordinates.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static class MultiPointerTouchDetector extends BaseTouchDetector {

        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        /**
         * Recomputed for every event, because pointer indices shift as fingers come and go while
         * pointer ids stay fixed.
         */
        private int activePointerIndex = 0;

        public MultiPointerTouchDetector(Context context) {
            super(context);
        }

        @Override
        float getActiveX(MotionEvent ev) {
            float x;
            try {
                // If reading at the stored index throws, for example because findPointerIndex
                // returned -1, this falls back to the event's first pointer.
                x = ev.getX(activePointerIndex);
            } catch (Exception e) {
                x = ev.getX();
            }
            return x;
        }

        @Override
        float getActiveY(MotionEvent ev) {
            float y;
            try {
                y = ev.getY(activePointerIndex);
            } catch (Exception e) {
                y = ev.getY();
            }
            return y;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Masking drops the pointer-index bits, so a POINTER_UP from any finger matches one
            // case.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = ev
                            .getPointerId(0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Extracts the index of the finger that lifted. For example, the second of two
                    // fingers lifting gives index 1.
                    int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = ev.getPointerId(newPointerIndex);
                        lastX = ev.getX(newPointerIndex);
                        lastY = ev.getY(newPointerIndex);
                    }
                    break;
            }

            // With no active pointer, after UP or CANCEL, this falls back to pointer id 0. It is
            // resolved before super reads coordinates from the event.
            activePointerIndex = ev.findPointerIndex(
                    activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Each event goes to the ScaleGestureDetector first and then through the pointer and drag
     * logic, so one two-finger gesture can report both scale and drag.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static class ScaleTouchDetector extends MultiPointerTouchDetector {

        /**
         * 多指触控检测。
         */
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Accepting every scale begin lets onScale calls follow.
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Forwards the factor since the last handled scale event, around the focal point
                // between the fingers. For example, 1.1 means a 10% spread. Returning true marks
                // the factor as used, so the next one is relative to this step.
                listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        };

        private final ScaleGestureDetector scaleDetector;

        public ScaleTouchDetector(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isInProgress() {
            return scaleDetector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }

    /**
     * Receives detector output in the view's touch coordinates. Fling velocities are in pixels per
     * second with their signs inverted from the raw tracker values.
     */
    public interface GestureListener {

        /**
         * 缩放事件，使用 focusX focusY 指定的点作为缩放中心。
         *
         */
        void onScale(float scaleFactor, float focusX, float focusY);

        /**
         * 滑动事件。
         */
        void onFling(float startX, float startY, float velocityX,
                     float velocityY);

        /**
         * 拖动事件。
         */
        void onDrag(float dx, float dy);
    }
}
