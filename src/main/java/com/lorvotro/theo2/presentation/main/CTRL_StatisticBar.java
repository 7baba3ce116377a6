/*
 * Draws a horizontal bar split into five coloured segments whose widths are the shares stored by
 * set_Evaluation. The widest segment absorbs any rounding, so the segments exactly fill the bar
 * inside a one-pixel border.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;

public class CTRL_StatisticBar  extends View {

    private static final float  MINWIDTH = 2;
    private static final int[] EVALCOLORS = {R.color.statistic_green,R.color.statistic_lightgreen,R.color.statistic_yellow,R.color.statistic_red,android.R.color.white};
    private float[] evaluation = new float[5];
    private Paint paint = new Paint();


    public CTRL_StatisticBar(Context root, AttributeSet attr) {
        super(root,attr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = 1;
        float maxwidth = getWidth() - 2;
        float widths[] = new float[EVALCOLORS.length];
        float fill = 0;
        int max_index = 0;
        float max_width = 0;
        for (int i = 0;i < EVALCOLORS.length;i++) {
            widths[i] = maxwidth * evaluation[i];
            // Any non-zero share gets at least MINWIDTH pixels so tiny counts stay visible, while
            // zero shares stay 0.
            if (widths[i] > 0) widths[i] = Math.max(MINWIDTH,widths[i]);
            if (widths[i] > max_width) {
                max_width = widths[i];
                max_index = i;
            }
            fill += widths[i];
        }
        // the widest segment absorbs the rounding difference
        widths[max_index] += (maxwidth - fill);
        for (int i = 0;i < EVALCOLORS.length;i++) {
            paint.setColor(getResources().getColor(EVALCOLORS[i]));
            canvas.drawRect(left,1,left + widths[i],getHeight()-1,paint);
            left += widths[i];
        }
    }

    public void set_Evaluation(int[] eval) {
        // Each share is a count divided by Total, in the order of EVALCOLORS. Segment 1 merges P50
        // and P66, and invalidate schedules a redraw.
        evaluation[0] = ((float)(eval[TheoCore.INState.P100]))/((float)eval[TheoCore.INState.Total]);
        evaluation[1] = ((float)(eval[TheoCore.INState.P50] + eval[TheoCore.INState.P66]))/((float)eval[TheoCore.INState.Total]);
        evaluation[2] = ((float)(eval[TheoCore.INState.P33]))/((float)eval[TheoCore.INState.Total]);
        evaluation[3] = ((float)(eval[TheoCore.INState.F]))/((float)eval[TheoCore.INState.Total]);
        evaluation[4] = ((float)(eval[TheoCore.INState.P0]))/((float)eval[TheoCore.INState.Total]);
        invalidate();
    }
}
