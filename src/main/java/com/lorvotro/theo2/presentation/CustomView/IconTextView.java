/*
 * A text view whose text is drawn in a font loaded from the app's assets, so glyph codes show as
 * icons. Both constructors end in init, which sets that font.
 */
package com.lorvotro.theo2.presentation.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws its text in the icon font from the assets, so a glyph string shows as an
 * icon.
 */
public class IconTextView extends TextView {

    private static final String ICONFONT = "fonts/IcoMoon-Free.ttf";

    /**
     * Loaded once and shared by every icon view.
     */
    private static Typeface iconFont;

    public IconTextView(Context context) {
        super(context);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The font is read from the assets on first use and kept in the static field. Every later
        // view reuses it without reading the asset again.
        if (iconFont == null)
            iconFont = Typeface.createFromAsset(getContext().getAssets(), ICONFONT);
        setTypeface(iconFont);
    }
}
