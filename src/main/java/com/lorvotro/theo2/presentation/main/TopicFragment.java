/*
 * Builds a topic-picker screen and keeps it in step with the global learning state held in Theo.
 * on_create inflates one button per topic name and icon pair, plus three special-subset buttons,
 * and registers this fragment as their click listener. A topic-button click builds an exercise
 * unit from the current Theo.LearnMode and selected set, then opens CoachActivity. Clicks on the
 * two mode tabs change Theo.LearnMode and refresh the screen. onUpdate recomputes statistics for
 * the selected set and pushes them to every button, so it needs on_create to have filled the
 * button fields first.
 */
package com.lorvotro.theo2.presentation.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Listener;
import com.lorvotro.theo2.presentation.learning.coach.CoachActivity;

public class TopicFragment extends MainFragment implements DLG_Listener {

    public TopicFragment(MainActivity root) {
        super(root, R.layout.fragment_topic);
    }

    /**
     * Index ix holds the button for topic number ix+1. The array length is the shorter of the two
     * resource arrays.
     */
    private CTRL_TopicButton[] buttons;
    private CTRL_TopicButton btn_bookmark;
    private CTRL_TopicButton btn_numbers;
    private CTRL_TopicButton btn_videos;

    private TextView txt_progress;
    private TextView txt_repeat_error;

    @Override
    protected void on_create() {
        long start = System.currentTimeMillis();

        final String[] topics = getResources().getStringArray(R.array.topic_names);
        final String[] icons = getResources().getStringArray(R.array.topic_icons);

        final String caption_bookmark = getResources().getString(R.string.topic_bookmark);
        final String caption_numbers = getResources().getString(R.string.topic_numbers);
        final String caption_videos = getResources().getString(R.string.topic_video);

        final String icon_bookmark = getResources().getString(R.string.icon_bookmark);
        final String icon_numbers = getResources().getString(R.string.icon_numbers);
        final String icon_videos = getResources().getString(R.string.icon_video);

        // If topic_names has 12 entries and topic_icons has 10, only 10 buttons are made and the
        // last two names are ignored. The loop condition below uses the same limit, so it never
        // indexes past either array.
        buttons = new CTRL_TopicButton[Math.min(topics.length, icons.length)];
        LinearLayout ll = findViewById(R.id.topic_buttons);

        for (int ix = 0; ix < topics.length && ix < icons.length; ix++) {
            buttons[ix] = (CTRL_TopicButton) inflate(R.layout.ctrl_topicbutton, null, 0);
            // Topic numbers are 1-based, so the first array entry becomes topic 1. Regular topics
            // pass false as the last argument, while the special buttons below pass true.
            buttons[ix].init(topics[ix], icons[ix], ix+1, false);
            ll.addView(buttons[ix]);

            buttons[ix].setOnClickListener(this);

            // thin separator line below each topic button
            View sep = new View(getContext());
            sep.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            sep.setBackgroundColor(getContext().getResources().getColor(R.color.light_grey));
            ll.addView(sep);
        }

        ll = findViewById(R.id.topic_bookmark_container);

        btn_bookmark = (CTRL_TopicButton) inflate(R.layout.ctrl_topicbutton, null, 0);
        // The special buttons go into their own container and take subset constants from
        // TheoCore.INSubset in place of a topic number.
        btn_bookmark.init(caption_bookmark, icon_bookmark, TheoCore.INSubset.Shortlist, true);
        ll.addView(btn_bookmark);
        btn_bookmark.setOnClickListener(this);

        btn_numbers = (CTRL_TopicButton) inflate(R.layout.ctrl_topicbutton, null, 0);
        btn_numbers.init(caption_numbers, icon_numbers, TheoCore.INSubset.Numeric, true);
        ll.addView(btn_numbers);
        btn_numbers.setOnClickListener(this);

        btn_videos = (CTRL_TopicButton) inflate(R.layout.ctrl_topicbutton, null, 0);
        btn_videos.init(caption_videos, icon_videos, TheoCore.INSubset.Video, true);
        ll.addView(btn_videos);
        btn_videos.setOnClickListener(this);

        txt_progress = findViewById(R.id.topic_learning_progress);
        txt_progress.setOnClickListener(this);

        txt_repeat_error = findViewById(R.id.topic_repeat_mistakes);
        txt_repeat_error.setOnClickListener(this);

        // The activity, not this fragment, handles clicks on the tutorial button.
        findViewById(R.id.tutorial_button).setOnClickListener(root);

        TheoLog.debug(Log_Channel.CONTROL_TOPIC,"duration = " + (System.currentTimeMillis()-start) + " ms");

        overlaytext = getResources().getString(R.string.help_topic);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onClick(View v) {

        TheoLog.debug(Log_Channel.CONTROL_TOPIC,"Theo.LearnMode =" + Theo.LearnMode);

        if (v instanceof CTRL_TopicButton) {
            CTRL_TopicButton btn = (CTRL_TopicButton) v;

            // The unit uses whichever mode tab was last chosen, so tab clicks decide the mode of
            // later exercises. The unit is created before the activity starts, so the coach opens
            // with it already built.
            Theo.createExerciseUnit(Theo.LearnMode, btn.getTopic(), Theo.getFSSelected(), TheoCore.QSetType.Topic);

            startLearningActivity(CoachActivity.class);
        }
        else {
            // Every non-topic click ends in onUpdate, including ids not matched below. The screen
            // therefore always reflects the new mode or the result of toggleFSK.
            switch (v.getId()) {
                case R.id.topic_learning_progress:
                    Theo.LearnMode = TheoCore.LearnMode.Automatic;
                    break;

                case R.id.topic_repeat_mistakes:
                    Theo.LearnMode = TheoCore.LearnMode.ErrorsFirst;
                    break;

                case R.id.lc_button:
                    Theo.toggleFSK();
                    break;
            }

            onUpdate();
        }
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();

        long start = System.currentTimeMillis();

        // Computed once per refresh and passed unchanged to every button, so all counts come from
        // the same Theo.getFSSelected() result.
        int[][] stats = Theo.Index.computeStats(Theo.getFSSelected());

        updateLCSelector();

        // This throws if onUpdate runs before on_create has assigned buttons and the
        // special-button fields.
        for (int ix=0; ix<buttons.length; ix++) {
            buttons[ix].update(stats);
        }

        btn_bookmark.update(stats);
        btn_numbers.update(stats);
        btn_videos.update(stats);

        // Exactly one tab is active. ErrorsFirst highlights the repeat-mistakes tab, and any other
        // mode highlights the progress tab.
        boolean errors = Theo.LearnMode == TheoCore.LearnMode.ErrorsFirst;

        TheoLog.debug(Log_Channel.CONTROL_TOPIC,"Theo.LearnMode =" + Theo.LearnMode);

        activatetab(txt_progress, !errors);
        activatetab(txt_repeat_error, errors);

        TheoLog.debug(Log_Channel.CONTROL_TOPIC,"duration = " + (System.currentTimeMillis()-start) + " ms");
    }
}
