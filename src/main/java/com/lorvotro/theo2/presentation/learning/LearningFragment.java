/*
 * Base view for one question's content, inflated from a layout resource into itself. Construction
 * runs on_create before the question is known, then stores the question, runs init and fills the
 * question texts and the header. The owning LearningActivity calls update and update_header later,
 * and a click on the question text reads it aloud when audio is on.
 */
package com.lorvotro.theo2.presentation.learning;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

public abstract class LearningFragment extends LinearLayout implements OnClickListener{

    private TextView txt_question;
    protected Question question;
    protected LearningActivity root;

    /**
     * Stays true until the activity refreshes the header once the media for this question is
     * ready.
     */
    protected boolean listentomediadownload = true;

    protected LearningFragment(LearningActivity root,int id){
        super(root);
        this.root=root;
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Attaches the layout directly to this view; the returned lookup is not used.
        inflate(id,this,-1);
        on_create();
    }
    protected LearningFragment(LearningActivity root,Question question, int id) {
        this(root,id);
        this.question=question;
        this.setTag(question);
        init();
        // Looked up after init, so the question text view is found if it exists once init has run.
        txt_question=(TextView)findViewById(R.id.question_text);

        update();
        update_header();
    }

    protected abstract void init();
    protected abstract void on_create();

    protected View inflate(int res, ViewGroup parent, int id){
        View v = LayoutInflater.from(getContext()).inflate(res, parent);
        // With a parent, the inflater attaches the layout and returns the parent, so the view with
        // the given id is searched inside it.
        if (parent!=null){
            v= v.findViewById(id);
        }
        return v;
    }

    // called from LearningActivity to redraw Dynamic Views
    public void update() {
        /* Fragestellung */
        TheoLog.debug(Log_Channel.CONTROL, "txt_question ="+txt_question);
        if (txt_question!=null) txt_question.setText(question.getQuestionText());

        // The addon text must not be null; an empty addon hides the extra line.
        if (question.getQuestionTextAddon().length()>0){
            TextView t = (TextView)findViewById(R.id.question_additional_text);
            t.setVisibility(VISIBLE);
            t.setText(question.getQuestionTextAddon());
        } else findViewById(R.id.question_additional_text).setVisibility(GONE);
    }

    public abstract void update_header();

    @Override
    public void onClick(View v) {
        TheoLog.debug(Log_Channel.CONTROL, "");

        if (v.getId()==R.id.question_text){
            if (Theo.Audio) root.speak(txt_question.getText());
        }

        // Every click redraws, whether or not it was on the question text.
        update();
    }
}
