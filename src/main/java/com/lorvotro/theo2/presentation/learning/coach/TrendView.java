/*
 * Draws Theo.ErrorTrend as a bar chart with one framed bar per value, scaled to the view height,
 * and dots the newest bar. Dashed guide lines carry the minimum and maximum percentage labels. A
 * dashed trend line built from the intercept and slope ends in an arrowhead and a smiley, both
 * coloured by the sign of the interpretation. All geometry is recomputed in onDraw from the
 * current size, and the Paint and Path fields are reset or reconfigured on each draw. Bar width is
 * sized for MaxBars slots between a 15% left and a 25% right margin of the width.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

public class TrendView extends View{
    /**
     * Used as the vertical pixel gap between a guide line and its label, not as a text size.
     */
    private static final float MINMAX_TEXTSIZE = 20.0F;
	/**
	 * The margin and spacing ratios are fractions of the view width; BarFrameRatio is a fraction
	 * of the bar width and sets the frame stroke.
	 */
	float MaxBars = 10.0F;
    float LeftBlankRatio = 0.15F;
    float RightBlankRatio = 0.25F;
    float BarSpaceRatio = 0.01F;
    float BarFrameRatio = 0.1F;

    Paint brFill = new Paint();
    Paint brFillZero = new Paint();
    Paint brFrame = new Paint();
    Paint brFillLast = new Paint();
    Paint brDash = new Paint();
    Paint brMinMax = new Paint();

    Paint brTrendLine = new Paint();
    Paint brTrendArrow = new Paint();

    Path patharrow = new Path();
    Path pathmin = new Path();
    Path pathmax = new Path();
    Path pathtrend = new Path();


    public TrendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrendView(Context context) {
        super(context);
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        TheoLog.debug(Log_Channel.ERRORTREND,"width =" + getWidth());
        TheoLog.debug(Log_Channel.ERRORTREND,"height =" + getHeight());
    }

    @Override
    public void onDraw(Canvas canvas) {
        TheoLog.debug(Log_Channel.ERRORTREND,"width =" + getWidth());
        TheoLog.debug(Log_Channel.ERRORTREND,"height =" + getHeight());

        canvas.drawColor(getResources().getColor(R.color.white));

        patharrow.reset();
        pathmin.reset();
        pathmax.reset();
        pathtrend.reset();

        float top, left, bottom, right, vbary;
        float smiley_size;
        float TextSize = getResources().getDimension(R.dimen.summary_textsize);

        float barHeight;
        // Scale is 2.0 - 0.0125*Max, clamped to [0.9, 2.0]. Max 40 gives 1.5, and Max 100 gives
        // 0.75, which clamps to 0.9.
        float scale = (float) Math.min(2.0,Math.max(0.9,(2.0-0.0125*Theo.ErrorTrend.Max())));
        float blank = LeftBlankRatio * getWidth();

        // For width 1000: plot width 600, barspace 6, barwidth (600 - 9*6)/10 = 54.6, frame stroke
        // 5.46 and mindist 16.38.
        float barspace = getWidth() * (1f-LeftBlankRatio-RightBlankRatio) * BarSpaceRatio;
        float barwidth = (getWidth() * (1f-LeftBlankRatio-RightBlankRatio) - (MaxBars-1)*barspace) / MaxBars; //width = EmptySpaceX - (AmountBars - 1) Spaces

        float linesize = barwidth * BarFrameRatio;
        float mindist = linesize * 3; //Mindestdifferenz der Fehlerwertanzeige
        float maxheight = getHeight() * scale;

        float xposlast = 0;
        float yposlast = 0;
        float xposfirst = 0;
        float yposfirst = 0;


        brFill.setColor(getResources().getColor(R.color.theo_ci_blue));
        brFrame.setStyle(Paint.Style.STROKE);
        brFrame.setStrokeWidth(linesize);
        brFrame.setColor(getResources().getColor(R.color.theo_ci_orange));

        brFillZero.setColor(getResources().getColor(R.color.white));

        brFillLast.setColor(getResources().getColor(R.color.theo_ci_orange));
        brFillLast.setStyle(Paint.Style.FILL);


        for(int i=0;i<Theo.ErrorTrend.getLength();i++) {
            // Height is the value's percentage of maxheight plus mindist, so a 0% value still
            // shows a stub of mindist pixels above the bottom row.
            barHeight = maxheight * Theo.ErrorTrend.get(i) / 100;
            //mindestens mindist will man sehen
            barHeight +=mindist;
            left = i * (barwidth +barspace) + blank;
            top = getHeight() - 1 - barHeight;
            right = left + barwidth;
            bottom = getHeight() - 1;
            // Keeps the top-right corner of the minimum and the maximum bar; on ties the later bar
            // wins, because the checks run for every bar.
            if(Theo.ErrorTrend.get(i) <= Theo.ErrorTrend.Min()){
                xposfirst  = right;
                yposfirst  = top + 1;
            }
            if(Theo.ErrorTrend.get(i) >= Theo.ErrorTrend.Max()){
                xposlast  = right;
                yposlast  = top + 1;
            }

            // Zero bars are left unfilled; the frame is inset by half the stroke so it stays
            // inside the bar.
            if(Theo.ErrorTrend.get(i) > 0) {
                canvas.drawRect(left, top, right, bottom, brFill);
            }
            canvas.drawRect(left+linesize/2f, top+linesize/2f,
                    right-linesize/2f, bottom-linesize/2f, brFrame);
            // The newest bar gets 2-pixel dots every 6 pixels. The flag flips on every dot, so
            // (1-(±1))*offset/4 shifts alternate dots by 0 or 3 pixels.
            if(i == Theo.ErrorTrend.getLength()-1) {

                // shaded dot pattern on the most recent bar, alternating rows offset
                int startx = 5;
                int starty = 5;
                int offset = 6;
                boolean dot = false;
                for(float ix = startx; ix < barwidth-5; ix+=offset) {
                    for (float iy = starty; iy < bottom - top - 2; iy += offset) {
                        vbary = iy;
                        canvas.drawRect(left + ix + (float)(1-(dot?1:-1))*offset/4, top + vbary,
                                        left + ix + 2 + (float)(1-(dot?1:-1))*offset/4,
                                        top + vbary + 2,
                                brFillLast);
                        dot = !dot;
                    }
                }
            }
        }
        // Guide lines, labels and the trend are drawn only with at least two values.
        if(Theo.ErrorTrend.getLength() > 1) {
            brDash.setColor(getResources().getColor(R.color.theo_ci_orange));
            brDash.setStrokeWidth(linesize/2);
            brDash.setStyle(Paint.Style.STROKE);
            brDash.setPathEffect(new DashPathEffect(new float[]{8, 2}, 0));

            brMinMax.setTextSize(TextSize);
            brMinMax.setColor(getResources().getColor(R.color.theo_ci_blue));
            brMinMax.setAntiAlias(true);

            smiley_size = 2 * barwidth;

            // Guide lines start two bar widths left of the plot's left edge (40.8 for width 1000)
            // and end at the centre of the marked bar, with labels MINMAX_TEXTSIZE above them.
            float pathwidth = (blank - smiley_size);
            // The minimum line is skipped when the range is under 10 points, so min 20 and max 28
            // draw only the maximum line.
            if(Theo.ErrorTrend.Max()-Theo.ErrorTrend.Min() >= 10) {
                pathmin.moveTo(pathwidth, yposfirst + (linesize / 2));
                pathmin.lineTo(xposfirst - (barwidth / 2), yposfirst + (linesize / 2));
                canvas.drawPath(pathmin, brDash);
                canvas.drawText(Theo.ErrorTrend.Min() + "%", pathwidth, yposfirst - MINMAX_TEXTSIZE, brMinMax);
            }
            pathmax.moveTo(pathwidth, yposlast + (linesize / 2));
            pathmax.lineTo(xposlast - (barwidth / 2), yposlast + (linesize / 2));
            canvas.drawPath(pathmax, brDash);
            canvas.drawText(Theo.ErrorTrend.Max() + "%", pathwidth, yposlast - MINMAX_TEXTSIZE, brMinMax);

            if(Theo.ErrorTrend.getLength() > 1) {
                int trendcolor;
                if (Theo.ErrorTrend.getInterpretation() < 0)
                    trendcolor = getResources().getColor(R.color.statistic_green);
                else if (Theo.ErrorTrend.getInterpretation() > 0)
                    trendcolor = getResources().getColor(R.color.statistic_red);
                else trendcolor = getResources().getColor(R.color.statistic_yellow);
                brTrendLine.setColor(trendcolor);
                brTrendLine.setStrokeWidth(linesize);
                brTrendLine.setStyle(Paint.Style.STROKE);
                brTrendLine.setAntiAlias(true);
                brTrendLine.setPathEffect(new DashPathEffect(new float[]{8, 2}, 0));
                // x1 is the first bar's centre and x2 lies len bar widths plus len-1 gaps further
                // right. The y values convert intercept and intercept+len*slope with the same
                // scale and mindist as the bar tops.
                int len = Theo.ErrorTrend.getLength();
                float x1 = blank + (barwidth / 2);
                float x2 = x1 + len * barwidth + (len - 1) * barspace;
                float y1 = getHeight() - 1 - (float) Theo.ErrorTrend.getIntercept() * scale * getHeight() / 100 - mindist;
                float y2 = getHeight() - 1 - (float) (Theo.ErrorTrend.getIntercept() + len * Theo.ErrorTrend.getSlope()) * scale * getHeight() / 100 - mindist;
                pathtrend.moveTo(x1, y1);
                pathtrend.lineTo(x2, y2);
                canvas.drawPath(pathtrend, brTrendLine);

                // m is the on-screen slope; n is its perpendicular, with 999999 in place of -1/0
                // for a flat line.
                float m = (y2 - y1) / (x2 - x1);
                float n;

                if (m == 0) n = 999999;
                else n = -1 / m;

                // The tip lies half a bar width beyond x2 along the line, and the base has a
                // half-width of barwidth/4 along the perpendicular.
                float xdiff = (barwidth / 2) / (float) Math.sqrt(m * m + 1.0);
                float ydiff = xdiff * m;
                float xtriangle = barwidth / 4 / (float) Math.sqrt(n * n + 1);
                float ytriangle = n * xtriangle;
                PointF hilf = new PointF(x2 + xdiff, y2 + ydiff);
                // A tip above or below the view is slid back along the line to the top or bottom
                // edge.
                if (hilf.y < 0) {
                    hilf.x -= hilf.y / m;
                    hilf.y = 0;
                } else if (hilf.y > getHeight() - 1) {
                    hilf.x -= (hilf.y - getHeight() + 1) / m;
                    hilf.y = getHeight() - 1;
                }

                patharrow.moveTo(hilf.x, hilf.y);
                patharrow.lineTo(hilf.x - xdiff + xtriangle, hilf.y - ydiff + ytriangle);
                patharrow.lineTo(hilf.x - xdiff - xtriangle, hilf.y - ydiff - ytriangle);

                brTrendArrow.setColor(trendcolor);
                brTrendArrow.setAntiAlias(true);
                brTrendArrow.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(patharrow, brTrendArrow);

                int smiley_id;
                if (Theo.ErrorTrend.getInterpretation() < 0)
                    smiley_id = R.drawable.smileygreen;
                else if (Theo.ErrorTrend.getInterpretation() > 0)
                    smiley_id = R.drawable.smileyred;
                else smiley_id = R.drawable.smileyyellow;
                // Decoded and scaled to a square of two bar widths on every draw.
                Bitmap smiley = BitmapFactory.decodeResource(getResources(), smiley_id);
                smiley = Bitmap.createScaledBitmap(smiley, (int) smiley_size, (int) smiley_size, false);

                // berechne ungefähre smiley-linien-schnittstelle
                xposlast = Math.max(x2, hilf.x) + (barwidth / 2);
                // Places the smiley so its centre follows the line half a bar width right of the
                // tip, clamped to the view height.
                yposlast = y2 + m * (xposlast + smiley_size / 2 - x2) - smiley_size / 2;
                if (yposlast < 0) yposlast = 0;
                if (yposlast + smiley_size > getHeight()) yposlast = getHeight() - smiley_size;

                canvas.drawBitmap(smiley, xposlast, yposlast, brFill);
            }
        }
    }
}
