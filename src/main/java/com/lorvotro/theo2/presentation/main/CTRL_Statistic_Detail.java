/*
 * A small labelled figure: it inflates its layout, then fills in a number, a text and the colour
 * of the underline.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvotro.theo2.R;

public class CTRL_Statistic_Detail extends FrameLayout {

    public CTRL_Statistic_Detail(Context context, int number,int color, String text) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.ctrl_stats_detail, this);
        ((TextView) findViewById(R.id.stats_detail_number)).setText("" + number);
        ((TextView) findViewById(R.id.stats_detail_underscore)).setTextColor(getResources().getColor(color));
        ((TextView) findViewById(R.id.stats_detail_text)).setText(text);
    }

}
