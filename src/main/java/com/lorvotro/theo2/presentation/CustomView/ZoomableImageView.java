/*
 * ImageView that draws its content through the matrix supplied by ZoomOnTouchListeners.
 * setOnVideoClickListener must be called to create and attach that listener. Each matrix change
 * stores the matrix, sets it as the image matrix and redraws, and the first draw after that passes
 * the canvas size in as the origin dimensions.
 */
package com.lorvotro.theo2.presentation.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView implements ZoomOnTouchListeners.OnVideoImageTouchListener {

    ZoomOnTouchListeners zoomOnTouchListeners;
    private Matrix matrix;
    Context context;
    boolean firstDraw = true;

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Each call replaces any earlier listener, so zoom state restarts at scale 1.
     */
    public void setOnVideoClickListener(ZoomOnTouchListeners.OnVideoImageClickListener clickListener){
     zoomOnTouchListeners = new ZoomOnTouchListeners(context,this,clickListener);
     setOnTouchListener(zoomOnTouchListeners);
    }

    @Override
    public void onMatrixChanged(Matrix currentMatrix) {
        matrix = currentMatrix;
        setImageMatrix(matrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // matrix stays null until the first touch event, so the view draws normally before any
        // touch.
        if (matrix != null) {
            if(firstDraw){
                // This runs only once a matrix exists, which means setOnVideoClickListener has
                // already created zoomOnTouchListeners.
                zoomOnTouchListeners.setOriginDimensions(canvas.getWidth(),canvas.getHeight());
                firstDraw = false;
            }
            canvas.concat(matrix);
        }
        super.onDraw(canvas);
    }
}
