/*
 * Sets a message text so that its first lines leave room for a picture on the left and the later
 * lines run at full width. tryFlowText measures the picture if it has no size yet and works out
 * how many text lines its height covers. It then puts one FlowMarginSpan over the whole text.
 * Android's text layout asks that span how many lines get the indent and how wide the indent is.
 */
package com.lorvotro.theo2.presentation.CustomView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Flows a text around a picture (e.g. the explanation's info icon): the first lines, beside the
 * picture, are indented, the following ones use the full width.
 */
public class FlowTextHelper {

    /**
     * Sets text in messageView, the lines beside thumbnailView indented by its width plus
     * addPadding. If the picture has no size or leaves no room beside it, the text is set without
     * indent.
     *
     * @return true if the text flows around the picture
     */
    public static boolean tryFlowText(Spanned text, View thumbnailView, TextView messageView, Display display, int addPadding) {
        // A picture just made visible is not measured yet: measure it by its fixed layout size
        if (thumbnailView.getMeasuredWidth() <= 0 && thumbnailView.getLayoutParams() != null) {
            // Only a fixed positive width or height becomes an exact size. Match or wrap values
            // are zero or negative, so they are measured without limit.
            ViewGroup.LayoutParams lp = thumbnailView.getLayoutParams();
            thumbnailView.measure(
                    lp.width > 0 ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED,
                    lp.height > 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED);
        }
        int iconWidth = thumbnailView.getMeasuredWidth();
        int iconHeight = thumbnailView.getMeasuredHeight();
        // For example, a 64 px picture with addPadding 16 gives an 80 px indent, which on a 1080
        // px wide display is below the 540 px limit.
        int leftMargin = iconWidth + addPadding;

        Point size = new Point();
        display.getSize(size);

        // A picture without size or wider than half the display: no flow
        if (iconWidth <= 0 || iconHeight <= 0 || leftMargin >= size.x / 2) {
            // The plain text replaces any span set by an earlier call, so a reused view drops its
            // old indent.
            messageView.setText(text);
            return false;
        }

        // number of lines beside the picture
        float lineHeight = messageView.getLineHeight();
        // The result is rounded up so a line the picture only partly covers is still indented: 100
        // px over 40 px lines gives ceil(2.5) = 3. lineHeight is a float, so the division does not
        // truncate.
        int lines = (int) Math.ceil(iconHeight / lineHeight);

        SpannableString ss = new SpannableString(text);
        ss.setSpan(new FlowMarginSpan(lines, leftMargin), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        messageView.setText(ss);
        return true;
    }

    /**
     * Indents the first lines lines by margin pixels.
     */
    private static class FlowMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
        private final int lines;
        private final int margin;

        FlowMarginSpan(int lines, int margin) {
            this.lines = lines;
            this.margin = margin;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Android passes first as true for the lines counted by getLeadingMarginLineCount and
            // false for the rest, so only those lines are indented.
            return first ? margin : 0;
        }

        @Override
        public int getLeadingMarginLineCount() {
            return lines;
        }

        /**
         * Draws nothing: the picture is its own view, and the span only reserves room beside it.
         */
        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                      CharSequence text, int start, int end, boolean first, Layout layout) {
        }
    }
}
