/*
 * Runs the main start screen. on_create binds the buttons and builds the GZG info overlay once.
 * onUpdate rebuilds the button texts, the GZG feedback web view, the status banner and the
 * download banner from the static state in Theo, SYSTEM and ContentManager. onClick sends taps to
 * other fragments, overlays, dialogs or the learning activities. Download progress reaches the
 * screen through a Downloadhandler that is registered with ContentManager only while the view is
 * attached. A tap on the banner acts on the disturbStatus set by the most recent onUpdate, so
 * onUpdate must run before that tap means anything.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.ContentManager.Media;
import com.lorvotro.theo2.Core.GZG;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Reminder.Remind;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.Dialogs.Connection_Selektor;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Dialog;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Listener;
import com.lorvotro.theo2.presentation.learning.coach.CoachActivity;
import com.lorvotro.theo2.presentation.learning.examination.ExamActivity;

import java.util.ArrayList;
import java.util.Date;

public class StartFragment extends MainFragment
{
    /**
     * Integer codes for the inherited currentOverlay field. showOverlay matches only GZG and the
     * value -1, which shows the tutorial, so NONE, INFO and TEST currently do nothing there.
     */
    class CurrentOverlay
    {
        static final int NONE = 0;
        static final int GZG = 1;
        static final int INFO = 2;
        static final int TEST = 3;
    }

    /**
     * Static nested Handler that holds an explicit reference to the fragment and passes every
     * message it receives to handleDownloadMessage.
     */
    static class Downloadhandler extends Handler
    {
        StartFragment context;

        Downloadhandler(StartFragment context) { this.context = context; }

        @Override
        public void handleMessage(Message msg)
        {
            if (context != null)
            {
                context.handleDownloadMessage(msg);
            }
        }
        }

    /**
     * Banner for demo, offline, expiry, version or server messages. What a tap on it does depends
     * on disturbStatus.
     */
    private View demo_disturb;
    /**
     * Shows the media download percentage and, on a problem, an error suffix on a red background.
     */
    private TextView download_disturb;
    private WebView next_steps;
    /**
     * Overlay view inflated once in on_create and reused by showOverlay and by every onUpdate,
     * which refreshes its accept button.
     */
    private View gzg_info;

    /**
     * Action for a tap on demo_disturb: SETTINGS opens the settings fragment, OFFLINE shows the
     * offline-limit alert, DEPRECATED opens the store page and NONE does nothing.
     */
    private enum DISTURB_STATUS
    {
        NONE, SETTINGS, OFFLINE, DEPRECATED;
    }

    /**
     * Reset to NONE at the start of each onUpdate and then set again, so a status from an earlier
     * call never lingers.
     */
    private DISTURB_STATUS disturbStatus = DISTURB_STATUS.NONE;

    /**
     * Initial instance. onAttachedToWindow replaces it with a new registered handler, and
     * onDetachedFromWindow unregisters it and sets the field to null.
     */
    private Handler handler = new Downloadhandler(this);


    private ArrayList<String> create_testlist()
    {
        ArrayList<String> testlist = new ArrayList<>();
        testlist.add("2.1.01-002");
        testlist.add("2.2.17-107");
        testlist.add("2.2.30-101");
        testlist.add("2.2.12-102");
        testlist.add("1.2.03-104");
        testlist.add("1.2.03-105");
        testlist.add("2.2.03-015");
        testlist.add("1.1.02-003");
        return testlist;
    }

    /**
     * Passes the fragment_main layout to MainFragment, which inflates it and calls on_create.
     */
    public StartFragment(MainActivity _root)
    {
        super(_root, R.layout.fragment_main);
    }

    /**
     * Binds views and listeners once. The fragment is its own click listener for every button
     * here, including the two buttons inside the GZG overlay, so all of them are handled in
     * onClick.
     */
    @Override
    protected void on_create()
    {
        TheoLog.debug(Log_Channel.CONTROL, "");
        TheoLog.debug(Log_Channel.CONTROL, "Theo.getFSK().size() =" + Theo.getFSK().size());

        findViewById(R.id.start_coach).setOnClickListener(this);
        findViewById(R.id.start_topics).setOnClickListener(this);
        findViewById(R.id.start_exam).setOnClickListener(this);
        findViewById(R.id.start_stats).setOnClickListener(this);
        findViewById(R.id.start_gzgclock).setOnClickListener(this);
        demo_disturb = findViewById(R.id.start_demo_disturb);
        demo_disturb.setOnClickListener(this);
        download_disturb = (TextView) findViewById(R.id.main_download_disturb);
        next_steps = (WebView) findViewById(R.id.start_nextsteps);
        // gzg
        gzg_info = inflate(R.layout.gzg_info, null, -1);
        Spanned text = null;
        String htmlmessage = getResources().getString(R.string.gzg_info);
        // The two-argument Html.fromHtml with flags exists only from API 24 (N). Older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(htmlmessage, Html.FROM_HTML_OPTION_USE_CSS_COLORS);
        } else {
            text = Html.fromHtml(htmlmessage);
        }
        TextView txt = (TextView) gzg_info.findViewById(R.id.gzg_info);
        txt.setText(text);
        // LinkMovementMethod makes the links in the HTML respond to taps. Without it they would
        // render but do nothing.
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        txt.setLinkTextColor(getResources().getColor(R.color.theo_txt_links));
        gzg_info.findViewById(R.id.gzg_back).setOnClickListener(this);
        gzg_info.findViewById(R.id.gzg_accept).setOnClickListener(this);

        // The info icon shares an onClick branch with start_gzgclock, so both open the GZG
        // overlay.
        findViewById(R.id.gzg_icon_info).setOnClickListener(this);

    }

    private static final String HTMLSTYLE = "<meta charset='utf-8'/><style type=\"text/css\">\n"
            + "@font-face {\nfont-family: 'IcoMoon';\nsrc: url(\"fonts/IcoMoon-Free.ttf\")\n}\n"
            + ".IcoMoonSymbol{\nfont-size:14pt; \ncolor:#FF6F31;\nfont-family:IcoMoon\n}\n"
            + ".GZG_Confirmation, .GZG_Suggestion {\nfont-size:12pt; \ntext-align:center; \ncolor: #black\n}\n"
            + "table {\nmargin: auto;\npadding: 0px 0px 0px 0px\n}\n"
            + "body {\nmargin: 0px 0px 0px 0px;\npadding: 0px 0px 0px 0px\n}\n"
            + "</style>\n";

    /**
     * Removes the download handler from ContentManager and clears the field, so no more progress
     * messages reach this fragment once it leaves the window. The null check prevents a second
     * removal on repeated detaches.
     */
    @Override
    public void onDetachedFromWindow()
    {
        if (handler != null)
        {
            ContentManager.removeHandler(handler);
            handler = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Passes the EVALUATION reminder to Remind on every resume.
        Remind.remind(getContext(), Remind.Reminder.EVALUATION);
    }

    /**
     * Creates a new handler on each attach, because detach cleared the previous one. While the
     * mobile-data choice is still UNKNOWN, the connection selector dialog opens on every attach.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        handler = new Downloadhandler(this);
        ContentManager.addHandler(handler);
        if (ContentManager.allowMobileData() == ContentManager.DOWNLOADCONECCTIONTYPE.UNKNOWN)
            new Connection_Selektor(getContext()).show();
        TheoLog.debug(Log_Channel.SERVER_UNIT, "ServerUnit=" + Theo.ServerUnit);
    }

    private void handleVerifyMessage(final Message message)
    {
        root.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (message.obj != null)
                {
                    new Custom_Alert(getContext()).set_Message(message.obj.toString()).show();
                }
                update();
            }
        });
    }

    /**
     * Posts every view change through root.runOnUiThread before touching download_disturb.
     * Progress messages restyle the banner, the finished message hides it, and any other message
     * code is ignored.
     */
    private void handleDownloadMessage(final Message message)
    {
        TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "message = " + message);
        root.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (message.what)
                {
                    // media download progress
                    case ContentManager.MESSAGES.ON_DOWNLOAD_PROGRESS:
                        // A progress message whose obj is not a Media leaves the banner as it was.
                        if (message.obj instanceof Media)
                        {
                            Media m = (Media) message.obj;
                            // The percentage is ContentManager's overall ratio, not the ratio of
                            // this single Media. For example, a ratio of 42 is formatted as "42%"
                            // into the resource string.
                            String text = getResources().getString(R.string.main_download_disturb, ContentManager.getDownLoadRatio() + "%");
                            // Dark blue stays the background for any download state not listed
                            // below. The three error groups switch it to red and append their
                            // message.
                            int bgColor = R.color.darkBlue;
                            switch (m.getDownloadState())
                            {
                                case NONETWORK:
                                case FAILED:
                                    text += getResources().getString(R.string.download_nonetwork);
                                    bgColor = R.color.theo_red;
                                    break;
                                case MOBILEDATA:
                                    text += getResources().getString(R.string.download_nowlan);
                                    bgColor = R.color.theo_red;
                                    break;
                                case NOSTORAGE:
                                    text += getResources().getString(R.string.download_nostorage);
                                    bgColor = R.color.theo_red;
                                    break;
                            }
                            download_disturb.setBackgroundResource(bgColor);
                            download_disturb.setVisibility(View.VISIBLE);
                            download_disturb.setText(text);
                        }
                        break;
                    // media download finished
                    case ContentManager.MESSAGES.ON_DOWNLOAD_FINISHED:
                        // Last case, so the missing break has no effect.
                        download_disturb.setVisibility(View.GONE);
                }
            }
        });
    }



    /**
     * Recomputes the whole screen from the current static state. Call it after any change to
     * activation, the selected class, GZG acceptance or the download state. The banner text is
     * built in a fixed order: version hint first, then the activation state replaces or appends to
     * it, then a server message replaces it, and finally a required update replaces everything and
     * blocks learning.
     */
    @Override
    protected void onUpdate()
    {
        super.onUpdate();
        TheoLog.debug(Log_Channel.CONTROL, "ActivationState =" + Theo.Activation);
        // Called before Theo.Activation is read by the switch below. The debug lines log the value
        // before and after the call.
        Theo.updateActivationState(null);
        TheoLog.debug(Log_Channel.CONTROL, "ActivationState =" + Theo.Activation);
        // gzg Briefmarke aktualisieren
        String base = new GZG(Theo.getFSSelected()).getUser_Feedback_HTML();
        // Styles apply only if base contains exactly this meta tag. Otherwise the HTML loads
        // unstyled.
        String next_steps_html = base.replace("<meta charset='utf-8'/>", HTMLSTYLE);
        // The asset base URL lets the relative fonts/IcoMoon-Free.ttf path in HTMLSTYLE load from
        // the app's assets.
        next_steps.loadDataWithBaseURL("file:///android_asset/", next_steps_html,
                "text/html", "UTF-8", null);
        // Forces the GZG clock view to redraw after the state change.
        findViewById(R.id.start_gzgclock).invalidate();

        // Set text
        String mock_exam = getResources().getString(R.string.start_mock_exam, Theo.getFSSelected().getNameWithClass());
        // A negative TrialTestLimit means unlimited, and nothing is appended. Otherwise the count
        // is shown, so a limit of 3 appends " (3)".
        int questions_left = Theo.TrialTestLimit;
        mock_exam += questions_left < 0 ? "" : (" (" + Theo.TrialTestLimit + ")");
        ((MainFragment_IconButton) findViewById(R.id.start_coach)).setText(getResources().getString(R.string.start_coach, Theo.getFSSelected().getNameWithClass()));
        ((MainFragment_IconButton) findViewById(R.id.start_topics)).setText(getResources().getString(R.string.start_topics, Theo.getFSSelected().getNameWithClass()));
        ((MainFragment_IconButton) findViewById(R.id.start_exam)).setText(mock_exam);
        ((MainFragment_IconButton) findViewById(R.id.start_coach)).setInfoListener(this);
        ((MainFragment_IconButton) findViewById(R.id.start_exam)).setInfoListener(this);
        updateLCSelector();

        long preExpire = Theo.getExpiryWarningTime();
        TheoLog.debug(Log_Channel.CONTROL, "preExpire =" + preExpire);

        // Start from no banner action and an empty text. Later steps only overwrite these values.
        disturbStatus = DISTURB_STATUS.NONE;
        String demoDisturb = "";
        // This version hint is replaced by DEMO, PROVISIONAL and EXPIRED, which assign
        // demoDisturb. The FULL branches append to it.
        if (SYSTEM.newVersionAvailable())
        {
            demoDisturb += getResources().getString(R.string.start_version_available);
            disturbStatus = DISTURB_STATUS.DEPRECATED;
        }

        boolean blocked = false;
        // INVALIDATED blocks learning and points the banner at settings but sets no text, so the
        // banner shows only if a version hint or server message fills it.
        switch (Theo.Activation)
        {
            case DEMO:
                demoDisturb = getResources().getString(R.string.start_just_demo);
                disturbStatus = DISTURB_STATUS.SETTINGS;
                break;
            case PROVISIONAL:
                blocked = true;
                demoDisturb = getResources().getString(R.string.start_Provisuional);
                disturbStatus = DISTURB_STATUS.OFFLINE;
                break;
            case INVALIDATED:
                blocked = true;
                disturbStatus = DISTURB_STATUS.SETTINGS;
                break;
            case EXPIRED:
                blocked = true;
                demoDisturb = getResources().getString(R.string.start_just_expired, SYSTEM.formatDatetoShortReadable(Theo.ExpiryDate));
                disturbStatus = DISTURB_STATUS.SETTINGS;
                break;
            case FULL:
                // Remaining offline allowance, clamped at 0. The time difference comes from
                // Date.getTime in milliseconds, and the unit thresholds below are in milliseconds
                // too. Questions left is the limit minus the questions answered since the last
                // sync.
                long maxTimeDiff = Math.max(0, Theo.Max_Offline_Secs - ((new Date()).getTime() - Theo.LastSynchronisationDate.getTime()));
                int maxDifQuestions = Math.max(0, Theo.Max_Offline_Questions - (Theo.cntTotalQuestions - Theo.LastSynchronisationQuestionCount));
                // Warns once either allowance drops below half. For example, with
                // Max_Offline_Questions of 100 and 60 answered since the sync, 40 is below 50, so
                // the prompt shows.
                if (maxTimeDiff < Theo.Max_Offline_Secs / 2 || maxDifQuestions < Theo.Max_Offline_Questions / 2)
                {
                    String str = "";
                    // Rounds to the nearest unit: days above two days, hours above two hours,
                    // otherwise minutes. For example, 311_040_000 ms (3.6 days) gives (311_040_000
                    // + 43_200_000) / 86_400_000 = 4 Tage.
                    if (maxTimeDiff > 172_800_000)
                        str = ((maxTimeDiff + 43_200_000) / 86_400_000) + " Tage";
                    else if (maxTimeDiff > 7_200_000)
                        str = ((maxTimeDiff + 1_800_000) / 3_600_000) + " Std.";
                    else
                        str = ((maxTimeDiff + 30_000) / 60_000) + " Min.";

                    // The plural "n" is added only for counts above 1, so both 0 and 1 print
                    // "Frage".
                    demoDisturb += getResources().getString(R.string.start_OfflinePrompt, str, (maxDifQuestions + " Frage" + (maxDifQuestions > 1 ? "n" : "")));
                    disturbStatus = DISTURB_STATUS.OFFLINE;
                }
                else if (preExpire > 0)
                {
                    // Reached only when both offline allowances are above half. A pending expiry
                    // warning is then rounded the same way as above, but uses the dative "Tagen".
                    String str = "";
                    if (preExpire > 172_800_000)
                        str = ((preExpire + 43_200_000) / 86_400_000) + " Tagen";
                    else if (preExpire > 7_200_000)
                        str = ((preExpire + 1_800_000) / 3_600_000) + " Std.";
                    else
                        str = ((preExpire + 30_000) / 60_000) + " Min.";

                    demoDisturb += getResources().getString(R.string.start_PreExpiryPrompt, str);
                    disturbStatus = DISTURB_STATUS.SETTINGS;
                }
                break;
        }

        //Servermessage einschneiden?
        if (SYSTEM.getServerMessage().length() > 0)
        {
            // A non-empty server message replaces all earlier banner text and clears the tap
            // action, so a tap on the banner does nothing.
            demoDisturb = SYSTEM.getServerMessage();
            disturbStatus = DISTURB_STATUS.NONE;
        }
        // Checked last, so a required update overrides even a server message. It blocks learning
        // and makes the banner tap open the store.
        if (SYSTEM.newVersionRequired())
        {
            blocked = true;
            demoDisturb = getResources().getString(R.string.start_version_required);
            disturbStatus = DISTURB_STATUS.DEPRECATED;
        }
        // Blocking disables coach, topics and exam. Stats and the GZG clock stay usable.
        findViewById(R.id.start_coach).setEnabled(!blocked);
        findViewById(R.id.start_topics).setEnabled(!blocked);
        findViewById(R.id.start_exam).setEnabled(!blocked);
        // An empty text hides the banner, for example FULL with no warnings and no version or
        // server message. The text is parsed as HTML.
        demo_disturb.setVisibility(demoDisturb.length() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.start_modus_info)).setText(Html.fromHtml(demoDisturb));

        TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "isMediaDownloadRunning = " + ContentManager.isMediaDownloadRunning());
        TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "isMediaChecked = " + ContentManager.isMediaChecked());

        // Shows the banner in its current style only when a download is running and media has been
        // checked. Later progress messages restyle it through handleDownloadMessage.
        if (ContentManager.isMediaDownloadRunning() && ContentManager.isMediaChecked())
        {
            download_disturb.setVisibility(View.VISIBLE);
            String text = getResources().getString(R.string.main_download_disturb, ContentManager.getDownLoadRatio() + "%");
            download_disturb.setText(text);
        }
        else
        {
            download_disturb.setVisibility(View.GONE);
        }
        // gzg
        TextView accept = (TextView) gzg_info.findViewById(R.id.gzg_accept);
        // GZG counts as not accepted when the date is null or not after the epoch. In that case
        // the accept button is highlighted and clickable. Otherwise it shows the accepted date and
        // ignores taps.
        if (Theo.GZGAcceptDate == null || !Theo.GZGAcceptDate.after(new Date(0)))
        {
            accept.setTextColor(getResources().getColor(R.color.darkBlue));
            accept.setBackground(getResources().getDrawable(R.drawable.highlight_overlay_button));
            accept.setClickable(true);
            accept.setText(R.string.gzg_accept);
        }
        else
        {
            accept.setTextColor(getResources().getColor(R.color.white));
            accept.setBackground(null);
            accept.setClickable(false);
            accept.setText(getResources().getString(R.string.gzg_accepted, SYSTEM.formatDatetoGZGDate(Theo.GZGAcceptDate)));
        }
        // gzg end
    }

    /**
     * Shows the tutorial for currentOverlay -1 or the GZG overlay through root. Other values do
     * nothing.
     */
    @Override
    protected void showOverlay()
    {
        TheoLog.debug(Log_Channel.CONTROL, "currentOverlay =" + currentOverlay);
        switch (currentOverlay)
        {
            case -1:
                showTutorial();
                break;
            case CurrentOverlay.GZG:
                root.showOverlay(gzg_info);
                break;
        }
    }


    @Override
    public void onClick(View view)
    {
        TheoLog.debug(Log_Channel.CONTROL, " view =" + view);
        switch (view.getId())
        {
            // Toggles the selected class, then runs a full update so the button labels and GZG
            // view show the new class.
            case R.id.lc_button:
                Theo.toggleFSK();
                update();
                break;
            case R.id.gzg_icon_info:
            case R.id.start_gzgclock:
                currentOverlay = CurrentOverlay.GZG;
                showOverlay();
                break;
            case R.id.gzg_back:
                root.closeOverlay();
                break;
            case R.id.gzg_accept:
                TheoLog.debug(Log_Channel.GZG, "click on accept GZG");
                // Stores the acceptance time, persists it, and updates the screen so the accept
                // button becomes the non-clickable accepted label.
                Theo.GZGAcceptDate = new Date();
                Persistenz.write_theo();
                update();
                break;
            case R.id.start_topics:
                root.switchFragment(MainActivity.FRAGMENT.TOPIC);
                break;
            case R.id.start_stats:
                root.switchFragment(MainActivity.FRAGMENT.LEARNING_PROGRESS);
                break;
            case R.id.start_coach:
                // Creates an automatic exercise unit over all topics of the selected class before
                // the coach activity starts, which means the activity finds the unit ready.
                Theo.createExerciseUnit(TheoCore.LearnMode.Automatic, TheoCore.INSubset.AllTopics, Theo.getFSSelected(), TheoCore.QSetType.Exercise);
                startLearningActivity(CoachActivity.class);
                break;

            case R.id.start_demo_disturb:
                // Uses the disturbStatus from the last onUpdate, so the action matches the banner
                // text currently shown.
                switch (disturbStatus)
                {
                    case SETTINGS:
                        root.switchFragment(MainActivity.FRAGMENT.SETTINGS);
                        break;
                    case OFFLINE:
                        // Converts the millisecond limit to whole days, so 604_800_000 gives 7.
                        // Days and questions are each passed twice to the format string.
                        long days = Theo.Max_Offline_Secs / (86400 * 1000);
                        int questions = Theo.Max_Offline_Questions;
                        TheoLog.debug(Log_Channel.VERIFICATION, "offlineinfo=" + getResources().getString(R.string.start_OfflineInfo, days, questions, days, questions));
                        new Custom_Alert(getContext())
                                .set_Title(R.string.start_provisional_alert_title)
                                .set_Message(getResources().getString(R.string.start_OfflineInfo, days, questions, days, questions)).show();
                        break;
                    case DEPRECATED:
                        try {
                            // The market URI asks the store to show this app's own package. If no
                            // app can handle it, the exception is logged and nothing else happens.
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            TheoLog.exception(Log_Channel.CONTROL, e);
                        }
                        break;
                    case NONE:
                        return;
                }
                // Returns instead of breaking. Nothing follows the outer switch, so the effect is
                // the same.
                return;
            case R.id.start_exam:
                TheoLog.debug(Log_Channel.PPDISTURB, "TrialTestLimit =" + Theo.TrialTestLimit);
                TheoLog.debug(Log_Channel.CONTROL, "show_referenceNote =" + ExamActivity.show_referenceNote);
                // The static flag is set before any of the three exam paths below is chosen.
                ExamActivity.show_referenceNote = true;
                TheoLog.debug(Log_Channel.CONTROL, "show_referenceNote =" + ExamActivity.show_referenceNote);
                // Probeprüfungen gesperrt?
                if (Theo.TrialTestLimit > 0)
                {
                    // With a positive limit, a warning dialog shows first. Only the confirm button
                    // (dlg_alert_btn3) creates the test unit and starts the exam, and every button
                    // dismisses the dialog.
                    String alarm = "Probepr\u00fcfungen machen erst Sinn, wenn du ALLE Pr\u00fcfungsfragen schon einmal gesehen und durch Wiederholung vertieft hast.<br/><br/>"
                            + "Die Theo-Statistik von \u00fcber 1 Mio. Usern zeigt klar: wer \u00fcber Probepr\u00fcfungen zu lernen versucht, braucht 2-3x so viel Lernzeit und f\u00e4llt am Ende mit h\u00f6herer Wahrscheinlichkeit durch.<br/><br/>"
                            + "Die Funktion wird deswegen erst ab 80% GZG ganz freigegeben, bis dahin kannst du noch " + Theo.TrialTestLimit + " Probepr\u00fcfungen machen.";
                    new Custom_Alert(new DLG_Listener()
                    {
                        @Override
                        public void on_Click(Custom_Dialog dlg, View view)
                        {
                            if (view.getId() == R.id.dlg_alert_btn3)
                            {
                                Theo.createTestUnit();
                                startLearningActivity(ExamActivity.class);
                            }
                            dlg.dismiss();
                        }
                    }, getContext()).set_Title(R.string.DEFAULT_ATTENTION)
                            .set_Button(R.id.dlg_alert_btn3, R.string.DEFAULT_CONFRM)
                            .set_Button(R.id.dlg_alert_btn1, R.string.DEFAULT_CANCEL)
                            .set_Message(alarm)
                            .show();
                }
                else if (Theo.TrialTestLimit == 0)
                    new Custom_Alert(getContext())
                            .set_Message("Du kannst keine weiteren Probepr\u00fcfungen mehr machen.<br/><br/>Ab 80% GZG werden die Probepr\u00fcfungen freigegeben.")
                            .set_Title(R.string.pp_disturb_title).show();
                else
                {
                    // A negative limit means unrestricted, so the exam starts directly without a
                    // dialog. A limit of 0 only shows an alert and starts nothing.
                    Theo.createTestUnit();
                    startLearningActivity(ExamActivity.class);
                }
                break;
        }
    }
}
