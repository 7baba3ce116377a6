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
 * Laesst einen Text um ein Bild (z.B. das Info-Icon der Erklaerung) herumfliessen: die ersten Zeilen
 * neben dem Bild werden eingerueckt, die folgenden nutzen die volle Breite.
 */
public class FlowTextHelper {

    /**
     * Setzt text in messageView, die Zeilen neben thumbnailView um dessen Breite plus addPadding
     * eingerueckt. Hat das Bild keine Groesse oder bleibt neben ihm kein Platz, wird der Text ohne
     * Einrueckung gesetzt.
     *
     * @return true, wenn der Text um das Bild fliesst
     */
    public static boolean tryFlowText(Spanned text, View thumbnailView, TextView messageView, Display display, int addPadding) {
        // Ein eben erst sichtbar geschaltetes Bild ist noch nicht vermessen: nach seinen festen Layoutmassen messen
        if (thumbnailView.getMeasuredWidth() <= 0 && thumbnailView.getLayoutParams() != null) {
            ViewGroup.LayoutParams lp = thumbnailView.getLayoutParams();
            thumbnailView.measure(
                    lp.width > 0 ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED,
                    lp.height > 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED);
        }
        int iconWidth = thumbnailView.getMeasuredWidth();
        int iconHeight = thumbnailView.getMeasuredHeight();
        int leftMargin = iconWidth + addPadding;

        Point size = new Point();
        display.getSize(size);

        // Bild ohne Groesse oder breiter als die halbe Anzeige: kein Umfliessen
        if (iconWidth <= 0 || iconHeight <= 0 || leftMargin >= size.x / 2) {
            messageView.setText(text);
            return false;
        }

        // Anzahl der Zeilen, die neben dem Bild liegen
        float lineHeight = messageView.getLineHeight();
        int lines = (int) Math.ceil(iconHeight / lineHeight);

        SpannableString ss = new SpannableString(text);
        ss.setSpan(new FlowMarginSpan(lines, leftMargin), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        messageView.setText(ss);
        return true;
    }

    /**
     * Rueckt die ersten lines Zeilen um margin Pixel ein.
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
            return first ? margin : 0;
        }

        @Override
        public int getLeadingMarginLineCount() {
            return lines;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                      CharSequence text, int start, int end, boolean first, Layout layout) {
        }
    }
}
