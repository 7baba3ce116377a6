/*
 * Shows one exam question: init builds the view once, and update refreshes it. init shows or hides
 * the media header depending on whether the question has a picture or video. It then inflates a
 * numeric or a multiple-choice question control into the answer block and hands it the activity
 * and the question. update refreshes that control, then the media container, then the base
 * fragment, so init must run before update.
 */
package com.lorvotro.theo2.presentation.learning.examination;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.CTRL_Media;
import com.lorvotro.theo2.presentation.CustomView.ObservableScrollView;
import com.lorvotro.theo2.presentation.learning.CTRL_Question;
import com.lorvotro.theo2.presentation.learning.LearningActivity;
import com.lorvotro.theo2.presentation.learning.LearningFragment;

public class ExamContentFragment extends LearningFragment {

    private CTRL_Question ctrl_question;

    //region Lifecycle
    public ExamContentFragment(LearningActivity root, Question question) {
        // The base class receives the layout resource and keeps the question as the field that
        // init and update read.
        super(root,question,R.layout.exam_content_fragment);
        if(question == null)
            TheoLog.error(Log_Channel.CONTROL," no question for content fragment");
    }

    @Override
    protected void on_create(){
        TheoLog.debug(Log_Channel.CONTROL,"");
    }

    @Override
    protected void init(){
        if (question == null)
            TheoLog.error(Log_Channel.CONTROL, "lost question for content fragment");
        TheoLog.debug(Log_Channel.CONTROL,"question : " + question.getKatalogNr());
        TheoLog.debug(Log_Channel.CONTROL,"question : " + question.getQuestionText());

        View topBar = findViewById(R.id.question_default_header);
        View topBarMedia = findViewById(R.id.media_container);
        TheoLog.debug(Log_Channel.CONTROL_MEDIA,"has media = " + (question.hasPicture() || question.hasVideo()));
        // With a picture or video, the header and media container are shown and video clicks go to
        // the hosting activity; without, only the header is hidden and the click listener is
        // removed.
        if ((question.hasPicture()) || (question.hasVideo())) {
            topBar.setVisibility(View.VISIBLE);
            topBarMedia.setVisibility(View.VISIBLE);
            ((CTRL_Media) findViewById(R.id.media_container)).setOnVideoClickListener(root);
        } else {
            topBar.setVisibility(View.GONE);
            ((CTRL_Media) findViewById(R.id.media_container)).setOnVideoClickListener(null);
        }

        // multiple choice OR numeric question handling
        if (question.qType == TheoCore.QuestionType.Numeric || question.qType == TheoCore.QuestionType.NumericPic)
            ctrl_question = (CTRL_Question) LayoutInflater.from(getContext()).inflate(R.layout.exam_numquestion_ctrl, null);
        else
            ctrl_question = (CTRL_Question) LayoutInflater.from(getContext()).inflate(R.layout.exam_multiplechoice_ctrl, null);

        // The control is attached before its own init call, and ctrl_question stays unset until
        // this point, so update depends on init having run.
        ViewGroup answerBlock = (ViewGroup) findViewById(R.id.question_text_answer_block);
        answerBlock.addView(ctrl_question);
        ctrl_question.init(root, question);

        // Taps on the question text are routed to this fragment's own click handling.
        findViewById(R.id.question_text).setOnClickListener(this);

        // Each scroll view is looked up separately and is wired to its indicator only when the
        // layout contains it.
        ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.question_scrollview_left);
        if (scrollView != null)
            scrollView.setScrollIndicator(findViewById(R.id.question_scroll_indicator_left));
        ObservableScrollView scrollView2 = (ObservableScrollView) findViewById(R.id.question_scrollview);
        if (scrollView2 != null)
            scrollView2.setScrollIndicator(findViewById(R.id.question_scroll_indicator));
    }

    @Override
    public void update(){
        TheoLog.debug(Log_Channel.CONTROL, "");
        ctrl_question.update();
        CTRL_Media media = (CTRL_Media) findViewById(R.id.media_container);
        // The media control is told whether the video is still unplayed, which is true only while
        // videoPlayCount is 0.
        media.update(question.videoPlayCount == 0);
        update_controlbar();

        // The base update runs last, after this fragment's own views have been refreshed.
        super.update();
    }
    //endregion

    @Override
    public void update_header() {
        // Header visibility mirrors what init chose, so media is reloaded only for questions that
        // have a picture or video.
        if (findViewById(R.id.question_default_header).getVisibility() == View.VISIBLE)
            ((CTRL_Media) findViewById(R.id.media_container)).setMedia(question,false);
    }

    private void update_controlbar() {
        TheoLog.debug(Log_Channel.CONTROL, "");
    }
}
