/*
 * Main-screen fragment with three tabs: per-topic learning statistics, a history of past tests and
 * the GZG "fit for test" status. on_create builds the topic buttons and the reusable GZG info
 * view, hides all three tab containers and picks the visible one from the static activeTab.
 * onUpdate shows that container and fills only its content. onClick switches tabs or handles
 * overlay buttons, then calls onUpdate, and topic buttons open a detail overlay through
 * showOverlay. Non-negative overlay codes are topic numbers, while the negative CurrentOverlay
 * codes select the tutorial or the GZG info view.
 */
package com.lorvotro.theo2.presentation.main;

import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.GZG;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Listener;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class LearningProgressFragment extends MainFragment implements DLG_Listener {
    /**
     * Static, so the chosen tab survives a new instance of this fragment; on_create maps it to
     * active_tab.
     */
    private static ACTIVE_TAB activeTab = ACTIVE_TAB.STAT;
    private View stat_tab;
    private TextView stat_btn;
    private TextView testhistory_btn;
    private TextView fitfortest_btn;
    private View testhistory_tab;
    private View fitfortest_tab;
    /**
     * Container that onUpdate makes visible. It must be set before onUpdate runs, which on_create
     * and onClick ensure.
     */
    private View active_tab;
    /**
     * Inflated once with no parent and shown as an overlay on demand; onUpdate restyles its accept
     * button.
     */
    private View gzg_info;
    /**
     * Keyed by topic number starting at 1, matching getTopic() and the rows of computeStats.
     */
    private SparseArray<String> topic_names;

    private CTRL_StatisticButton[] buttons;

    public LearningProgressFragment(MainActivity root) {
		super(root, R.layout.fragment_statistic);
	}

	@Override
	protected void on_create() {

        long lngTime = System.currentTimeMillis();

        String[] topicNames = getResources().getStringArray(R.array.topic_names);
        String[] topicIcons = getResources().getStringArray(R.array.topic_icons);

        // The array is sized by the names, but the loop below stops at whichever of the names or
        // icons arrays is shorter.
        buttons = new CTRL_StatisticButton[topicNames.length];
        topic_names = new SparseArray<>(9);



        // AddButtons
        LinearLayout topcontainer = (LinearLayout) findViewById( R.id.statistic_topcontainer);
        LinearLayout bottomcontainer = (LinearLayout) findViewById( R.id.statistic_bottomcontainer);

        for (int i=0; i < topicNames.length && i < topicIcons.length ; i++) {

            // The first half goes on top: with 9 topics, 9/2 = 4, so indices 0 to 3 are on top and
            // 4 to 8 below.
            LinearLayout container = i < topicNames.length / 2 ? topcontainer : bottomcontainer;

            buttons[i]= (CTRL_StatisticButton) inflate(R.layout.ctrl_statisticbutton, container,1);

            // Topic numbers start at 1, matching the stats row index used by update() and
            // showOverlay.
            buttons[i].init(topicNames[i], topicIcons[i], i + 1);

            topic_names.append(i+1, topicNames[i] );

            buttons[i].setOnClickListener(this);





        }


        stat_btn = (TextView) findViewById(R.id.progress_stat_tab);
        testhistory_btn = (TextView) findViewById(R.id.progress_testhistory_tab);
        fitfortest_btn = (TextView) findViewById(R.id.progress_fitfortest_tab);
        stat_btn.setOnClickListener(this);
        testhistory_btn.setOnClickListener(this);
        fitfortest_btn.setOnClickListener(this);

        stat_tab = findViewById(R.id.progress_stat_container);
        testhistory_tab = findViewById(R.id.progress_testhistory);
        fitfortest_tab = findViewById(R.id.progress_fitfortest_container);
        // All tab containers start hidden. Only onUpdate makes the active one visible.
        stat_tab.setVisibility(View.GONE);
        testhistory_tab.setVisibility(View.GONE);
        fitfortest_tab.setVisibility(View.GONE);

        switch (activeTab) {
            case STAT:
                active_tab = stat_tab;
                break;
            case TESTHISTORY:
                active_tab = testhistory_tab;
                break;
            case FITFORTEST:
                active_tab = fitfortest_tab;
                break;
        }

        TheoLog.debug(Log_Channel.CONTROL,"activeTab=" + activeTab);
        TheoLog.debug(Log_Channel.CONTROL,"active_tab=" + active_tab);

        findViewById(R.id.progress_fitfortest_info).setOnClickListener(this);

        gzg_info = inflate( R.layout.gzg_info, null, -1 );
        String sHtml =  getResources().getString( R.string.gzg_info);

        Spanned msg;
        // From Android N the CSS-colour option lets the info HTML carry colours. Older versions
        // use the one-argument legacy call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            msg = Html.fromHtml(sHtml, Html.FROM_HTML_OPTION_USE_CSS_COLORS);
        } else {
            msg = Html.fromHtml(sHtml);
        }
        TextView txt = (TextView) gzg_info.findViewById(R.id.gzg_info);
        txt.setText(msg);
        // Needed so links in the info text react to taps.
        txt.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

        gzg_info.findViewById(R.id.gzg_back).setOnClickListener( this );
        gzg_info.findViewById(R.id.gzg_accept).setOnClickListener( this );

        TheoLog.debug(Log_Channel.CONTROL_STATISTIC,"duration = " + (System.currentTimeMillis()- lngTime)  + " ms");

    }

    @Override
    public void onClick(View v) {
        TheoLog.debug(Log_Channel.CONTROL_STATISTIC,"");

        if( v instanceof CTRL_StatisticButton )
        {
            // A topic number is non-negative, so showOverlay treats it as a topic detail request.
            currentOverlay = ((CTRL_StatisticButton)v).getTopic();
            showOverlay();
        }
        else
        {
            switch (v.getId()) {

                case R.id.lc_button:
                    Theo.toggleFSK();
                    break;

                case R.id.progress_stat_tab:
                    activeTab = ACTIVE_TAB.STAT;
                    overlaytext = getResources().getString(R.string.help_topic_progress);
                    // The old container is hidden before active_tab is reassigned. The onUpdate
                    // call at the end makes the new one visible.
                    active_tab.setVisibility(View.GONE);
                    active_tab = stat_tab;
                    break;
                case R.id.progress_testhistory_tab:
                    activeTab = ACTIVE_TAB.TESTHISTORY;
                    overlaytext = getResources().getString(R.string.help_test_progress);
                    active_tab.setVisibility(View.GONE);
                    active_tab = testhistory_tab;
                    break;
                case R.id.progress_fitfortest_tab:
                    activeTab = ACTIVE_TAB.FITFORTEST;
                    overlaytext = getResources().getString(R.string.help_fitfortest);
                    active_tab.setVisibility(View.GONE);
                    active_tab = fitfortest_tab;
                    break;

                case R.id.progress_fitfortest_info:
                    currentOverlay = CurrentOverlay.GZG;
                    showOverlay();
                    break;

                case R.id.gzg_back:
                    root.closeOverlay();
                    break;

                case R.id.gzg_accept:
                    // Stores the acceptance time and persists it. The onUpdate that follows then
                    // turns the accept button into its accepted form.
                    Theo.GZGAcceptDate = new Date();
                    Persistenz.write_theo();
                    update();
                    break;

            }

            // Runs after every tab or overlay button click, so the display always reflects the new
            // state.
            onUpdate();
        }
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();
        long lngTime = System.currentTimeMillis();


        updateLCSelector();

        active_tab.setVisibility(View.VISIBLE);

        // Highlights exactly the tab button whose container is active.
        activatetab(stat_btn, active_tab == stat_tab);
        activatetab(testhistory_btn, active_tab == testhistory_tab);
        activatetab(fitfortest_btn, active_tab == fitfortest_tab);

        TheoLog.debug(Log_Channel.CONTROL,"active_tab = " + active_tab);

        TextView qc = (TextView) findViewById(R.id.progress_questioncount);
        // The question count is hidden by default and shown again only on the statistics tab.
        qc.setVisibility(View.GONE);



        if (active_tab == stat_tab) {
            // Statistic
            int i;

            // Indexed as [topic][state]. Each button reads its own topic row.
            int stats[][] = Theo.Index.computeStats(Theo.getFSSelected() );

            for (i = 0; i < buttons.length; i++)
                buttons[i].update(stats[buttons[i].getTopic()]);

            // Update questioncount

            qc.setVisibility(View.VISIBLE);
            String s="";

            int iFSK = Theo.getFSK().size();


            // With more than one class the count has no class prefix. With a single class it reads
            // like "Klasse X: 123 Fragen".
            if( iFSK > 1 )
                s = "";
            else
            {
                s = "Klasse "+Theo.getFSSelected()+": ";
            }
            s += stats[TheoCore.INSubset.AllTopics][TheoCore.INState.Total] + " Fragen";

            qc.setText(s);


        } else if( active_tab == testhistory_tab) {

            if(Theo.TestHistory!= null ) {

                TheoLog.debug(Log_Channel.TESTHISTORY,"we have tests : " + Theo.TestHistory.size() );

                ViewGroup ctrl= (ViewGroup) findViewById(R.id.progress_testhistory_container);

                // Clears the list first so repeated updates do not add duplicate rows.
                ctrl.removeAllViews();

                // Sortieren
                Collections.sort(Theo.TestHistory,  new Comparator<QuestionSet>() {
                    // Sorts the shared list in place, newest first. Taking signum of the long
                    // difference before the int cast keeps large time gaps from overflowing into
                    // the wrong sign.
                    public int compare(QuestionSet a, QuestionSet b) {
                        // the cast is done to satisfy the expected integer return value
                        return (int) java.lang.Math.signum(b.getStartTime().getTime() - a.getStartTime().getTime()) ;
                    }
                });



                for (QuestionSet qs : Theo.TestHistory) {
                    TheoLog.debug(Log_Channel.TESTHISTORY,"qs =" + qs );

                    // Only tests of the currently selected class are listed.
                    if( qs.FSK.equals(Theo.getFSSelected()))
                        ctrl.addView(new CTRL_Progress_Test(getContext(), qs, this));
                }


            }
        } else if( active_tab == fitfortest_tab )
        {
            int iImage;
            String sText ="";
            GZG gzg;


            // A new GZG is built on each update, so requirements and history are always current.
            gzg = new GZG( Theo.getFSSelected());

            iImage = gzg.getGZGState()== GZG.GZGState.Active ? R.drawable.stats_fitfortest_ready :
                    R.drawable.fitfortest_notready;

            for(String s : gzg.getRequirements()) {

                sText += s+"<br><br>";
            }

            if( gzg.getHistory().size() >0  )
            {
                sText+="<br>Deine früheren GZG-Ansprüche:<br>";
                for(String s : gzg.getHistory()) {

                    sText += s + "<br>";
                }

            }

            // Trim
            sText=sText.trim();



            ((ImageView) findViewById(R.id.progress_fitfortest_symbol)).setImageResource(iImage);
            ((TextView) findViewById(R.id.progress_fitfortest_text)).setText(Html.fromHtml(sText));

            TextView btn = (TextView) gzg_info.findViewById(R.id.gzg_accept);

            // A date that is missing or not after the epoch counts as not yet accepted. The button
            // is then highlighted and clickable.
            if( Theo.GZGAcceptDate  == null || ! Theo.GZGAcceptDate.after(new Date(0)) ) {
                btn.setTextColor(getResources().getColor(R.color.darkBlue));
                btn.setBackground(getResources().getDrawable(R.drawable.highlight_overlay_button));
                btn.setClickable(true);
                btn.setText(R.string.gzg_accept);
            }
            else
            {
                btn.setTextColor(getResources().getColor(R.color.white));
                // Once accepted, the button is only a plain label showing the formatted acceptance
                // date and can no longer be tapped.
                btn.setBackground(null);
                btn.setClickable(false);
                btn.setText(getResources().getString(R.string.gzg_accepted,
                        SYSTEM.formatDatetoGZGDate(Theo.GZGAcceptDate)));
            }


        }

    }

    @Override
    protected void showOverlay()
    {
        if(currentOverlay >= 0 ) {
            // Open Statistic Detail

            View _detailview;
            LinearLayout content;
            ImageView img;
            CTRL_Statistic_Detail detail;
            TextView txt;


            // Takes the row of the open topic from the [topic][state] table.
            int stats[] = Theo.Index.computeStats(Theo.getFSSelected() )[currentOverlay];

            //                     v--- The parent here, will be null, as the present view is not yet attached to anything.
            _detailview = inflate( R.layout.fragment_statistic_detail, null, 0);

            content = (LinearLayout) _detailview.findViewById(R.id.stats_detail_content_container);

            img = new ImageView(getContext());
            img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
            img.setImageResource(R.drawable.sh_dlg_divider_dark);

            detail = new CTRL_Statistic_Detail(getContext(), stats[TheoCore.INState.P100], R.color.statistic_green,
                    getResources().getString(R.string.stats_detail_ready));
            content.addView(detail);

            // The 50 % and 66 % states are added together into a single "repeat once" row.
            detail = new CTRL_Statistic_Detail(getContext(), stats[TheoCore.INState.P50] + stats[TheoCore.INState.P66], R.color.statistic_lightgreen,
                    getResources().getString(R.string.stats_detail_repeat, 1));
            content.addView(detail);

            detail = new CTRL_Statistic_Detail(getContext(), stats[TheoCore.INState.P33], R.color.statistic_yellow,
                    getResources().getString(R.string.stats_detail_repeat, 2));
            content.addView(detail);

            detail = new CTRL_Statistic_Detail(getContext(), stats[TheoCore.INState.F], R.color.statistic_red,
                    getResources().getString(R.string.stats_detail_false));
            content.addView(detail);

            detail = new CTRL_Statistic_Detail(getContext(), stats[TheoCore.INState.P0], R.color.white,
                    getResources().getString(R.string.stats_detail_none));
            content.addView(detail);

            // A divider separates the per-state rows from the total row added next.
            content.addView(img);

            detail = new CTRL_Statistic_Detail(getContext(), stats[TheoCore.INState.Total], R.color.transparent,
                    getResources().getString(R.string.stats_detail_summary, Theo.getFSSelected().getCaption()));
            content.addView(detail);


            txt = (TextView) _detailview.findViewById(R.id.stats_detail_title);
            // The title shows both the topic number and its name from topic_names.
            txt.setText(getResources().getString(R.string.stats_detail_title, currentOverlay, topic_names.get(currentOverlay)));

            root.showOverlay(_detailview);
        }
        else
        {
            // Negative codes select the non-topic overlays: INFO opens the tutorial and GZG shows
            // the prepared info view.
            switch (currentOverlay)
            {
                case CurrentOverlay.INFO:
                    showTutorial();
                    break;
                case CurrentOverlay.GZG:
                    root.showOverlay(gzg_info);
                    break;

            }
        }

    }

    @Override
    public void showTutorial()
    {
        // Records the tutorial as the current overlay before the base class shows it.
        currentOverlay = CurrentOverlay.INFO;
        super.showTutorial();
    }

    private enum ACTIVE_TAB
    {
        STAT,
        TESTHISTORY,
        FITFORTEST
    }

    /**
     * Overlay codes for currentOverlay. Negative values name special overlays, while values of 0
     * or more are routed by showOverlay to the topic detail view.
     */
    class CurrentOverlay
    {
        static final int NONE =0;
        static final int INFO=-2;
        static final int GZG=-1;
        static final int TEST = 3;

    }
}
