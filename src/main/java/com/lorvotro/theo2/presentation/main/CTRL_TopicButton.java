/*
 * A topic button on the main screen. After XML inflation it caches its text views and colours.
 * init assigns the name, the icon and the topic index. update then reads that topic's row from a
 * per-topic evaluation table to show the total and error counts.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;

public class CTRL_TopicButton extends LinearLayout {

    private TextView textView;
    private TextView iconTextView;
    private TextView cntTotal;
    private TextView cntError;
    private int topic;
    private int enabled;
    private int disabled;
    private View view;

    /**
     * name and img are ignored here; the button is filled in only through init after inflation.
     */
    public CTRL_TopicButton(Context con,String name,String img) {
        super(con);
    }

    public CTRL_TopicButton(Context con, AttributeSet att) {
        super(con,att);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        textView  = (TextView) findViewById(R.id.topic_text);
        iconTextView   = (TextView)findViewById(R.id.topic_icon);
        cntTotal   = (TextView)findViewById(R.id.topic_questioncount);
        cntError   = (TextView)findViewById(R.id.topic_errorncount);
        enabled = getContext().getResources().getColor(R.color.black);
        disabled = getContext().getResources().getColor(R.color.middle_grey);
    }

    protected void init( String name, String img, int Topic,boolean cntHighlightRed) {
        textView.setText(name);
        iconTextView.setText(img);
        // Only a true flag recolours the icon; false leaves whatever colour the layout gave it.
        if (cntHighlightRed) iconTextView.setTextColor(getResources().getColor(R.color.topic_red));
        topic = Topic;
    }

    protected void update(int[][] eval ) {
        // topic, set by init, indexes the outer array, so init must come before update.
        int all = eval[topic][TheoCore.INState.Total];
        int error = eval[topic][TheoCore.INState.F];
        cntTotal.setText("" + all);
        cntError.setText("" + error + " F");
        if (all == 0) {
            textView.setTextColor(disabled);
            cntTotal.setTextColor(disabled);
            setClickable(false);
        }
        else {
            textView.setTextColor(enabled);
            cntTotal.setTextColor(enabled);
            setClickable(true);
        }
        // INVISIBLE rather than GONE keeps the error label's space, so rows stay aligned when the
        // count is 0.
        if (error > 0)
            cntError.setVisibility(View.VISIBLE);
        else
            cntError.setVisibility(View.INVISIBLE);

        // The error count is bold in the errors-first learn mode and normal in every other mode.
        if (Theo.LearnMode == TheoCore.LearnMode.ErrorsFirst)
            cntError.setTypeface(null,Typeface.BOLD);
        else
            cntError.setTypeface(null,Typeface.NORMAL);
    }

    public int getTopic() {
        return topic;
    }
}
