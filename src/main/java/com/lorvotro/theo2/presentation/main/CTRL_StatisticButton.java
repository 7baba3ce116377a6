/*
 * A topic row in the statistics view, with a name, optional icon text, a question count, a fitness
 * label and a statistic bar. onFinishInflate caches the child views and colours, so init and
 * update work only on an instance inflated from XML. init sets the labels and the topic, and
 * update applies the counts.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;

public class CTRL_StatisticButton extends LinearLayout {

    private CTRL_StatisticBar progressbar;

    private TextView topicname;
    private TextView iconTextView;
    private TextView cntTotal;
    private TextView fitness;

    private int topic;
    private int enabled;
    private int disabled;
    private View view;

    /**
     * This constructor ignores name and img and inflates no children, so the cached views stay
     * null.
     */
    public CTRL_StatisticButton(Context con,String name,String img) {
        super(con);
    }

    public CTRL_StatisticButton(Context con, AttributeSet att) {
        super(con,att);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        topicname  = (TextView) findViewById(R.id.statistic_topicname);
        iconTextView   = (TextView)findViewById(R.id.statistic_topicicon);
        cntTotal   = (TextView)findViewById(R.id.statistic_questioncount);
        fitness  = (TextView)findViewById(R.id.statistic_fitness);
        progressbar = (CTRL_StatisticBar) findViewById(R.id.statistic_bar);
        enabled = getContext().getResources().getColor(R.color.black);
        disabled = getContext().getResources().getColor(R.color.middle_grey);
    }

    protected void init( String name, String img, int Topic) {
        topicname.setText(name);
        // A null or empty img hides the icon view entirely instead of showing blank text.
        if ((img == null) || (img.length() == 0))
            iconTextView.setVisibility(View.GONE);
        else {
            iconTextView.setText(img);
            iconTextView.setVisibility(View.VISIBLE);
        }
        topic = Topic;
    }

    protected void update(int[] eval ) {
        cntTotal.setText("" + eval[TheoCore.INState.Total]);

        // The fitness label appears only once Completion reaches 100.
        if (eval[TheoCore.INState.Completion] >= 100)
            fitness.setVisibility(View.VISIBLE);
        else
            fitness.setVisibility(View.GONE);

        // A topic with no questions is greyed and made unclickable; any other count restores black
        // text and clickability.
        if (eval[TheoCore.INState.Total] == 0) {
            topicname.setTextColor(disabled);
            cntTotal.setTextColor(disabled);
            setClickable(false);
        }
        else {
            topicname.setTextColor(enabled);
            cntTotal.setTextColor(enabled);
            setClickable(true);
        }

        // The same evaluation array is passed on to the bar, which turns the counts into segment
        // shares.
        progressbar.set_Evaluation(eval);
    }

    public int getTopic() {
        return topic;
    }
}
