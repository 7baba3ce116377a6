/*
 * Builds one row for a saved practice test. The constructor fills in a result icon, an error
 * summary and the end date, and greys the text once the test is older than the expiry span. A
 * click makes the saved set the current question set and asks the parent fragment to open the exam
 * activity.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;
import com.lorvotro.theo2.presentation.learning.examination.ExamActivity;

import java.util.Date;

public class CTRL_Progress_Test extends FrameLayout implements View.OnClickListener {

    private MainFragment parent;
    private QuestionSet questionSet;

    public CTRL_Progress_Test(Context context,QuestionSet qs, MainFragment mf) {
        super(context);
        questionSet = qs;
        parent = mf;

        LayoutInflater.from(getContext()).inflate(R.layout.progress_test, this);
        findViewById(R.id.progress_repeattest).setOnClickListener(this);

        // If testResult matches none of the three cases, result stays 0 and no image resource is
        // shown.
        int result = 0;
        switch(questionSet.testResult) {
            case TheoCore.TestStatus.Failed : result = R.drawable.stats_history_fail;break;
            case TheoCore.TestStatus.ScrapedThrough : result = R.drawable.stats_history_danger;break;
            case TheoCore.TestStatus.Passed : result = R.drawable.stats_history_passed;break;
        }
        ((ImageView) findViewById(R.id.progress_test_result_symbol)).setImageResource(result);

        // The summary string is formatted with the set's error count and its error points, in that
        // order.
        String text =  getResources().getString(R.string.progress_testresult, questionSet.getCntError(), questionSet.getCntErrorPoints());

        TextView test_result_text = (TextView) findViewById(R.id.progress_test_result_text);
        test_result_text.setText(text);
        String date = SYSTEM.formatDatetoLongReadable(questionSet.getEndTime());
        int color;
        TextView test_result_date = (TextView) findViewById(R.id.progress_test_date);

        // The age is in milliseconds, and 864000000 is 10 × 24 × 3600 × 1000. A test that ended 11
        // days ago is greyed and marked expired; one that ended 9 days ago stays black.
        long timespan = new Date().getTime() - questionSet.getEndTime().getTime();
        // tests older than 10 days are shown as expired
        if (timespan > 864000000L) {
            color = getResources().getColor(R.color.disabled_grey);
            date += "  " + getResources().getString(R.string.stats_exam_expired);
        } else
            color = getResources().getColor(R.color.black);

        test_result_date.setText(date);
        // The same colour goes to both the date and the result text, so the whole row greys
        // together.
        test_result_date.setTextColor(color);
        test_result_text.setTextColor(color);
    }

    // static button for repeat test : test saved
    @Override
    public void onClick(View v) {
        if (questionSet != null) {
            // The set must be made current before the activity starts, because the exam activity
            // is passed only its class.
            Theo.setQS(questionSet);
            parent.startLearningActivity(ExamActivity.class);
        }
        else {
            TheoLog.warning("Probeprüfung kann nicht wieder angesehen werden");
            new Custom_Alert(getContext())
                    .set_Message(getContext().getResources().getString(R.string.stats_no_exam))
                    .show();
        }
    }
}
