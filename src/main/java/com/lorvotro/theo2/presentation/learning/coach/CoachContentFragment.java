/*
 * Builds and refreshes one coach-mode question page. on_create wires the optional answer bar, the
 * tutorial entry and the language entry. init sets up the header, the variant tabs, the question
 * control and the comment area for the given question. update then reads the question's current
 * state into the question control, the comment and the answer bar before calling the superclass.
 * Most clicks go to the shared root listener, so this class mainly sets visibility, text and
 * enabled state. update relies on ctrl_question and the comment views that init assigns.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Language;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.CTRL_Media;
import com.lorvotro.theo2.presentation.CustomView.ObservableScrollView;
import com.lorvotro.theo2.presentation.learning.CTRL_Question;
import com.lorvotro.theo2.presentation.learning.LearningActivity;
import com.lorvotro.theo2.presentation.learning.LearningFragment;

public class CoachContentFragment extends LearningFragment {


	/**
	 * Answer-bar controls stay null when the layout has no answer bar, which is why each use is
	 * guarded by a lookup of question_answerbar_fragment.
	 */
	private View btn_shortlist;
	private View btn_later;
	private TextView btn_ok;
	private View btn_close;


	/**
	 * Inflated in init from the numeric or the multiple-choice layout, and refreshed on every
	 * update.
	 */
	private CTRL_Question ctrl_question;
	private View ctrl_comment;
	private TextView ctrl_comment_text;


	/**
	 * Hands the activity, the question and the coach_content_fragment layout to the superclass.
	 */
	public CoachContentFragment(LearningActivity a, Question q) {
		super(a,q, R.layout.coach_content_fragment);

	}

	protected void on_create() {
		TheoLog.debug(Log_Channel.CONTROL,"");

		// The answer bar is optional in the layout, so its buttons are only looked up and wired
		// when its container exists.
		if(findViewById(R.id.question_answerbar_fragment) != null) {
			btn_shortlist = findViewById(R.id.answerbar_bookmark);
			btn_shortlist.setOnClickListener(root);

			btn_later = findViewById(R.id.answerbar_later);
			btn_later.setOnClickListener(root);

			btn_ok = (TextView)findViewById(R.id.answerbar_ok);
			btn_ok.setOnClickListener(root);

			btn_close = findViewById(R.id.answerbar_close);
			btn_close.setOnClickListener(root);
		}


		findViewById(R.id.coach_tutorial).setOnClickListener(root);
		// The language entry is offered only when the current language differs from the default;
		// otherwise its listener is cleared as well as hidden.
		if(Theo.getLanguage().equals(Language.getDefaultLanguage())) {
			findViewById(R.id.coach_language).setOnClickListener(null);
			findViewById(R.id.coach_language).setVisibility(View.GONE);
		} else {
			findViewById(R.id.coach_language).setOnClickListener(root);
			findViewById(R.id.coach_language).setVisibility(View.VISIBLE);
		}

		TheoLog.debug(Log_Channel.CONTROL_COACHCTRL,"btn_ok=" + btn_ok);
		TheoLog.debug(Log_Channel.CONTROL_COACHCTRL,"btn_later=" + btn_later);
	}

	protected void init() {

		TheoLog.debug(Log_Channel.CONTROL,"question : " + question.getKatalogNr());
		TheoLog.debug(Log_Channel.CONTROL,"question : " + question.getQuestionText());

		View ctrl_topic_tabbar_holder = findViewById(R.id.topic_tabbar);
		View ctrl_default_header_holder = findViewById(R.id.question_default_header);
		View ctrl_media_holder = findViewById(R.id.media_container);
		String[] qvariants = getResources().getStringArray(R.array.question_variants);

		// The media header is shown for a picture, a video or when the question_landscape resource
		// flag is set. In the other case only the header is hidden, and the media container's
		// visibility is left unchanged.
		if(question.hasPicture() || question.hasVideo() || getResources().getBoolean(R.bool.question_landscape)) {
			ctrl_default_header_holder.setVisibility(View.VISIBLE);
			ctrl_media_holder.setVisibility(View.VISIBLE);
		} else {
			TheoLog.debug(Log_Channel.CONTROL,"no media");
			ctrl_default_header_holder.setVisibility(View.GONE);
		}

		// Variant tabs need more than one variant and a layout with the tab bar. Tabs are found by
		// tag from question_variants, and the loop stops at the shorter of variantCount and the
		// array, so 4 variants with 3 tags wires 3 tabs.
		if(question.variantCount > 1 && ctrl_topic_tabbar_holder != null) {
			ctrl_topic_tabbar_holder.setVisibility(View.VISIBLE);
			for(int i=0;i<question.variantCount && i<qvariants.length;i++) {
				findViewWithTag(qvariants[i]).setOnClickListener(root);
			}
			findViewById(R.id.variant_overlay_container).setVisibility(View.VISIBLE);
		} else {
			if(ctrl_topic_tabbar_holder != null) ctrl_topic_tabbar_holder.setVisibility(View.GONE);
			findViewById(R.id.variant_overlay_container).setVisibility(View.GONE);
		}

		// Numeric types get the numeric control and all others the multiple-choice control; both
		// layouts must inflate to a CTRL_Question or the cast fails.
		if(question.qType == TheoCore.QuestionType.Numeric || question.qType == TheoCore.QuestionType.NumericPic) {
			ctrl_question = (CTRL_Question) LayoutInflater.from(getContext()).inflate(R.layout.coach_numquestion_ctrl, null);
		} else {
			ctrl_question = (CTRL_Question) LayoutInflater.from(getContext()).inflate(R.layout.coach_multiplechoice_ctrl, null);
		}

		ViewGroup holder = (ViewGroup)findViewById(R.id.question_text_answer_block);
		// The control is added to the answer block first, then initialised with the root listener
		// and the question.
		holder.addView(ctrl_question);
		ctrl_question.init(root, question);

		// Within this class, the question text is the only view whose clicks go to this fragment
		// rather than to root.
		findViewById(R.id.question_text).setOnClickListener(this);
		ctrl_comment = findViewById(R.id.question_comment_container);
		ctrl_comment_text = (TextView)findViewById(R.id.question_comment_text);
		// Tapping the comment text is wired only when audio is enabled.
		if(Theo.Audio) ctrl_comment_text.setOnClickListener(root);

		ObservableScrollView scrollview_left = (ObservableScrollView)findViewById(R.id.question_scrollview_left);
		// Either scroll view may be absent from a given layout, so each indicator is bound only
		// when its scroll view exists.
		if(scrollview_left != null) scrollview_left.setScrollIndicator(findViewById(R.id.question_scroll_indicator_left));
		ObservableScrollView scrollview = (ObservableScrollView)findViewById(R.id.question_scrollview);
		if(scrollview != null) scrollview.setScrollIndicator(findViewById(R.id.question_scroll_indicator));

		if(!question.hasPicture() && !question.hasVideo()) {
			((CTRL_Media)findViewById(R.id.media_container)).setOnVideoClickListener(root);
			findViewById(R.id.variant_show_info).setOnClickListener(root);
		}
		else {
			((CTRL_Media)findViewById(R.id.media_container)).setOnVideoClickListener(root);
			findViewById(R.id.variant_show_info).setOnClickListener(root);
		}
	}

	/**
	 * Refresh order: question control, comment, answer bar (only if present), then the superclass
	 * update.
	 */
	public void update() {
		TheoLog.debug(Log_Channel.CONTROL_COACHCTRL, "start");
		ctrl_question.update();
		update_comment();
		if(findViewById(R.id.question_answerbar_fragment) != null) update_controlbar();
		super.update();
		TheoLog.debug(Log_Channel.CONTROL_COACHCTRL, "finish");
	}

	/**
	 * A request to show the overlay is honoured only for multi-variant questions; for a single
	 * variant it hides the overlay instead.
	 */
	public void show_variant_overlay(boolean show) {
		if(show) {
			if(question.variantCount > 1) {
				findViewById(R.id.variant_overlay_container).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.variant_overlay_container).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.variant_overlay_container).setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the tab whose tag equals question_variants[variantSelected] as active and greys the
	 * rest. variantSelected must index into that array, or the lookup throws.
	 */
	public void update_header() {
		String[] qvariants = getResources().getStringArray(R.array.question_variants);
		TextView var_view;

		//Variantenauswahl markieren
		for(int i=0;i<question.variantCount && i<qvariants.length;i++) {
			var_view = (TextView) findViewWithTag(qvariants[i]);
			if (var_view.getTag().toString().equals(qvariants[question.variantSelected])) {
				var_view.setBackgroundResource(R.drawable.question_variant_active_background);
				var_view.setTextColor(getResources().getColor(R.color.black));
			} else {
				var_view.setBackgroundResource(R.drawable.question_variant_inactive_background);
				var_view.setTextColor(getResources().getColor(R.color.middle_grey));
			}
		}

		//Wechsel auf andere Fragevariante
		if(findViewById(R.id.question_default_header).getVisibility() == View.VISIBLE) {
			// Media is reloaded for the selected variant only while the header set up in init is
			// visible.
			CTRL_Media ctrl_media = (CTRL_Media) findViewById(R.id.media_container);
			ctrl_media.setMedia(question, true);
			ctrl_media.setVideoControl((ViewGroup) findViewById(R.id.videocontrol_container), false);
		}
	}

	/**
	 * The comment block appears only once the question is evaluated. Newlines become <br/> before
	 * HTML parsing, because HTML treats a plain newline as whitespace. For multi-variant questions
	 * the comment_variant text is appended as a second line.
	 */
	private void update_comment() {
		if(question.isEvaluated) {
			ctrl_comment.setVisibility(View.VISIBLE);
			ctrl_comment_text.setText(Html.fromHtml(question.getExplainText().replace("\n","<br/>")));
			String explanation = getResources().getText(R.string.question_comment_explanation).toString();
			if(question.variantCount > 1) {
				String variantExplanation = getResources().getText(R.string.comment_variant).toString();
				explanation = explanation + "\n" + variantExplanation;
			}
			((TextView) findViewById(R.id.question_comment_explanation)).setText(explanation);
		} else {
			ctrl_comment.setVisibility(View.GONE);
		}
	}

    /**
     * OK is enabled once the question is touched and 'later' only while it is untouched, so
     * exactly one of the two is enabled at a time.
     */
    private void update_controlbar() {
		TheoLog.debug(Log_Channel.CONTROL_COACHCTRL, "question =" + question.ID);
        btn_ok.setEnabled(question.isTouched());

        btn_later.setEnabled(!question.isTouched());
        
        if(question.isShortlisted()) btn_shortlist.setBackgroundResource( R.drawable.highlight_brightblue_button);
        else btn_shortlist.setBackgroundResource( R.drawable.highlight_blue_button);

        // After evaluation the same button reads 'next' instead of 'ok'.
        if(question.isEvaluated) btn_ok.setText(R.string.answerbar_next);
        else btn_ok.setText(R.string.answerbar_ok);
	}

}
