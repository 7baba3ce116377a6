/*
 * Draws a circular progress gauge for the selected class's GZG completion percentage. onDraw
 * builds a GZG from Theo.getFSSelected() on every redraw and gives up after logging if that fails.
 * Otherwise it draws a grey frame circle, then a coloured arc and a translucent wedge that sweep
 * clockwise from the top. Two short pointer lines mark the start and end of the sweep, and the
 * percentage and the label "GZG" are drawn below the centre. manipulateColor darkens the colour
 * while the view is pressed.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.lorvotro.theo2.Core.GZG;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

public class GZGClock extends View
    {

        /**
         * Paints and points are fields so each redraw reuses them; every onDraw resets the
         * attributes it needs before drawing.
         */
        Paint brText = new Paint();
        Paint brArcFrame = new Paint();
        Paint brArcFill = new Paint();
        PointF pt1 = new PointF();
        PointF pt2 = new PointF();

        public GZGClock(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public GZGClock(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public GZGClock(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {

            final int ARC_FRAME_WIDTH = 6;
            final int ARC_CLOCK_POINTER_WIDTH = 3;



            TheoLog.debug(Log_Channel.GZG, "width =" + getWidth());
            TheoLog.debug(Log_Channel.GZG, "height =" + getHeight());

            int[] drawableState=getDrawableState();

            canvas.drawColor(getResources().getColor(R.color.white));

            GZG gzg;

            // Any exception while building the GZG ends this draw after the white background, so
            // no gauge is shown.
            try {
                gzg = new GZG( Theo.getFSSelected() );
            }
            catch (Exception ex )
            {
                TheoLog.error(Log_Channel.GZG, "Exception by creating GZG : "+ ex.getMessage() );
                gzg=null;
            }

            if( gzg == null ) {
                TheoLog.error(Log_Channel.GZG, "Keine GZG für " + Theo.getFSSelected().getName() );
                return;
            }

            double completion = gzg.getCompletion();

            float width = getWidth();
            float height = getHeight();




            brArcFrame.setStyle(Paint.Style.STROKE);
            brArcFrame.setStrokeWidth(ARC_FRAME_WIDTH);

            brArcFrame.setColor( getResources().getColor(R.color.light_middle_grey));
            // The oval is inset by the frame width on all sides so the 6 px stroke is not clipped
            // at the view edge.
            RectF rec = new RectF(ARC_FRAME_WIDTH, ARC_FRAME_WIDTH, width-ARC_FRAME_WIDTH, height-ARC_FRAME_WIDTH);



            canvas.drawArc(rec,0,360,false,brArcFrame);

            int clr;
            float fAngle;

            if( completion == 0.0 ) {

                clr = getResources().getColor(R.color.light_middle_grey);
                fAngle =0;

            } else if( completion < 100.0 ) {

                clr = getResources().getColor(R.color.theo_ci_orange);
                // The sweep is 3.6 degrees per percent, capped at 355 so an unfinished value never
                // closes the ring: 50 gives 180, 99 gives 356 and is capped to 355.
                fAngle = Math.min(355 ,   (int) (3.6 * completion)) ;

            } else
            {
                clr = getResources().getColor(R.color.theo_tuerkis);
                fAngle = 360;
            }

            boolean bIsPressed = false;

            for (int state : drawableState) {

                // is button pressed?
                if( state == android.R.attr.state_pressed )
                    bIsPressed=true;
            }

            if( bIsPressed ) {
                // Factor 0.15 keeps 15 % of each channel, for example 200 becomes 30, so the
                // pressed state is much darker.
                clr = manipulateColor( clr, (float) 0.15 );
            }

            // Alpha 39 of 255 makes the filled wedge a faint tint of the arc colour.
            int fillClr= ColorUtils.setAlphaComponent(clr, 39);

            brArcFrame.setColor(clr);
            canvas.drawArc(rec,-90, fAngle,false,brArcFrame);

            brArcFill.setStrokeWidth(width / 2);
            brArcFill.setColor(fillClr);
            // useCenter true closes the sweep through the centre, so this paints a pie wedge
            // rather than a ring.
            canvas.drawArc(rec,-90, fAngle,true,brArcFill);

            float fRadius = rec.width() / 2;
            float fPointerLength = fRadius / 3;


            brArcFrame.setStrokeWidth(ARC_CLOCK_POINTER_WIDTH);
            // Pointer long radius
            pt1.x = pt2.x = fRadius + ARC_FRAME_WIDTH;
            // The start pointer hangs straight down from the top of the circle, at x = width/2
            // because the radius plus the inset is half the width.
            pt1.y = ARC_FRAME_WIDTH;

            pt2.y = pt1.y + fPointerLength;

            canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, brArcFrame);

            // Converts the clockwise sweep that starts at the top into a standard
            // counter-clockwise angle: fAngle 90 gives 360 degrees (cos 1, sin 0), so the end
            // pointer sits at the right edge.
            double dAngle = 360-fAngle + 90;

            dAngle = dAngle / 180 * Math.PI;

            float dx = (float)  Math.cos(dAngle);
            float dy = (float)  Math.sin(dAngle);

            // Pointer short radius
            pt1.x += fRadius * dx;
            // Canvas y grows downward, so the sine is subtracted from the centre height. That
            // centre height is taken from the horizontal radius.
            pt1.y += fRadius -  fRadius * dy;
            pt2.x = pt1.x - fPointerLength * dx;
            pt2.y = pt1.y + fPointerLength * dy;

            canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, brArcFrame);

            brText.setColor(clr);
            brText.setTextSize(height/4);
            brText.setTextAlign(Paint.Align.CENTER);

            // Percentage
            String sPerc;
            // Between 99 and 100 one decimal is kept, so a nearly finished value is not shown as
            // plain 99.
            if( completion > 99.0 && completion < 100.0 )
                sPerc = (int) (completion * 10) / 10.0 + "%";
            else
                sPerc = (int) completion + "%";

            // Uses a decimal comma, so 99.57 is shown as "99,5%".
            sPerc = sPerc.replace(".",",");

            canvas.drawText(sPerc, width/2, height/2, brText );

            canvas.drawText("GZG", width/2, height * 3 / 4, brText );

        }
        /**
         * Scales the RGB channels by factor and keeps alpha. The clamp to 255 only matters for
         * factors above 1.
         */
        public static int manipulateColor(int color, float factor) {
            int a = Color.alpha(color);
            int r = Math.round(Color.red(color) * factor);
            int g = Math.round(Color.green(color) * factor);
            int b = Math.round(Color.blue(color) * factor);
            return Color.argb(a,
                    Math.min(r,255),
                    Math.min(g,255),
                    Math.min(b,255));
        }

}
