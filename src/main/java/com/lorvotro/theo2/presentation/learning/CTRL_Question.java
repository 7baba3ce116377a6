/*
 * Base view for a question's answer area, tied to a LearningActivity and a Question through init.
 * Subclasses build their views in onInit and redraw them in onUpdate. Both update and every click
 * lead to onUpdate. Multiple-choice subclasses can call onMultipleChoiceUpdate to refresh the
 * answer prefix and each option.
 */
package com.lorvotro.theo2.presentation.learning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.Updateable;

import java.util.List;

public abstract class CTRL_Question extends LinearLayout implements OnClickListener {

    protected Question question;
    protected LearningActivity root;

    public CTRL_Question(Context context) {
        super(context);
    }

    public CTRL_Question(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CTRL_Question(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(LearningActivity root,Question question){
        this.question=question;
        this.root=root;
        // onInit runs before the pre_text lookup, so views it adds are already found here.
        onInit();

        TextView pre_text = ((TextView)findViewById(R.id.pre_text));
        if (pre_text!=null){
            // The prefix line is shown only for a non-empty answer prefix; otherwise it is removed
            // from the layout.
            if (question.getAnswerPrefix()!=null && question.getAnswerPrefix().length()>0){
                pre_text.setVisibility(VISIBLE);
            } else pre_text.setVisibility(GONE);
        }
    }

    // redraw Dynamic Views
    public void update(){
        TheoLog.debug(Log_Channel.CONTROL, question.getQuestionText());
        onUpdate();
    }

    @Override
    public void onClick(View v) {
        TheoLog.debug(Log_Channel.CONTROL, "");
        update();
    }

    public abstract void onInit();
    public abstract void onUpdate();

    protected void onMultipleChoiceUpdate(List<Updateable> ctrl_options){
        TheoLog.debug(Log_Channel.CONTROL, "ctrl_options :"+ctrl_options.size());
        TextView pre_text = ((TextView)findViewById(R.id.pre_text));
        // A non-empty prefix requires the pre_text view in the layout, since it is used here
        // without a null check.
        if (question.getAnswerPrefix()!=null && question.getAnswerPrefix().length()>0){
            pre_text.setText(question.getAnswerPrefix());
        }

        for (Updateable o:ctrl_options){
            o.update();
        }
    }
}
