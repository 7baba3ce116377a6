/*
 * Runs one coaching session over a question set: a QuestionPager shows one page per question, and
 * taps on the answer bar or swipes go through onClick, onPageScrolled, onPageSelected and
 * onPagerNext, which evaluate, defer or advance the current question of questionSet and then call
 * update() to redraw the header, the control bar and the overlays. Clicks and page changes share a
 * time window made of clickTimeStamp and block_click; a wrong answer widens this window.
 * pagerdirection is set while a drag is in progress, read when a page is selected, and then reset
 * to STATIC. At the end of a set, update_summary evaluates and stores the set once, then fills the
 * summary views once per summary_validated flag.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorvotro.theo2.Core.LearningUnit;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.HTTPClient.Http_Connection;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.CTRL_Media;
import com.lorvotro.theo2.presentation.CustomView.OnMediaListener;
import com.lorvotro.theo2.presentation.learning.LearningActivity;
import com.lorvotro.theo2.presentation.learning.LearningFragment;
import com.lorvotro.theo2.presentation.learning.MediaOverlayActivity;

/**
 * Registered as the click listener for every button bound in bindViews, and as the media and
 * page-change listener for the pager's question pages.
 */
public class CoachActivity extends LearningActivity implements OnMediaListener, ViewPager.OnPageChangeListener {



    public static final String WATCH_MISTAKES = "WATCH_MISTAKES";

    // UI
    protected QuestionPager pager;
    /**
     * Header fields, refreshed by update_top on each update.
     */
    private TextView top_katalognr, top_currentposition, top_licenseclass, top_errorpoints;

    /**
     * btn_ok is a TextView so that its caption can switch between OK and Next. These buttons are
     * only bound when the portrait answer bar is in the layout; otherwise they stay null, which is
     * why update() calls update_ctrlbar only in that case.
     */
    private TextView btn_ok;
    private View btn_shortlist, btn_later, btn_close;

    // Container for onClick Handling

    private static final long CLICK_BLOCK_ERROR = 1000;
    /**
     * clickTimeStamp is when the last click was accepted or the last wrong answer happened, and
     * block_click is how many milliseconds after it clicks are dropped and page changes are
     * undone. An accepted click resets the window to the default; onWrongAnswer raises it to
     * CLICK_BLOCK_ERROR, so after a wrong answer at t=0 every click before t=1000 returns early.
     */
    private long clickTimeStamp, block_click = CLICK_BLOCK_DEFAULT;

    // Pager
    protected PAGERDIRECTION pagerdirection = PAGERDIRECTION.STATIC;
    /**
     * If onPageSelected is entered again while its body is running, for example through
     * setCurrentItem, the nested call sees false and skips the body.
     */
    private boolean pager_doupdate = true;

    /***
     * Override Methods
     ****/

    @Override
    protected void bindViews() {
        // Runs before the layout and the pager are set up, because pager.init below reads
        // questionSet.
        setQS();


        setContentView(R.layout.coach_activity);

        // Top Information Header
        top_katalognr = (TextView) findViewById(R.id.coach_catalogue_nr);
        top_currentposition = (TextView) findViewById(R.id.coach_index);
        top_licenseclass = (TextView) findViewById(R.id.coach_learning_matter);
        top_errorpoints = (TextView) findViewById(R.id.coach_error_points);
        // Back in the header opens the summary instead of closing the activity.
        findViewById(R.id.coach_back).setOnClickListener(this);

        // Summary
        findViewById(R.id.summary_coach_toerrors).setOnClickListener(this);
        findViewById(R.id.summary_coach_back).setOnClickListener(this);
        findViewById(R.id.summary_coach_nextle).setOnClickListener(this);

        // CtrlBar
        if (findViewById(R.id.question_answerbar_fragment_potrait) != null) {
            btn_shortlist = findViewById(R.id.answerbar_bookmark);
            btn_shortlist.setOnClickListener(this);
            TheoLog.debug(Log_Channel.CONTROL, "declare later button");
            btn_later = findViewById(R.id.answerbar_later);
            btn_later.setOnClickListener(this);
            btn_ok = (TextView) findViewById(R.id.answerbar_ok);
            btn_ok.setOnClickListener(this);
            btn_close = findViewById(R.id.answerbar_close);
            btn_close.setOnClickListener(this);
        }

        // Pager for exercise
        pager = (QuestionPager) findViewById(R.id.pager);
        // The pager gets this activity and the current set; the page listener callbacks below rely
        // on the pager's page index following questionSet.getPosition().
        pager.init(this, questionSet);

        //  Varianten Info
        findViewById(R.id.varianinfo_close).setOnClickListener(this);


        // The first update picks the current fragment and draws the header before any toast is
        // shown.
        update();
        showLastMileToast();

        // Help
        findViewById(R.id.overlay_help_close).setOnClickListener(this);
        findViewById(R.id.coach_summary_tutorial).setOnClickListener(this);

    }

    /**
     * Shows a blocked notice when the current question is still blocked, or else a last-mile hint.
     * The hint appears only for an unevaluated question when the set's FSK is on its last mile,
     * the set has fewer than 30 questions and the position is among the first three. Any exception
     * is logged together with questionSet and Theo.GZG and then swallowed, so a missing entry
     * never stops the caller.
     */
    private void showLastMileToast() {

        int block = questionSet.Current().getBlockedSeconds();
        try {
            if (block > 0) {
                // Seconds are rounded to the nearest minute, with at least 1: 29 s gives (59)/60 =
                // 0, so 1 minute is shown; 90 s gives 120/60 = 2.
                showToast(getResources().getString(R.string.coach_blocked, "" + Math.max((block + 30) / 60, 1)), TOAST_SHOWTIME);

            } else if (!questionSet.Current().isEvaluated &&
                    Theo.GZG.get(questionSet.FSK).isLastMile() && questionSet.size() < 30 && questionSet.getPosition() < 3) {
                showToast(getResources().getString(R.string.coach_lastMile), TOAST_GZG_SHOWTIME);
            }
        }catch (Exception e){
            TheoLog.log(Log_Channel.CONTROL, "questionSet =" + questionSet);
            TheoLog.log(Log_Channel.CONTROL, "Theo.GZG =" + Theo.GZG);
            TheoLog.exception(Log_Channel.CONTROL, e);
        }
    }

    /**
     * Builds each question's page as a CoachContentFragment bound to this activity.
     */
    protected ViewGroup getQuestionFragment(Question question) {
        return new CoachContentFragment(this, question);
    }


    /**
     * Redraws everything for questionSet.Current(). content is taken from the pager first, so it
     * names the fragment of the visible page by the time super.update() and the control bar run.
     * The help overlay is applied again at the end, so it survives any redraw with the text id it
     * was opened with.
     */
    @Override
    public void update() {

        TheoLog.debug(Log_Channel.CONTROL_PAGER, "in");

        int time = questionSet.Current().getBlockedSeconds();

        if (time > 0) {
            showToast(getResources().getString(R.string.coach_blocked, "" + Math.max((time + 30) / 60, 1)), TOAST_SHOWTIME);
        }


        // ask the pager for the current Fragment
        content = pager.currentQuestionFragment();
        TheoLog.debug(Log_Channel.CONTROL_COACHCTRL, "content =" + content);
        // update common stuff like header
        super.update();

        // update specific parts of exercise
        if (findViewById(R.id.question_answerbar_fragment_potrait) != null) update_ctrlbar();


        TheoLog.debug(Log_Channel.CONTROL_PAGER, "out");

        if (inHelpOverlay) showHelpOverLay(help_text_id);
        else closeHelpOverLay();
    }

    /**
     * Has two guarded stages. Evaluation and storage run only while the set is not yet evaluated.
     * Filling the views runs only while summary_validated is false; that flag is cleared again
     * when the next learning unit starts.
     */
    @Override
    protected void update_summary() {
        // PopulateSummary

        TheoLog.log(Log_Channel.CONTROL, "Lernzeit =" + trainingTimer.get_ellapsed_seconds() + " Sekunden");

        // The elapsed training time is stored on the set before evaluate(). The set is then added
        // to the error trend and to the learning units and written to storage. A sync starts only
        // when activation is FULL and the global set has at least one touched question.
        if (!questionSet.isEvaluated()) {

            // assign studytime to questionSet
            questionSet.studyTime = trainingTimer.get_ellapsed_seconds();
            // Evaluate Set
            questionSet.evaluate();
            TheoLog.log(Log_Channel.CONTROL, "Lernzeit =" + questionSet.studyTime + " Sekunden");
            TheoLog.log(Log_Channel.CONTROL, "gesamte Lernzeit =" + Theo.cntTotalStudyTime + " Sekunden");

            // Add Set for Trend
            Theo.ErrorTrend.add(questionSet);

            // Add LearningUnit to Gesamtheit
            LearningUnit.add_LearningUnit(questionSet, Theo.UnitCount);

            // write theo
            Persistenz.write_theo();

            //synchronize
            if (Theo.Activation == TheoCore.ActivationState.FULL && Theo.getQS().getCntTouched() > 0)
                Http_Connection.synchronize(null, false);
        }

        // Builds the summary view once. The header puts "(!)" after a zero error count, and the
        // trend arrow is ↘, ↗ or → for an interpretation below, above or equal to zero.
        if (!summary_validated) {

            // Title
            TheoLog.debug(Log_Channel.ERRORTREND, questionSet.FSK.getName());

            // Infos from Task
            QuestionSet errorSet = questionSet.Filter(false, false, true);
            // statistic is indexed by [subset][state] for the selected field. Only the AllTopics
            // row is read, and its Total is the denominator for every bar.
            int[][] statistic = Theo.Index.computeStats(Theo.getFSSelected());

            // verfügbare Fragen Balken
            LinearLayout layout = (LinearLayout) findViewById(R.id.summary_coach_progressView);
            // Cleared first so that rebuilding the summary does not stack a second set of bars.
            layout.removeAllViews();

            // Example: with Total 40 and P100 = 10, the green bar below is initialised as 10 of
            // 40.
            int questionCountPerLE = statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.Total];

            // Fragen richtig beantwortet
            if (statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.P100] > 0) {
                CTRL_SummaryProgressView bar = (CTRL_SummaryProgressView) View.inflate(this, R.layout.ctrl_summaryprogress, null);
                layout.addView(bar);
                bar.init(statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.P100], questionCountPerLE, R.color.statistic_green, getResources().getString(R.string.stats_detail_ready));
            }

            // Fragen richtig 1x wiederholt

            int doubleLines = statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.P66] + statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.P50];
            // P66 and P50 are merged into one light green bar, "repeated once". Each bar, from
            // green through light green, yellow and red to white, is added only when its count is
            // above zero, so empty categories take no space.
            if (doubleLines > 0) {
                CTRL_SummaryProgressView bar = (CTRL_SummaryProgressView) View.inflate(this, R.layout.ctrl_summaryprogress, null);
                layout.addView(bar);
                bar.init(doubleLines, questionCountPerLE, R.color.statistic_lightgreen, getResources().getString(R.string.stats_detail_repeat, 1));
            }

            // Fragen richtig 2x wiederholt

            if (statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.P33] > 0) {
                CTRL_SummaryProgressView bar = (CTRL_SummaryProgressView) View.inflate(this, R.layout.ctrl_summaryprogress, null);
                layout.addView(bar);
                bar.init(statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.P33], questionCountPerLE, R.color.statistic_yellow, getResources().getString(R.string.stats_detail_repeat, 2));
            }

            // Fragen falsch beantwortet
            if (statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.F] > 0) {
                CTRL_SummaryProgressView bar = (CTRL_SummaryProgressView) View.inflate(this, R.layout.ctrl_summaryprogress, null);
                layout.addView(bar);
                bar.init(statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.F], questionCountPerLE, R.color.statistic_red, getResources().getString(R.string.stats_detail_false));
            }

            // Fragen noch nicht beantwortet
            if (statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.P0] > 0) {
                CTRL_SummaryProgressView bar = (CTRL_SummaryProgressView) View.inflate(this, R.layout.ctrl_summaryprogress, null);
                layout.addView(bar);
                bar.init(statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.P0], questionCountPerLE, R.color.white, getResources().getString(R.string.stats_detail_none));
            }

            // setFlag
            this.summary_validated = true;

            // HEADER
            String nag = (errorSet.getCntError() == 0) ? "(!)" : "";
            ((TextView) findViewById(R.id.summary_coach_head)).setText(getResources().getString(R.string.summary_coach_head,
                    errorSet.getCntError(), nag, errorSet.getCntTouched()));

            // Sub1
            String arrow = (Theo.ErrorTrend.getInterpretation() < 0) ? "↘" : (Theo.ErrorTrend.getInterpretation() > 0) ? "↗" : "→";
            ((TextView) findViewById(R.id.summary_coach_subhead)).setText(getResources().getString(R.string.summary_coach_subhead, Theo.ErrorTrend.Last(), arrow));

            // Sub2
            ((TextView) findViewById(R.id.summary_coach_subgraph)).setText((getResources().getString(R.string.summary_coach_subgraph, Theo.ErrorTrend.getQuestionCount())));


            // Lernfelddaten
            ((TextView) findViewById(R.id.summary_coach_lc))
                    .setText(getResources().getString(R.string.summary_coach_lc, Theo.getFSSelected().getCaption(), statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.Total]));

            ((TextView) findViewById(R.id.summary_coach_progress))
                    .setText(getResources().getString(R.string.summary_coach_progress, statistic[TheoCore.INSubset.AllTopics][TheoCore.INState.Completion]));

            // Total study time in seconds split into hours and remaining minutes: 5000 s gives 1 h
            // and 800/60 = 13 min. The cast binds before the division.
            int hours = (int) Theo.cntTotalStudyTime / 3600;
            int minutes = (int) (Theo.cntTotalStudyTime % 3600) / 60;
            ((TextView) findViewById(R.id.summary_coach_time))
                    .setText(getResources().getString(R.string.summary_coach_time, Theo.cntTotalQuestions, hours, minutes));

            // The button for going to the errors is shown only when the same filter that its click
            // handler uses yields at least one question.
            if (questionSet.Filter(true, true, true).size() > 0) {
                findViewById(R.id.summary_coach_toerrors).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.summary_coach_toerrors).setVisibility(View.INVISIBLE);
            }

            // type 0: regular learning unit with trend data
            if (questionSet.getType() == TheoCore.QSetType.Exercise) {
                // Exercise sets show the progress bars and the field data. The trend graph and its
                // texts appear only when ErrorTrend.Last() is not negative; a negative value shows
                // the "no trend data" text instead.
                layout.setVisibility(View.VISIBLE);
                findViewById(R.id.summary_coach_noTrend).setVisibility(View.GONE);
                if (Theo.ErrorTrend.Last() >= 0) {
                    findViewById(R.id.summary_coach_trendgraph).setVisibility(View.VISIBLE);
                    findViewById(R.id.summary_coach_subhead).setVisibility(View.VISIBLE);
                    findViewById(R.id.summary_coach_subgraph).setVisibility(View.VISIBLE);
                    findViewById(R.id.summary_coach_noTrendData).setVisibility(View.GONE);
                } else {

                    findViewById(R.id.summary_coach_trendgraph).setVisibility(View.GONE);
                    findViewById(R.id.summary_coach_subhead).setVisibility(View.GONE);
                    findViewById(R.id.summary_coach_subgraph).setVisibility(View.GONE);
                    findViewById(R.id.summary_coach_noTrendData).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.summary_coach_lc).setVisibility(View.VISIBLE);
                findViewById(R.id.summary_coach_progress).setVisibility(View.VISIBLE);
                findViewById(R.id.summary_coach_nextle).setVisibility(View.VISIBLE);

            } else {
                // Other set types hide the progress, trend, field data and next-unit views.
                // INVISIBLE keeps their space in the layout, while the trend graph is removed with
                // GONE.
                layout.setVisibility(View.INVISIBLE);
                findViewById(R.id.summary_coach_noTrendData).setVisibility(View.GONE);
                findViewById(R.id.summary_coach_noTrend).setVisibility(View.VISIBLE);
                findViewById(R.id.summary_coach_trendgraph).setVisibility(View.GONE);
                findViewById(R.id.summary_coach_subhead).setVisibility(View.INVISIBLE);
                findViewById(R.id.summary_coach_subgraph).setVisibility(View.INVISIBLE);
                findViewById(R.id.summary_coach_lc).setVisibility(View.INVISIBLE);
                findViewById(R.id.summary_coach_progress).setVisibility(View.INVISIBLE);
                findViewById(R.id.summary_coach_nextle).setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Updates the Layout for View
     **/
    @Override
    protected void update_top() {

        // Positions are 0-based but shown 1-based. The int addition runs before the string
        // concatenation, so position 2 of 10 shows "3/10".
        top_currentposition.setText(questionSet.getPosition() + 1 + "/" + questionSet.size());
        top_katalognr.setText(questionSet.Current().getKatalogNr());
        top_licenseclass.setText(questionSet.Current().getLicenseClassString());
        top_errorpoints.setText(questionSet.Current().errPoints + getResources().getString(R.string.error_abr_caption));

        // Shows the answer history of the current question next to the header.
        update_history();
    }

    /**
     * Walks the history string from its last character backwards, taking at most five. Each icon
     * is inserted at index 0, so the last character ends up rightmost: "RFRRFR" shows F R R F R
     * from left to right. 'R' gives green and any other character gives red; an empty history
     * shows nothing.
     */
    private void update_history() {

        String hstr = questionSet.Current().getHistory();
        LinearLayout layout = (LinearLayout) findViewById(R.id.coach_history);
        int pos = hstr.length() - 1;

        layout.removeAllViews();

        for (int i = 0; i < 5 && pos >= 0; i++, pos--) {

            LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout_params.gravity = Gravity.CENTER;

            ImageView ellipse = new ImageView(getApplicationContext());
            if (hstr.charAt(pos) == 'R') {
                // RELEASE_ICON_SET
                ellipse.setImageResource(R.drawable.question_indicator_green);
            } else {
                ellipse.setImageResource(R.drawable.question_indicator_red);
            }
            // Horizontal padding in pixels keeps the icons apart.
            ellipse.setPadding(5, 0, 5, 0);
            ellipse.setAdjustViewBounds(false);
            layout.addView(ellipse, 0, layout_params);
        }
    }

    /**
     * Later stays enabled only while the question is untouched, and OK only once it is touched.
     * After evaluation, OK turns into Next, and the shortlist button gets the brighter background
     * while the question is shortlisted.
     */
    @Override
    protected void update_ctrlbar() {

        Question question = questionSet.Current();

        TheoLog.debug(Log_Channel.CONTROL, "question =" + question);
        TheoLog.debug(Log_Channel.CONTROL, "question.isTouched() =" + question.isTouched());
        btn_later.setEnabled(!question.isTouched());
        btn_ok.setEnabled(question.isTouched());

        if (question.isShortlisted())
            btn_shortlist.setBackgroundResource(R.drawable.highlight_brightblue_button);
        else btn_shortlist.setBackgroundResource(R.drawable.highlight_blue_button);

        if (question.isEvaluated) btn_ok.setText(R.string.answerbar_next);
        else btn_ok.setText(R.string.answerbar_ok);
    }

    /**
     * Span BUTTONS
     **/
    @Override
    public void onClick(View view) {

        TheoLog.debug(Log_Channel.CONTROL_COACHCTRL, "view =" + view);
        TheoLog.debug(Log_Channel.CONTROL_COACHCTRL, "" + view.hashCode() + "enabled =" + view.isEnabled());
        // Clicks that arrive within block_click of the last accepted click are dropped. An
        // accepted click hides the toast, stamps the time and resets the window to the default
        // length, which also ends a longer window left by a wrong answer.
        if (System.currentTimeMillis() - clickTimeStamp < block_click) return;
        else hideToast();
        clickTimeStamp = System.currentTimeMillis();
        block_click = CLICK_BLOCK_DEFAULT;

        // Taken before the switch; branches that replace questionSet do not use it afterwards.
        Question question = questionSet.Current();

        switch (view.getId()) {

            // --- Zurück --- //
            case R.id.coach_back: {
                showSummary();
                break;
            }

            // --- Sprache ---//
            case R.id.coach_language: {
                // After switching the language, update() redraws the texts of the current
                // question.
                Theo.toggleLanguage();
                update();
                break;
            }

            case R.id.coach_tutorial: {
                showHelpOverLay(R.string.help_coach);
                break;
            }

            case R.id.question_comment_text: {
                // The explanation is HTML, so it is turned into styled text before it is spoken.
                speak(Html.fromHtml(question.getExplainText()));
                break;
            }

            case R.id.coach_summary_tutorial: {
                showHelpOverLay(R.string.help_coach_summary);
                break;
            }

            case R.id.overlay_help_close: {
                closeHelpOverLay();
                break;
            }

            //--- VARIANTEN ENTRY ---//
            case R.id.variant_show_info: {
                showVariantInfo();
                break;
            }

            case R.id.varianinfo_close: {
                closeVariantInfo();
                break;
            }

            case R.id.variant_tabbar_0:
            case R.id.variant_tabbar_1:
            case R.id.variant_tabbar_2: {

                // Each variant tab carries its variant key as its tag. After switching, the header
                // of the current page is refreshed as well, besides the general update.
                question.switchVariant(view.getTag().toString());
                update();
                pager.currentQuestionFragment().update_header();
                break;
            }

            // --- Summary --- //
            case R.id.summary_coach_back: {
                finish();
                break;
            }

            // Rebuilds the set from the global set Theo.getQS(), filtered the same way as the
            // visibility check in update_summary, and pages through it. When no question passes
            // the filter, the activity closes.
            case R.id.summary_coach_toerrors: {
                if (questionSet.Filter(true, true, true).size() > 0) {
                    questionSet = Theo.getQS();
                    questionSet = questionSet.Filter(true, true, true);
                    pager.refresh(questionSet);
                    hideSummary();
                    update();
                } else finish();
                break;
            }

            case R.id.summary_coach_nextle: {
                // Creates a new automatic exercise unit with all topics for the same FSK. If it
                // has questions, the pager switches to it, and summary_validated and the timer are
                // reset, so the next summary is evaluated and drawn fresh; otherwise the activity
                // closes.
                Theo.createExerciseUnit(TheoCore.LearnMode.Automatic, TheoCore.INSubset.AllTopics, questionSet.FSK, TheoCore.QSetType.Exercise);

                if (Theo.QS.size() > 0) {
                    checkAndShowDemoWarning();
                    questionSet = Theo.getQS();
                    showLastMileToast();
                    pager.refresh(questionSet);
                    hideSummary();
                    this.summary_validated = false;
                    trainingTimer.reset();
                    update();
                } else finish();
                break;
            }

            // ANSWER-BAR CLICKS //
            case R.id.answerbar_bookmark: {
                int msg;

                // shortlist(true) returns false when the list is full, which picks the "full"
                // message. The count in the text is read after the change, so adding a fifth
                // question reports 5.
                if (question.isShortlisted()) {
                    question.shortlist(false);
                    msg = R.string.coach_shortlist_remove;
                } else {
                    if (question.shortlist(true))
                        msg = R.string.coach_shortlist_add;
                    else msg = R.string.coach_shortlist_isfull;
                }
                String text = getResources().getString(msg,
                        getResources().getQuantityString(R.plurals.coach_shortlist_questioncount, Theo.Index.shortlist_getSize(), Theo.Index.shortlist_getSize()));

                update();
                showToast(text, TOAST_SHOWTIME);
                break;
            }

            case R.id.answerbar_close: {
                showSummary();

                break;
            }

            case R.id.answerbar_later: {

                // Defers the current question, then refreshes the pager so its pages match the new
                // order.
                questionSet.Defer();

                pager.refresh(questionSet);
                update();

                showToast(getResources().getString(R.string.coach_defer), TOAST_SHOWTIME);

                break;
            }

            case R.id.answerbar_ok: {

                // A question that is already evaluated moves on through onPagerNext. Otherwise it
                // is evaluated here: a wrong answer starts the error feedback, while a right one
                // stays on the page so the caption can change to Next.
                if (question.isEvaluated) {
                    onPagerNext();

                } else {

                    if (!question.evaluate()) onWrongAnswer();
                    update();
                }
                break;
            }
        }
    }

    /**
     * Quantity 1 and 2 give the singular and plural word for video or image, depending on the type
     * of the current question.
     */
    private void showVariantInfo() {
        inVariantInfo = true;
        this.findViewById(R.id.variantinfo_overlay).setVisibility(View.VISIBLE);
        int qtype;
        if (questionSet.Current().qType == TheoCore.QuestionType.Video) qtype = R.plurals.video;
        else qtype = R.plurals.image;
        String q = getResources().getQuantityString(qtype, 1);
        String a = getResources().getQuantityString(qtype, 2);
        String info = getResources().getString(R.string.variant_info, q, a);
        ((TextView) findViewById(R.id.variantinfo_text)).setText(info);
    }

    private void closeVariantInfo() {
        inVariantInfo = false;
        this.findViewById(R.id.variantinfo_overlay).setVisibility(View.GONE);
    }


    /**
     * Stores the text id so that update() can show the same overlay again.
     */
    private void showHelpOverLay(int id) {
        inHelpOverlay = true;
        help_text_id = id;

        // set Text
        ((TextView) findViewById(R.id.coach_help_text)).setText(help_text_id);
        findViewById(R.id.coach_help_overlay).setVisibility(View.VISIBLE);
    }

    private void closeHelpOverLay() {
        inHelpOverlay = false;
        findViewById(R.id.coach_help_overlay).setVisibility(View.GONE);

    }

    /**
     * The OK button is searched for in the current page first and then in the activity; it is
     * hidden for CLICK_BLOCK_ERROR ms. The same one-second window blocks clicks and undoes page
     * changes. The device vibrates for 500 ms and beeps when the settings allow it.
     */
    private void onWrongAnswer() {
//Animation
        View v = pager.currentQuestionFragment().findViewById(R.id.answerbar_ok);
        if (v == null) {
            v = findViewById(R.id.answerbar_ok);
        }
        if (v != null) {
            v.setVisibility(View.INVISIBLE);

            final View fv = v;
            // A new Handler posts to the looper of the calling thread, the UI thread here, so the
            // delayed visibility change runs on the main thread.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {

                public void run() {
                    fv.setVisibility(View.VISIBLE);
                }
            }, CLICK_BLOCK_ERROR);
        }

        clickTimeStamp = System.currentTimeMillis();
        block_click = CLICK_BLOCK_ERROR;

        if (SYSTEM.isVibrationAllowed()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }

        if (SYSTEM.beep()) {

            MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.beep);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Each beep creates its own player, which releases itself once playback ends.
                    mp.release();
                }
            });
            player.start();
        }
    }

    /**
     * Shows the "correct" indicator and removes it again after CLICK_BLOCK_ERROR ms.
     */
    private void onCorrectAnswered() {
        View v = findViewById(R.id.correct_answered);
        v.setVisibility(View.VISIBLE);
        final View fv = v;
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                fv.setVisibility(View.GONE);
            }
        }, CLICK_BLOCK_ERROR);
    }

    /**
     * Back opens the summary instead of leaving the screen right away.
     */
    @Override
    public void onBackPressed() {
        showSummary();
    }

    /**
     * ViewPager reports the page on the left of the drag, so a position equal to the current item
     * means a drag toward the next page (FORWARD), and anything else means BACKWARD. On an
     * untouched question, a forward drag is allowed only up to PAGERBLOCKOFFSET.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        TheoLog.debug(Log_Channel.CONTROL_PAGER, "position : " + position + "  ;  pager.getCurrentItem() = " + pager.getCurrentItem());
        pagerdirection = (position == pager.getCurrentItem()) ? PAGERDIRECTION.FORWARD : PAGERDIRECTION.BACKWARD;
        TheoLog.debug(Log_Channel.CONTROL_PAGER, "pagerdirection = " + pagerdirection);

        // forward swipes are blocked while the current question is untouched,
        // and swiping is blocked for a short time after a click (allowSwipe(false) blocks)
        if (PAGERDIRECTION.FORWARD == pagerdirection && !questionSet.Current().isTouched())
            pager.allowSwipe(positionOffset < PAGERBLOCKOFFSET);
        else
            pager.allowSwipe(true);
        // Runs after the direction check and overrides it; ViewPager offsets are never negative,
        // so swiping stays off for the whole window.
        if (System.currentTimeMillis() - clickTimeStamp < block_click)
            pager.allowSwipe(positionOffset < 0.0f);


    }


    @Override
    public void onPageSelected(int position) {
        TheoLog.debug(Log_Channel.CONTROL_PAGER, "in");
        TheoLog.debug(Log_Channel.CONTROL_PAGER, "page : " + questionSet.getPosition());
        TheoLog.debug(Log_Channel.CONTROL_PAGER, "pager_doupdate : " + pager_doupdate);
        TheoLog.debug(Log_Channel.CONTROL_PAGER, "pagerdirection : " + pagerdirection);

        // A FORWARD selection goes through onPagerNext, which may evaluate the question and snaps
        // the pager back to the set's position. A BACKWARD selection steps the set back to match
        // the page, and STATIC changes nothing.
        if (pager_doupdate) {
            pager_doupdate = false;

            // page changes only move the question set once the click block has expired; within it
            // the pager goes back to the set's question (a fling still turns the page while swiping
            // is blocked)
            if (System.currentTimeMillis() - clickTimeStamp > block_click) {
                switch (pagerdirection) {
                    case FORWARD: {
                        TheoLog.debug(Log_Channel.CONTROL_PAGER, "next page  ");
                        onPagerNext();
                        break;
                    }

                    case BACKWARD: {
                        questionSet.Previous();
                        break;
                    }
                    default:
                }
            } else pager.setCurrentItem(questionSet.getPosition());
            update();
            showLastMileToast();

        }

        // Re-armed and reset on every call, so the next drag starts with no direction.
        pager_doupdate = true;
        pagerdirection = PAGERDIRECTION.STATIC;
        TheoLog.debug(Log_Channel.CONTROL_PAGER, "out");
    }


    /**
     * A forward drag on the last page selects no new page, so onPageSelected never runs; here the
     * settled drag advances the set instead, unless the set is already evaluated.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE
                && pager.onLastPage()
                && pagerdirection == PAGERDIRECTION.FORWARD
                && !questionSet.isEvaluated()
                )
            onPagerNext();
    }


    /**
     * updates questionset and pager if viewpager is clicked or swayed
     **/
    private void onPagerNext() {

        TheoLog.debug(Log_Channel.CONTROL_PAGER, "in");
        TheoLog.debug(Log_Channel.CONTROL_PAGER, "pagerdirection : " + pagerdirection);
        // Untouched questions do not move. A touched question that is evaluated or blocked
        // advances, or sets inSummary at the end of the set. A touched, unevaluated question is
        // evaluated: if right, it advances with the "correct" animation or sets inSummary at the
        // end; if wrong, it stays with the error feedback.
        Question question = questionSet.Current();

        // only if question is touched
        if (question.isTouched()) {

            // if question is already evaluated or blocked, go to next one
            if (question.isEvaluated || question.getBlockedSeconds() > 0) {

                // if not at the end
                if (questionSet.hasNext()) {
                    questionSet.Next();
                }


                // at the end, show summary and scroll not
                else {

                    // inSummary is set here and update() below then runs.
                    inSummary = true;

                }
            }

            // otherwise evaluate it
            else {

                if (question.evaluate()) {

                    if (questionSet.hasNext()) {
                        questionSet.Next();
                        // positiv animation
                        onCorrectAnswered();

                    }
                    // end of set
                    else {
                        inSummary = true;
                    }
                }

                // when false
                else {
                    TheoLog.debug(Log_Channel.CONTROL_PAGER, "evaluate false ");
                    onWrongAnswer();
                }
            }
        }

        // The direction is reset before setCurrentItem, so a page selection this call triggers is
        // handled as STATIC. The pager is always moved to the set's position, which undoes a swipe
        // that did not advance.
        pagerdirection = PAGERDIRECTION.STATIC;
        pager.setCurrentItem(questionSet.getPosition());

        if (inSummary) update();
        TheoLog.debug(Log_Channel.CONTROL_PAGER, "pagerdirection : " + pagerdirection);
        TheoLog.debug(Log_Channel.CONTROL_PAGER, "out");
    }

    /**
     * FORWARD and BACKWARD are only set during a drag; STATIC otherwise.
     */
    protected enum PAGERDIRECTION {
        FORWARD, BACKWARD, STATIC
    }

    private void hideToast() {
        findViewById(R.id.coach_toast).setVisibility(View.GONE);
    }

    /***
     * Fullscreen VideoPlayer Overlay
     **/

    @Override
    public void onVideoClicked(CTRL_Media video) {
        // A single tap plays the video in place.
        video.startVideo();
    }

    @Override
    public void onVideoDoubleClicked(CTRL_Media video) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "inMediaOverlay = " + inMediaOverlay);
        // The overlay shows Theo.QS's current question, and questionSet may be a filtered copy of it.
        for (int i = 0; i < Theo.getQS().size(); i++)
            if (Theo.getQS().get(i) == questionSet.Current()) Theo.getQS().setPosition(i);
        // The position in Theo.QS is matched by reference to the same question object; if no match
        // is found, its position stays unchanged.
        showMediaOverlay(MediaOverlayActivity.MEDIACONTEXT.EXERCISE);
    }

    /**
     * When playback ends, the variant overlay of the current page appears again; it is hidden
     * while the video plays.
     */
    @Override
    public void onMediaCompletion(CTRL_Media media) {
        // finished playing video
        pager.currentQuestionFragment().show_variant_overlay(true);

    }

    /*****
     * some Overrides
     */

    @Override
    public void onMediaStart(boolean complete_play) {
        pager.currentQuestionFragment().show_variant_overlay(false);
    }

    @Override
    public void finish() {
        Theo.getQS();
        super.finish();
    }

    /**
     * Returns the same fragment that update() stores in content.
     */
    @Override
    protected LearningFragment getContent() {
        return pager.currentQuestionFragment();
    }
}
