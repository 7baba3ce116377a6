/*
 * Numeric-entry question. Keypad presses edit question.answerInput at the selected index. onUpdate
 * renders the prompt and question text with each asterisk placeholder replaced by the typed value:
 * underlined before evaluation, and bold or struck through beside the correct value after it.
 * position selects the field being edited; tapping the answer text or the prev/next buttons
 * changes it and redraws. After evaluation the keypad and buttons are hidden and key presses are
 * ignored.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.presentation.KeyPad.CTRL_NumPad;
import com.lorvotro.theo2.presentation.KeyPad.KeypadListener;
import com.lorvotro.theo2.presentation.learning.CTRL_Question;

public class CTRL_NumQuestion extends CTRL_Question implements KeypadListener, View.OnClickListener {

	private CTRL_NumPad numpad;
	private TextView txt_answer;
	private static final int MAXLENGTH = 5;
	/**
	 * Index into answerInput of the field that receives keypad input; it starts at the first
	 * field.
	 */
	int position = 0;

	public CTRL_NumQuestion(Context context) {
		super(context);
	}

	public CTRL_NumQuestion(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CTRL_NumQuestion(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onInit() {
		txt_answer = (TextView) findViewById(R.id.question_answer_text);
		txt_answer.setOnClickListener(this);
			// The keypad reports each press back through onKeyPressed on this view.
			numpad = new CTRL_NumPad(getContext(), this, ",");

			ViewGroup parent = (ViewGroup) findViewById(R.id.question_numpad_container);
			parent.addView(numpad);

		// The prev/next buttons and their spacer appear only when more than one answer value is
		// expected.
		if(question.answerValue.length > 1){
			findViewById(R.id.spacer_view).setVisibility(View.VISIBLE);
			findViewById(R.id.question_btn_container).setVisibility(View.VISIBLE);

			findViewById(R.id.question_input_prev).setOnClickListener(this);
			findViewById(R.id.question_input_next).setOnClickListener(this);
		} else {
			findViewById(R.id.spacer_view).setVisibility(View.GONE);
			findViewById(R.id.question_btn_container).setVisibility(View.GONE);
		}
	}

	@Override
	public void onUpdate() {

		// The trailing space keeps a final segment after a closing asterisk, because split drops
		// trailing empty strings. For text "x*y*" the words are "prompt : x", "y" and " ", so at
		// most two inputs are inserted.
		String text_answer_raw = Theo.getLanguageSelected().getPrompt() + " : " + question.getAnswerText() + " ";
		String[] word = text_answer_raw.split("\\*");

		Spanned ownans = new SpannableString(word[0]);
		// o walks the inputs and n walks the placeholders, and the loop stops when either runs
		// out.
		int o = 0;
		int n = 0;

		//--- Antworten + Placeholder (Platzhalter) Hinzufügen
		while (o < question.answerInput.length && n + 1 < word.length) {
			//--- Eine Antwort in eine Span des eigene Strings einbauen
			Spannable ownantmp = new SpannableString(" " + question.answerInput[o] + " " );

			// --- Markieren der Eigenen Antworten
			if (question.isEvaluated) {
				// A correct input is shown bold. A wrong one is struck through and followed by the
				// correct value in bold.
				if (question.isCorrectAnswered(o) ) {
					ownantmp.setSpan(new StyleSpan(Typeface.BOLD), 0, ownantmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ownans = (Spanned) TextUtils.concat(ownans, ownantmp, new SpannableString(word[n + 1]));
				} else {
					ownantmp.setSpan(new StrikethroughSpan(), 0, ownantmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					Spanned tmpsource = (Spanned) TextUtils.concat(ownans, ownantmp);

					Spannable truantmp = new SpannableString(question.answerValue[o] + " " );
					truantmp.setSpan(new StyleSpan(Typeface.BOLD), 0, truantmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ownans = (Spanned) TextUtils.concat(tmpsource, truantmp, new SpannableString(word[n + 1]));
				}
			} else {
				// Before evaluation every field is underlined, and only the field at position gets
				// the active colour.
				ownantmp.setSpan(new TheoSpan(o == position), 0, ownantmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ownans = (Spanned) TextUtils.concat(ownans, ownantmp, new SpannableString(word[n + 1]));
			}
			o++; //--- Sprung zur nächsten Antwort
			n ++; //--- Sprung zum nächsten Platzhalter
		}
		txt_answer.setText(ownans);

		if (question.isEvaluated) {
			numpad.setVisibility(View.GONE);
		} else {
			numpad.setVisibility(View.VISIBLE);
		}

		if(question.answerValue.length > 1){
			if(position == 0){
				findViewById(R.id.question_input_prev).setVisibility(View.GONE);
			} else {
				findViewById(R.id.question_input_prev).setVisibility(View.VISIBLE);
			}

			// prev is hidden on the first field and next on the last one.
			if(position < question.answerValue.length -1){
				findViewById(R.id.question_input_next).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.question_input_next).setVisibility(View.GONE);
			}

			if (question.isEvaluated) {
				findViewById(R.id.question_btn_container).setVisibility(View.GONE);
			} else {
				findViewById(R.id.question_btn_container).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onKeyPressed(View view) {
		if (!question.isEvaluated) {
			// Backspace removes the last character and leaves an empty field unchanged. Other keys
			// append their tag until the field holds MAXLENGTH characters, so after "12345"
			// further digits are ignored.
			String in_text = question.answerInput[position];

			// ID 1 ist die Löschtaste des Nummernblocks
			if (view.getId() == ID_BTN_BACKSPACE) {
				if (in_text.length() > 0) {
					in_text = in_text.substring(0, in_text.length() - 1);
				}
			} else {
				if (in_text.length() < MAXLENGTH) {
					in_text += view.getTag().toString();
				}
			}
			question.answerInput[position] = in_text;
			// root.update redraws the whole activity, and with it this view.
			root.update();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.question_answer_text:
				if (Theo.Audio) {
					root.speak(txt_answer.getText());
				}
				if(question.answerValue.length > 1){
					// 1 - position switches between the first two fields: 0 becomes 1 and 1
					// becomes 0.
					position = 1 - position;
				} else {
					break;
				}
			break;
			case R.id.question_input_next:
				// next and prev set the fixed indices 1 and 0.
				position = 1;
			break;
			case R.id.question_input_prev:
				position = 0;
			break;
		}
		// Redraws after any click, so the active underline follows the new position.
		update();
	}



	/**
	 * Span that underlines a placeholder in orange when active and in grey otherwise.
	 */
	class TheoSpan extends CharacterStyle implements UpdateAppearance {
		private boolean active;

		public TheoSpan(boolean b) {
			this.active = b;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			try {
				// setUnderlineText(int, float) is looked up by reflection to set a 2-pixel
				// coloured underline; if that throws, a plain underline is used.
				TextPaint.class.getMethod("setUnderlineText", int.class, float.class).invoke(tp, active ? ContextCompat.getColor(CTRL_NumQuestion.this.getContext(), R.color.theo_ci_orange): ContextCompat.getColor(CTRL_NumQuestion.this.getContext(), R.color.question_divider_grey), 2.0f);
			} catch (Exception e) {
				tp.setUnderlineText(true);
			}

		}
	}


}
