/*
 * Runs an exam over the shared question set from Theo, on top of the shared learning activity. The
 * screen has a top bar, a content area holding one question fragment, a control bar, and two
 * footer grids. The grids split the set into base questions (0 up to ext_offset) and extension
 * questions (ext_offset to the end). Clicks arrive in onClick, which changes state kept in Theo
 * (position, marks, language, video play counts) and then redraws through nextQuestion or update.
 * Releasing asks for confirmation before showSummary, and update_summary evaluates, archives and
 * renders the result once. bindViews must run first, since every other method uses the views and
 * offset it sets up.
 */
package com.lorvotro.theo2.presentation.learning.examination;

import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.ExamAttributes;
import com.lorvotro.theo2.Core.Language;
import com.lorvotro.theo2.Core.LearningUnit;
import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.HTTPClient.Http_Connection;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.CTRL_Media;
import com.lorvotro.theo2.presentation.CustomView.FlowTextHelper;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Dialog;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Listener;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Reference;
import com.lorvotro.theo2.presentation.learning.LearningActivity;
import com.lorvotro.theo2.presentation.learning.LearningFragment;
import com.lorvotro.theo2.presentation.learning.MediaOverlayActivity;

public class ExamActivity extends LearningActivity {

    /** for offset of first extension question in Question-array */
    private int ext_offset;

    /**
     * Overview grids for the two sections; each footer tab hides the other grid before toggling
     * its own, so at most one is visible at a time.
     */
    private GridView footer_content_base;
    private GridView footer_content_ext;

    private TextView footer_fsk_base;
    private TextView footer_fsk_ext;

    private TextView top_fsk;
    private TextView top_score;

    private View btn_release;
    private View btn_evaluation;
    private TextView btn_mark;
    private View btn_comment;
    private View btn_next;
    private View ctrl_comment;
    private TextView ctrl_comment_text;
    private FrameLayout test_content;

    /**
     * Time of the last accepted click; onClick drops any click arriving less than block_click
     * milliseconds after it.
     */
    private long clickTimeStamp;
    private long block_click = CLICK_BLOCK_DEFAULT;

    /**
     * Static, so the flag is shared by all instances; the coach reference overlay is shown only
     * while it is true, and this class only ever sets it to false.
     */
    public static boolean show_referenceNote;

    /**
     * Created lazily so a repeated bindViews on the same instance reuses the existing dialog.
     */
    private DLG_Reference dlg_reference;

    /**
     * Texts for the reference overlay, rebuilt from questionSet.FSK by update_referencescreen.
     */
    private String reference_preextention;

    private String reference_extention;

    @Override
    protected void bindViews() {
        TheoLog.debug(Log_Channel.CONTROL, "start");

        // Called before any view is bound, because the adapters below size themselves from
        // Theo.getQS().
        setQS();

        if (dlg_reference == null) {
            dlg_reference = new DLG_Reference(this);
        }

        setContentView(R.layout.exam_activity);
        TheoLog.debug(Log_Channel.CONTROL, "content set");

        test_content = (FrameLayout) findViewById(R.id.exam_content_container);

        top_fsk = (TextView) findViewById(R.id.exam_topbar_fsk);
        top_score = (TextView) findViewById(R.id.exam_topbar_score);
        findViewById(R.id.exam_topbar_close).setOnClickListener(this);
        findViewById(R.id.exam_eval_finish).setOnClickListener(this);
        findViewById(R.id.coach_referencescreen_btn).setOnClickListener(this);
        findViewById(R.id.exam_reference).setOnClickListener(this);
        findViewById(R.id.exam_reference).bringToFront();

        footer_fsk_base = (TextView) findViewById(R.id.exam_footer_base_txt);
        footer_fsk_base.setText(LicenseClass.BASECLASS.getAbrevation());
        footer_fsk_base.setOnClickListener(this);

        footer_fsk_ext = (TextView) findViewById(R.id.exam_footer_ext_txt);
        footer_fsk_ext.setText(Theo.getFSSelected().getAbrevation());
        footer_fsk_ext.setOnClickListener(this);

        // Read once here and reused by the footer adapters, footer tabs and mark scans. With an
        // offset of 20 in a set of 30, the two adapters receive (0, 20) and (20, 10).
        ext_offset = ExamAttributes.getOffset_extension();

        footer_content_base = (GridView) findViewById(R.id.exam_footer_content_base);
        OverviewAdapter adapter = new OverviewAdapter(this, 0, ext_offset);
        footer_content_base.setAdapter(adapter);
        // The adapter doubles as the grid's item click listener.
        footer_content_base.setOnItemClickListener(adapter);

        footer_content_ext = (GridView) findViewById(R.id.exam_footer_content_ext);
        OverviewAdapter adapter_ext = new OverviewAdapter(this, ext_offset, Theo.getQS().size() - ext_offset);
        footer_content_ext.setAdapter(adapter_ext);
        footer_content_ext.setOnItemClickListener(adapter_ext);

        TheoLog.debug(Log_Channel.CONTROL, "Theo.getLanguage()" + Theo.getLanguage().getName());
        // The reference overlay is filled before the first question is drawn; nextQuestion shows
        // whatever position the set currently holds.
        update_referencescreen();
        nextQuestion();
    }

    private void update_referencescreen() {
        // The pre-extension text is formatted with the set's FSK name; the extension text is
        // picked from a string array using getReferenceID as the index.
        reference_preextention = getResources().getString(R.string.reference_preextension, questionSet.FSK.getName());
        reference_extention = getResources().getStringArray(R.array.reference_extension)[questionSet.FSK.getReferenceID()];

        ((TextView) findViewById(R.id.reference_preextension)).setText(reference_preextention);
        ((TextView) findViewById(R.id.reference_extension)).setText(reference_extention);

        TheoLog.debug(Log_Channel.CONTROL, "show_referenceNote =" + show_referenceNote);
        if (show_referenceNote) {
            findViewById(R.id.coach_referencescreen).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.coach_referencescreen).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the content area with a fresh fragment for the current question. Buttons and
     * comment views are then looked up again and their listeners re-attached, so they refer to the
     * views now on screen.
     */
    protected void nextQuestion() {
        Question nextQ = Theo.getQS().Current();

        test_content.removeAllViews();
        content = new ExamContentFragment(this, nextQ);
        test_content.addView(content);
        btn_release = findViewById(R.id.exam_release);
        btn_release.setOnClickListener(this);
        btn_evaluation = findViewById(R.id.exam_evaluation);
        btn_evaluation.setOnClickListener(this);
        btn_mark = (TextView) findViewById(R.id.exam_mark);
        btn_mark.setOnClickListener(this);
        btn_comment = findViewById(R.id.exam_comment);
        btn_comment.setOnClickListener(this);
        btn_next = findViewById(R.id.exam_next);
        btn_next.setOnClickListener(this);

        // The language toggle appears only when the active language differs from the default one.
        if (!Theo.getLanguage().equals(Language.getDefaultLanguage())) {
            findViewById(R.id.exam_language).setVisibility(View.VISIBLE);
            findViewById(R.id.exam_language).setOnClickListener(this);
        } else {
            findViewById(R.id.exam_language).setVisibility(View.GONE);
        }

        ctrl_comment = findViewById(R.id.question_comment_container);
        // Each newly shown question starts with its explanation collapsed.
        ctrl_comment.setVisibility(View.GONE);
        ctrl_comment_text = (TextView) findViewById(R.id.question_comment_text);
        // The explanation text is clickable (for speech) only when audio is enabled, so the
        // question_comment_text case in onClick is unreachable otherwise.
        if (Theo.Audio) {
            ctrl_comment_text.setOnClickListener(this);
        }

        // Video controls get listeners only while the play count has not passed MaxVideoPlay.
        // After the to-question dialog pushes the count to MaxVideoPlay + 1, they are not wired on
        // later visits.
        if (nextQ.hasVideo() && nextQ.videoPlayCount <= Theo.MaxVideoPlay) {
            findViewById(R.id.exam_video_start).setOnClickListener(this);
            findViewById(R.id.exam_video_toquestion).setOnClickListener(this);
        }
        update();
    }

    /**
     * Switches the question area between the video screen and the question text. The video screen
     * shows while the question has a video, the play count is at most MaxVideoPlay, and the
     * question is not evaluated.
     */
    private void updateQuestion() {
        Question q = Theo.getQS().Current();

        if (q.hasVideo() && q.videoPlayCount <= Theo.MaxVideoPlay && !q.isEvaluated) {

            TextView tv_counter = (TextView) findViewById(R.id.exam_video_count);
            TextView tv_zero = (TextView) findViewById(R.id.exam_video_zero_count);
            TextView tv_last = (TextView) findViewById(R.id.exam_video_toquestion);

            findViewById(R.id.question_text).setVisibility(View.GONE);
            findViewById(R.id.question_text_answer_block).setVisibility(View.GONE);

            findViewById(R.id.exam_video_ctrl_container).setVisibility(View.VISIBLE);
            findViewById(R.id.exam_video_title).setVisibility(View.VISIBLE);

            // For example, with MaxVideoPlay 2: count 0 shows " 2-" in black and hides the
            // to-question link, and count 1 shows " 1-" in red with the link. Count 2 shows the
            // zero label and makes start INVISIBLE, keeping its layout space. Count 3 fails the
            // outer test and shows the question.
            if (q.videoPlayCount < Theo.MaxVideoPlay) {
                tv_zero.setVisibility(View.GONE);
                findViewById(R.id.exam_video_count_container).setVisibility(View.VISIBLE);
                tv_counter.setText(" " + (Theo.MaxVideoPlay - q.videoPlayCount) + "-");
                if (q.videoPlayCount > 0) {
                    tv_counter.setTextColor(getResources().getColor(R.color.theo_red));
                    tv_last.setVisibility(View.VISIBLE);
                } else {
                    tv_counter.setTextColor(getResources().getColor(R.color.black));
                    tv_last.setVisibility(View.GONE);
                }
            } else {
                tv_zero.setVisibility(View.VISIBLE);
                findViewById(R.id.exam_video_count_container).setVisibility(View.GONE);
                findViewById(R.id.exam_video_start).setVisibility(View.INVISIBLE);
            }
        } else {
            findViewById(R.id.question_text).setVisibility(View.VISIBLE);
            findViewById(R.id.question_text_answer_block).setVisibility(View.VISIBLE);

            findViewById(R.id.exam_video_ctrl_container).setVisibility(View.GONE);
            findViewById(R.id.exam_video_title).setVisibility(View.GONE);
        }

        // The solution view is visible only after the question is evaluated.
        if (q.isEvaluated) {
            findViewById(R.id.exam_solution).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.exam_solution).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the explanation only when the question is evaluated and the comment panel is open, so
     * a closed panel costs nothing. Newlines become <br/> because Html.fromHtml ignores raw line
     * breaks.
     */
    private void update_comment() {
        Question q = Theo.getQS().Current();
        if (q.isEvaluated && ctrl_comment.getVisibility() == View.VISIBLE) {
            ctrl_comment_text.setText(Html.fromHtml(q.getExplainText().replace("\n", "<br/>")));

            Spanned explainSpanned = Html.fromHtml(q.getExplainText().replace("\n", "<br/>"));
            // Landscape layouts hand the text to FlowTextHelper along with the info icon and
            // display; other layouts set it plainly.
            if (getResources().getBoolean(R.bool.question_landscape)) {
                Display display = getWindowManager().getDefaultDisplay();
                FlowTextHelper.tryFlowText(explainSpanned,
                        findViewById(R.id.comment_info_icon), ctrl_comment_text, display, 30);
            } else {
                ctrl_comment_text.setText(explainSpanned);
            }
        }
    }

    @Override
    protected void update_ctrlbar() {

        // INVISIBLE rather than GONE keeps the bar's layout stable on the last question.
        if (Theo.getQS().hasNext()) {
            btn_next.setVisibility(View.VISIBLE);
        } else {
            btn_next.setVisibility(View.INVISIBLE);
        }

        TheoLog.debug(Log_Channel.CONTROL, "Theo.QS.isEvaluated() = " + Theo.getQS().isEvaluated());

        // Once the whole set is evaluated, release and mark give way to evaluation and comment.
        // Before that, the mark button's label follows the current question's isMarked.
        if (Theo.getQS().isEvaluated()) {
            btn_release.setVisibility(View.GONE);
            btn_evaluation.setVisibility(View.VISIBLE);

            btn_mark.setVisibility(View.GONE);
            btn_comment.setVisibility(View.VISIBLE);
        } else {
            btn_release.setVisibility(View.VISIBLE);
            btn_evaluation.setVisibility(View.GONE);

            btn_mark.setVisibility(View.VISIBLE);
            btn_comment.setVisibility(View.GONE);

            if (Theo.getQS().Current().isMarked) {
                btn_mark.setText(R.string.exam_demark);
            } else {
                btn_mark.setText(R.string.exam_mark);
            }
        }
    }

    @Override
    protected void update_summary() {
        // Refreshes questionSet from Theo before use.
        questionSet = Theo.getQS();
        TheoLog.log(Log_Channel.CONTROL, "Lernzeit =" + trainingTimer.get_ellapsed_seconds() + " Sekunden");
        // Guards evaluation so it happens once per set. studyTime is stored before evaluate, and
        // write_theo persists the state whether or not archiving succeeded.
        if (!questionSet.isEvaluated()) {
            questionSet.studyTime = trainingTimer.get_ellapsed_seconds();
            questionSet.evaluate();
            // The trial limit, test counter, learning unit and sync are touched only when
            // archiveTest reports success. Sync also requires FULL activation.
            if (Theo.archiveTest(questionSet)) {
                Theo.updateTrialTestLimit();
                Theo.TestCount++;
                LearningUnit.add_LearningUnit(questionSet, Theo.UnitCount);
                if (Theo.Activation == TheoCore.ActivationState.FULL) {
                    Http_Connection.synchronize(null, false);
                }
            }
            Persistenz.write_theo();
        }

        // summary_validated keeps the tiles from being built twice; a second pass would add
        // duplicate topic controls to the LinearLayouts.
        if (!summary_validated) {
            ExamAttributes questionSetAtt = new ExamAttributes();

            summary_validated = true;
            ((TextView) findViewById(R.id.exam_eval_class)).setText(getResources()
                    .getString(R.string.exam_eval_result, Theo.getFSSelected().getAbrevation(), questionSet.getCntErrorPoints()));

            // Maps testResult to a colour and text: Failed uses red with the failed text,
            // ScrapedThrough uses yellow, and Passed uses green, both with the passed text.
            int color_id = R.color.transparent;
            int result_string_id = R.string.exam_passed;

            switch (questionSet.testResult) {
                case TheoCore.TestStatus.Failed:
                    color_id = R.color.exam_failure_red;
                    result_string_id = R.string.exam_failed;
                    break;
                case TheoCore.TestStatus.ScrapedThrough:
                    color_id = R.color.exam_yellow;
                    break;
                case TheoCore.TestStatus.Passed:
                    color_id = R.color.exam_correct_green;
                    break;
                default:
                    result_string_id = 0;
                    break;
            }
            findViewById(R.id.exam_eval_result_color).setBackgroundResource(color_id);
            ((TextView) findViewById(R.id.exam_eval_result_text)).setText(getResources().getString(result_string_id));

            ((TextView) findViewById(R.id.exam_eval_tile_base)).setText(getResources().getString(R.string.exam_eval_tile_result, LicenseClass.BASECLASS, questionSetAtt.getCntTopics()[0][0]));
            ((TextView) findViewById(R.id.exam_eval_tile_ext)).setText(getResources().getString(R.string.exam_eval_tile_result, Theo.getFSSelected().getAbrevation(), questionSetAtt.getCntTopics()[0][1]));

            // Index 0 is the base container and index 1 the extension container, matching the
            // topic_ext column used below.
            int[] contents = {
                    R.id.exam_eval_content_base,
                    R.id.exam_eval_content_ext};

            // One row per topic name and one column per section (0 base, 1 extension).
            CTRL_TopicEvaluation[][] topic_ctrl = new CTRL_TopicEvaluation[getResources().getStringArray(R.array.topic_names).length][2];

            for (int topic_ext = 0; topic_ext < 2; topic_ext++) {
                for (int topic = 0; topic < getResources().getStringArray(R.array.topic_names).length; topic++) {
                    topic_ctrl[topic][topic_ext] = new CTRL_TopicEvaluation(this, getResources().getStringArray(R.array.topic_names)[topic],
                            questionSetAtt.getCntMaxQuestionsInTopic());
                    ((LinearLayout) findViewById(contents[topic_ext])).addView(topic_ctrl[topic][topic_ext]);
                    // Row 0 of getCntTopics feeds the two tiles above, so topic rows are offset by
                    // one. A topic with fewer than 1 question in a section is hidden there.
                    if (questionSetAtt.getCntTopics()[topic + 1][topic_ext] < 1) {
                        topic_ctrl[topic][topic_ext].setVisibility(View.GONE);
                    } else {
                        topic_ctrl[topic][topic_ext].setVisibility(View.VISIBLE);
                    }
                }
            }

            // Routes each question to its topic control; getTopic is 1-based, hence the minus one.
            // The question's position i is passed along with it.
            for (int i = 0; i < questionSet.size(); i++) {
                Question next = questionSet.get(i);
                int topic_ext = (next.isBaseStuff()) ? 0 : 1;
                topic_ctrl[next.getTopic() - 1][topic_ext].addQuestion(i, next);
            }
        }
    }

    @Override
    protected LearningFragment getContent() {
        return content;
    }

    /**
     * Shows the current question's section label (base, or selected class plus extension) and its
     * error points.
     */
    @Override
    protected void update_top() {
        Question q = Theo.getQS().Current();
        String str = "";
        if (q.isBaseStuff()) {
            str = getResources().getString(R.string.fsk_base);
        } else {
            str = Theo.getFSSelected().getAbrevation() + "-" + getResources().getString(R.string.fsk_extension);
        }

        top_fsk.setText(str);

        str = getResources().getString(R.string.score) + " : " + q.errPoints;

        top_score.setText(str);
    }

    @Override
    public void onClick(View v) {
        TheoLog.debug(Log_Channel.CONTROL, "");
        // Debounce: with a block of, say, 500 ms, a click 300 ms after the last accepted one is
        // ignored.
        if (System.currentTimeMillis() - clickTimeStamp < block_click) {
            return;
        }
        clickTimeStamp = System.currentTimeMillis();
        block_click = CLICK_BLOCK_DEFAULT;
        // Captured before the switch, so the footer cases test the section of the question that
        // was current before any jump.
        Question q = Theo.getQS().Current();

        switch (v.getId()) {
            case R.id.exam_language:
                TheoLog.debug(Log_Channel.CONTROL, "exam_language");
                Theo.toggleLanguage();
                update();
                break;
            case R.id.exam_release:
                release_exam();
                break;
            case R.id.exam_topbar_close:
                TheoLog.debug(Log_Channel.CONTROL, "exam_topbar_close");
                finish();
                break;
            case R.id.exam_evaluation:
                showSummary();
                break;
            case R.id.exam_eval_finish:
                TheoLog.debug(Log_Channel.CONTROL, "exam_eval_finish");
                finish();
                break;
            case R.id.exam_mark:
                TheoLog.debug(Log_Channel.CONTROL, "exam_mark");
                q.toggle_mark();
                update();
                break;
            case R.id.exam_comment:
                TheoLog.debug(Log_Channel.CONTROL, "exam_comment");
                if (ctrl_comment.getVisibility() == View.VISIBLE) {
                    ctrl_comment.setVisibility(View.GONE);
                } else {
                    ctrl_comment.setVisibility(View.VISIBLE);
                    update_comment();

                }
                break;
            case R.id.exam_next:
                TheoLog.debug(Log_Channel.CONTROL, "exam_next");
                // Advances the set, then rebuilds the fragment for the new current question.
                Theo.getQS().Next();
                nextQuestion();
                break;
            case R.id.exam_footer_base_txt:
                TheoLog.debug(Log_Channel.CONTROL, "exam_footer_base_txt");
                // Hides the other grid first, then toggles this one; buttons are refreshed only
                // when it opens.
                footer_content_ext.setVisibility(View.GONE);
                if (footer_content_base.getVisibility() == View.VISIBLE) {
                    footer_content_base.setVisibility(View.GONE);
                } else {
                    footer_content_base.setVisibility(View.VISIBLE);
                    updatefooter();

                }

                // A tab click also switches section: from an extension question it jumps to
                // position 0.
                if (!q.isBaseStuff()) {
                    Theo.getQS().setPosition(0);
                    nextQuestion();
                }

                break;
            case R.id.exam_footer_ext_txt:
                TheoLog.debug(Log_Channel.CONTROL, "exam_footer_base_txt");
                footer_content_base.setVisibility(View.GONE);
                if (footer_content_ext.getVisibility() == View.VISIBLE) {
                    footer_content_ext.setVisibility(View.GONE);
                } else {
                    footer_content_ext.setVisibility(View.VISIBLE);
                    updatefooter();

                }
                // From a base question, jumps to the first extension question at ext_offset.
                if (q.isBaseStuff()) {

                    Theo.getQS().setPosition(ext_offset);
                    nextQuestion();
                }

                break;
            case R.id.question_comment_text:
                speak(Html.fromHtml(q.getExplainText()));
                break;
            case R.id.coach_referencescreen_btn:
                findViewById(R.id.coach_referencescreen).setVisibility(View.GONE);
                show_referenceNote = false;
                break;
            case R.id.exam_reference:
                // The reference dialog shows the base class for base questions and the selected
                // class otherwise.
                if (q.isBaseStuff()) {
                    dlg_reference.show(LicenseClass.BASECLASS);
                } else {
                    dlg_reference.show(Theo.getFSSelected());
                }
                break;
            case R.id.exam_video_start:
                TheoLog.debug(Log_Channel.CONTROL, "exam_video_start");
                showMediaOverlay();
                break;
            case R.id.exam_video_toquestion:
                TheoLog.debug(Log_Channel.CONTROL, "exam_video_toquestion");
                new Custom_Alert(new DLG_Listener() {
                    @Override
                    public void on_Click(Custom_Dialog dialog, View button) {
                        if (button.getId() == R.id.dlg_alert_btn1) {
                            // Setting the count one past MaxVideoPlay makes updateQuestion show
                            // the question text and makes showMediaOverlay choose EXERCISE.
                            Theo.getQS().Current().videoPlayCount = Theo.MaxVideoPlay + 1;
                            update();
                        }
                    }
                }, this).set_Message(getResources().getString(R.string.exam_toquestion_msg))
                        .set_Button(R.id.dlg_alert_btn3, getResources().getString(R.string.DEFAULT_NO))
                        .set_Button(R.id.dlg_alert_btn1, getResources().getString(R.string.DEFAULT_YES))
                        .show();
                break;
        }
    }

    /**
     * Calls updateSummary on the set before counting, so the dialog's open and marked counts
     * reflect the latest answers. Only the first button (yes) leads to showSummary.
     */
    public void release_exam() {
        TheoLog.debug(Log_Channel.CONTROL, "exam_release");

        Theo.getQS().updateSummary();

        Custom_Alert alert = new Custom_Alert(new DLG_Listener() {
            @Override
            public void on_Click(Custom_Dialog dialog, View button) {
                if (button.getId() == R.id.dlg_alert_btn1) {
                    showSummary();
                }
            }
        }, this);

        String msg_txt = getResources().getString(R.string.exam_release_msg);

        if (open_questions() > 0) {
            // The message is HTML, joined with <br/>. The open count picks the plural form and
            // also fills the placeholders with the set size.
            msg_txt = msg_txt + "<br/><br/>" + getResources().getQuantityString(R.plurals.exam_notanswered, open_questions(), open_questions(), Theo.getQS().size());
        }

        if (Theo.getQS().getCntMarked() > 0) {
            msg_txt = msg_txt + "<br/><br/>" + getResources().getQuantityString(R.plurals.exam_marked, Theo.getQS().getCntMarked(), Theo.getQS().getCntMarked());
        }

        alert.set_Message(msg_txt)
                .set_Icon(R.drawable.exam_warning)
                .set_Title(getResources().getString(R.string.exam_release_title))
                .set_Button(R.id.dlg_alert_btn3, getResources().getString(R.string.DEFAULT_NO))
                .set_Button(R.id.dlg_alert_btn1, getResources().getString(R.string.DEFAULT_YES))
                .show();
    }

    /**
     * Order matters: the question area and comment are refreshed before the parent's update, and
     * the control bar and footer last.
     */
    @Override
    public void update() {
        updateQuestion();
        update_comment();
        super.update();
        update_ctrlbar();
        updatefooter();
    }

    /**
     * Highlights the tab of the current question's section and refreshes buttons only in a grid
     * that is open. It also puts a marker icon on each tab that holds a marked question.
     */
    private void updatefooter() {
        Question q = Theo.getQS().Current();

        int resBase = (q.isBaseStuff()) ? R.color.exam_darkgreen : R.color.exam_white;
        int resExt = (q.isBaseStuff()) ? R.color.exam_white : R.color.exam_darkgreen;

        footer_fsk_base.setBackgroundResource(resBase);
        footer_fsk_ext.setBackgroundResource(resExt);

        if (footer_content_base.getVisibility() == View.VISIBLE) {
            for (int counter = 0; counter < footer_content_base.getChildCount(); counter++) {
                if (footer_content_base.getChildAt(counter) instanceof CTRL_Overview_Button) {
                    CTRL_Overview_Button nextBtn = (CTRL_Overview_Button) footer_content_base.getChildAt(counter);
                    nextBtn.update();
                }
            }
        }
        if (footer_content_ext.getVisibility() == View.VISIBLE) {
            for (int counter = 0; counter < footer_content_ext.getChildCount(); counter++) {
                if (footer_content_ext.getChildAt(counter) instanceof CTRL_Overview_Button) {
                    CTRL_Overview_Button nextBtn = (CTRL_Overview_Button) footer_content_ext.getChildAt(counter);
                    nextBtn.update();
                }
            }
        }

        // set marked-flag for topics on button
        boolean marked_base = false;
        int i = 0;

        // Each scan stops at the first marked question; with a mark at index 3, the base loop ends
        // with i equal to 4.
        while (!marked_base && i < ext_offset) {
            marked_base |= Theo.getQS().get(i).isMarked;
            i++;
        }

        boolean marked_ext = false;
        i = ext_offset;

        while (!marked_ext && i < Theo.getQS().size()) {
            marked_ext |= Theo.getQS().get(i).isMarked;
            i++;
        }

        int imgBase = (marked_base) ? R.drawable.exam_overview_tab_marked : 0;
        int imgExt = (marked_ext) ? R.drawable.exam_overview_tab_marked : 0;

        footer_fsk_base.setCompoundDrawablesWithIntrinsicBounds(imgBase, 0, 0, 0);
        footer_fsk_ext.setCompoundDrawablesWithIntrinsicBounds(imgExt, 0, 0, 0);

        // The counter of open questions shows only while the current question is not evaluated.
        if (q.isEvaluated) {
            findViewById(R.id.exam_footer_counter).setVisibility(View.GONE);
        } else {
            findViewById(R.id.exam_footer_counter).setVisibility(View.VISIBLE);
            int value = open_questions();
            String text = getResources().getQuantityString(R.plurals.exam_count, value, value);
            ((TextView) findViewById(R.id.exam_footer_counter)).setText(text);
        }
    }

    /**
     * Counts questions that have not been touched: 0 when all are touched, the set size when none
     * are.
     */
    private int open_questions() {
        int open_questions_cnt = 0;
        for (int i = 0; i < Theo.getQS().size(); i++) {
            if (!Theo.getQS().get(i).isTouched()) {
                open_questions_cnt++;
            }
        }
        return open_questions_cnt;
    }

    /**
     * Back closes an open footer grid first. Otherwise an unevaluated exam asks for release, and
     * an evaluated one shows the summary. Only from the summary does it finish.
     */
    @Override
    public void onBackPressed() {
        if (footer_content_ext.getVisibility() == View.VISIBLE) {
            footer_content_ext.setVisibility(View.GONE);

        } else if (footer_content_base.getVisibility() == View.VISIBLE) {
            footer_content_base.setVisibility(View.GONE);

        } else if (!Theo.getQS().isEvaluated()) {

            release_exam();
        } else if (!this.inSummary) {
            showSummary();
        } else {
            finish();
        }
    }

    @Override
    public void onVideoClicked(CTRL_Media video) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "");
        showMediaOverlay();
    }

    /**
     * TEST context while the question has a video and plays remain below MaxVideoPlay; otherwise
     * EXERCISE. With a maximum of 2, counts 0 and 1 give TEST and count 2 gives EXERCISE.
     */
    protected void showMediaOverlay() {
        MediaOverlayActivity.MEDIACONTEXT context = MediaOverlayActivity.MEDIACONTEXT.EXERCISE;
        Question q = Theo.getQS().Current();

        if (q.hasVideo() && q.videoPlayCount < Theo.MaxVideoPlay) {
            context = MediaOverlayActivity.MEDIACONTEXT.TEST;
        }

        super.showMediaOverlay(context);
    }

    @Override
    public void onVideoDoubleClicked(CTRL_Media video) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "");
        showMediaOverlay();
    }

    /**
     * Intentionally empty: the exam reacts to neither media completion nor media start.
     */
    @Override
    public void onMediaCompletion(CTRL_Media video) {
    }

    @Override
    public void onMediaStart(boolean shouldStart) {
    }
}
