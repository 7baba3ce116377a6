/*
 * Turns touch events on a view into a pan-and-zoom Matrix and reports taps and double taps.
 * onTouch feeds every event to a GestureDetector for click callbacks and, while transforming is
 * enabled, to handleTouchEvent, which first lets a ScaleGestureDetector update the scale through
 * ScaleListener and then applies drag translation. Both paths change one shared Matrix, and after
 * each handled event that same instance is passed to OnVideoImageTouchListener.onMatrixChanged.
 * setOriginDimensions must be called with the content size before zooming gives sensible bounds,
 * because width, height, right and bottom start at zero.
 */
package com.lorvotro.theo2.presentation.CustomView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomOnTouchListeners implements View.OnTouchListener {
    private OnVideoImageTouchListener touchListener;
    /**
     * One matrix is reused across all events, and the listener receives this instance rather than
     * a snapshot.
     */
    private Matrix matrix = new Matrix();
    /**
     * Scratch buffer for the nine matrix values, refilled with getValues before each read of the
     * translation.
     */
    private float[] m;


    public interface OnVideoImageClickListener{
        void onVideoClicked();
        void onVideoDoubleClicked();
    }
    // constants
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * Gesture state: DRAG after the first finger, ZOOM after a second finger or a scale start, and
     * NONE after any finger lifts.
     */
    private int mode = NONE;

    // Scale
    private float saveScale = 1f;
    /**
     * onScale clamps the scale to this range, so 1 means unzoomed and 5 is the largest zoom.
     */
    private float minScale = 1f;
    private float maxScale = 5f;
    private float redundantXSpace, redundantYSpace;

    private float width, height;
    /**
     * right and bottom are the largest distances the content may be shifted left and up, so
     * translation stays within [-right, 0] and [-bottom, 0]. Only onScale recomputes them, so they
     * are zero before any pinch.
     */
    private float right, bottom, origWidth, origHeight;

    private PointF last = new PointF();
    private PointF start = new PointF();

    private boolean transformingEnabled = true;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;





    public ZoomOnTouchListeners(Context context, OnVideoImageTouchListener onVideoImageTouchListener, final OnVideoImageClickListener clickListener){
        touchListener = onVideoImageTouchListener;
        m = new float[9];
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener(clickListener));
    }

    /**
     * When disabled, taps are still reported but the matrix is left unchanged.
     */
    public void setTransformingEnabled(boolean transformingEnabled) {
        this.transformingEnabled = transformingEnabled;
    }

    public void setOriginDimensions(float width, float height){
        this.width=width;
        this.height= height;
        // The content fills the view at scale 1 (no redundant space).
        origWidth = width;
        origHeight = height;
    }

    public interface OnVideoImageTouchListener{
        void onMatrixChanged(Matrix currentMatrix);
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        //keep from scrolling this View
        view.getParent().requestDisallowInterceptTouchEvent(true);
        // Every event reaches the gesture detector whatever transformingEnabled is, so clicks keep
        // working while zoom is off.
        mGestureDetector.onTouchEvent(event);
        if(transformingEnabled) {
            handleTouchEvent(view,event);
        }

        // Returning true consumes the whole stream, so later MOVE and UP events keep arriving
        // here.
        return true;
    }

    private void handleTouchEvent(View view, MotionEvent event){
        // The scale detector runs first, so onScale can change saveScale, right and bottom before
        // this event's drag is clamped.
        mScaleDetector.onTouchEvent(event);
        // The translation is read before the switch, and the drag clamps below compare against
        // this pre-move position.
        matrix.getValues(m);
        float x = m[Matrix.MTRANS_X];
        float y = m[Matrix.MTRANS_Y];
        PointF curr = new PointF(event.getX(), event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                start.set(last);
                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                last.set(event.getX(), event.getY());
                start.set(last);
                mode = ZOOM;
                break;

            case MotionEvent.ACTION_MOVE:

                // A one-finger drag pans only when zoomed in, while in ZOOM mode pointer movement
                // also translates the content alongside scaling.
                if (mode == ZOOM || (mode == DRAG && saveScale > minScale)) {
                    float deltaX = curr.x - last.x;
                    float deltaY = curr.y - last.y;
                    float scaleWidth = Math.round(origWidth * saveScale);
                    float scaleHeight = Math.round(origHeight * saveScale);
                    // Clamp so x stays in [-right, 0]. Example: width 1000 at saveScale 2 gives
                    // right = 1000 (redundant space 0). With x = -900 and deltaX = -300, x +
                    // deltaX = -1200 < -1000, so deltaX becomes -100 and x ends at -1000.
                    if (x + deltaX > 0)
                        deltaX = -x;
                    else if (x + deltaX < -right)
                        deltaX = -(x + right);

                    if (y + deltaY > 0)
                        deltaY = -y;
                    else if (y + deltaY < -bottom)
                        deltaY = -(y + bottom);

                    matrix.postTranslate(deltaX, deltaY);
                    // last advances only when a translation is applied, so movement made while
                    // unzoomed in DRAG is not accumulated.
                    last.set(curr.x, curr.y);
                }
                break;

            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;
            // Lifting any finger ends the gesture, and the remaining finger does not pan until a
            // new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
        }


        // The listener is notified after every handled event, including DOWN and UP where the
        // matrix did not change.
        if (touchListener != null)
            touchListener.onMatrixChanged(matrix);
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Marks the gesture as zoom, so move handling also pans while pinching.
            mode = ZOOM;
            return true;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            // If the product leaves the range, the factor is recomputed to land exactly on the
            // limit. Example: saveScale 4 and factor 1.5 give 6 > 5, so saveScale becomes 5 and
            // the applied factor is 5 / 4 = 1.25.
            saveScale *= mScaleFactor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // Maximum pan distances for the new scale, both zero at scale 1.
            right = width * saveScale - width - (2 * redundantXSpace * saveScale);
            bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
            // While the scaled content does not exceed the view on an axis, scaling is centred on
            // the view rather than on the fingers.
            if (origWidth * saveScale <= width || origHeight * saveScale <= height) {
                matrix.postScale(mScaleFactor, mScaleFactor, width / 2, height / 2);
                if (mScaleFactor < 1) {
                    matrix.getValues(m);
                    float x = m[Matrix.MTRANS_X];
                    float y = m[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        // While the scaled width is still narrower than the view, only the
                        // vertical translation is pulled back into [-bottom, 0].
                        if (Math.round(origWidth * saveScale) < width) {
                            if (y < -bottom)
                                matrix.postTranslate(0, -(y + bottom));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        } else {
                            // Content as large as the view: both axes are re-clamped.
                            if (x < -right)
                                matrix.postTranslate(-(x + right), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                            if (y < -bottom)
                                matrix.postTranslate(0, -(y + bottom));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        }
                    }
                }
            } else {
                // Once the content is larger than the view, scaling follows the pinch focus point.
                // Zooming in is not clamped here, and the drag clamps in handleTouchEvent pull it
                // back on the next move.
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                matrix.getValues(m);
                float x = m[Matrix.MTRANS_X];
                float y = m[Matrix.MTRANS_Y];

                // Shrinking can expose empty space at an edge, so the translation is pulled back
                // into [-right, 0] and [-bottom, 0].
                if (mScaleFactor < 1) {
                    if (x < -right)
                        matrix.postTranslate(-(x + right), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -bottom)
                        matrix.postTranslate(0, -(y + bottom));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }
            return true;
        }
    }

    /**
     * Forwards taps to the click listener, and a null listener makes taps do nothing.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        OnVideoImageClickListener clickListener;
        public GestureListener(OnVideoImageClickListener clickListener){
            this.clickListener = clickListener;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if(clickListener != null){
                clickListener.onVideoDoubleClicked();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if(clickListener != null){
                clickListener.onVideoClicked();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }
}
