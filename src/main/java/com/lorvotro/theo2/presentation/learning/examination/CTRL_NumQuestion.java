/*
 * Exam view of a question whose answer is typed as numbers into one or more gaps in the question
 * text. The gaps are marked with '*'. An exam numpad edits the gap selected by position; each key
 * press writes to question.answerInput and refreshes the whole screen through root.update().
 * onUpdate rebuilds the text with the typed values highlighted, and after evaluation it also shows
 * a second text with the correct values and hides the numpad and the gap buttons. Clicks on the
 * prev/next buttons or on the answer text move between gaps.
 */
package com.lorvotro.theo2.presentation.learning.examination;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.presentation.KeyPad.CTRL_ExamNumPad;
import com.lorvotro.theo2.presentation.KeyPad.Keypad;
import com.lorvotro.theo2.presentation.KeyPad.KeypadListener;
import com.lorvotro.theo2.presentation.learning.CTRL_Question;

import java.lang.reflect.Method;

public class CTRL_NumQuestion extends CTRL_Question implements KeypadListener, View.OnClickListener
{
	/**
	 * Upper limit on the characters typed into one gap; further digit keys are ignored once it is
	 * reached.
	 */
	private static final int MAXLENGTH = 5;

	/**
	 * Index of the gap being edited, into answerInput and answerValue; the click handlers set it
	 * only to 0 or 1.
	 */
	int position = 0;

	private TextView txt_answer;
	private TextView txt_answer_correct;
	private Keypad   numpad;

	public CTRL_NumQuestion(Context context)
	{
		super(context);
	}

	public CTRL_NumQuestion(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CTRL_NumQuestion(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}


	@Override
	public void onInit()
	{
		txt_answer = findViewById(R.id.question_answer_text);
		txt_answer.setOnClickListener(this);
		txt_answer_correct = findViewById(R.id.question_answer_text_correct);
		txt_answer_correct.setOnClickListener(this);

		numpad = new CTRL_ExamNumPad(getContext(), this, ",");
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		numpad.setLayoutParams(layoutParams);

		((ViewGroup) findViewById(R.id.question_numpad_container)).addView(numpad);

		// The prev/next buttons are wired only when there is more than one answer value, because a
		// single gap needs no switching.
		if(question.answerValue.length > 1)
		{
			findViewById(R.id.question_btn_container).setVisibility(View.VISIBLE);
			findViewById(R.id.question_input_prev).setOnClickListener(this);
			findViewById(R.id.question_input_next).setOnClickListener(this);
		}
		else
		{
			findViewById(R.id.question_btn_container).setVisibility(View.GONE);
		}
	}

	@Override
	public void onUpdate()
	{
		// The trailing space keeps a final text segment after a trailing '*', which split would
		// otherwise drop; "a*b*" becomes "a*b* " and splits into three parts, so both gaps are
		// followed by text and both get drawn.
		String answerTexts[] = (question.getAnswerText() + " ").split("\\*");

		Spanned txt_answerText = new SpannableString(answerTexts[0]);
		String txt_answerCorrect = answerTexts[0];

		// The loop stops at whichever runs out first, the typed inputs or the gaps in the text, so
		// a missing segment cannot index past the array.
		for(int i = 0; i < question.answerInput.length && i + 1 < answerTexts.length; i++)
		{
			// The padding spaces widen the white-backed box, so an empty input still shows a
			// visible gap.
			SpannableString s = new SpannableString("      " + question.answerInput[i] + "     ");
			s.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.white)), 0, s.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			txt_answerText = (Spanned) TextUtils.concat(txt_answerText,
					s, new SpannableString(answerTexts[i + 1]));

			// The correct text is built the same way as the input text, but with answerValue in
			// place of answerInput and with no highlight span.
			txt_answerCorrect += "      " + question.answerValue[i] + "     " + answerTexts[i + 1];
		}

		txt_answer.setText(txt_answerText);

		if(question.isEvaluated)
		{
			numpad.setVisibility(View.GONE);
			txt_answer_correct.setVisibility(View.VISIBLE);
			txt_answer_correct.setText(txt_answerCorrect);
		}
		else
		{
			numpad.setVisibility(View.VISIBLE);
			txt_answer_correct.setVisibility(View.GONE);
		}

		if(question.answerValue.length > 1)
		{
			if(position == 0)
			{
				findViewById(R.id.question_input_prev).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.question_input_prev).setVisibility(View.VISIBLE);
			}

			// The next button hides at the last gap, and the prev button hides at gap 0.
			if(position >= question.answerValue.length - 1)
			{
				findViewById(R.id.question_input_next).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.question_input_next).setVisibility(View.VISIBLE);
			}

			if(question.isEvaluated)
			{
				findViewById(R.id.question_btn_container).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.question_btn_container).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onKeyPressed(View view)
	{
		// Once the question is evaluated, key presses are ignored so the answer cannot change.
		if(!question.isEvaluated)
		{
			String in_text = question.answerInput[position];
			switch(view.getId())
			{
				case R.id.exam_numpad_clear:
					in_text = "";
					break;
				case ID_BTN_BACKSPACE:
					if(in_text.length() > 0)
					{
						in_text = in_text.substring(0, in_text.length() - 1);
					}
					break;
				default:
					// Any key other than clear or backspace adds its tag text; with MAXLENGTH 5,
					// "12345" stays "12345" when another digit is pressed.
					if(in_text.length() < MAXLENGTH)
					{
						in_text += view.getTag().toString();
					}
					break;
			}
			question.answerInput[position] = in_text;

			// Refreshes through root, not just this view, so that other parts of the screen also
			// see the new input.
			root.update();
		}
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.question_input_next:
			{
				position = 1;
				break;
			}
			case R.id.question_input_prev:
			{
				position = 0;
				break;
			}
			case R.id.question_answer_text:
			{
				if(Theo.Audio)
				{
					root.speak(txt_answer.getText());
				}
				if(question.answerValue.length > 1)
				{
					// For two gaps, a tap on the answer text switches between them: 0 becomes 1
					// and 1 becomes 0.
					position = 1 - position;
				}
				break;
			}
			case R.id.question_answer_text_correct:
			{
				if(Theo.Audio)
				{
					root.speak(txt_answer_correct.getText());
				}
				break;
			}
		}
		// Runs after every click so the prev/next visibility matches the new position.
		update();
	}

	class TheoSpan extends CharacterStyle implements UpdateAppearance
	{
		private boolean active;

		public TheoSpan(boolean active)
		{
			this.active = active;
		}

		@Override
		public void updateDrawState(TextPaint tp)
		{
			try
			{
				// Looks up TextPaint's two-argument setUnderlineText by reflection; if the lookup
				// or the call throws, the catch falls back to a plain underline.
				Method method = TextPaint.class.getMethod("setUnderlineText", int.class, float.class);
				method.invoke(tp, active ?
								  ContextCompat.getColor(getContext(), R.color.theo_ci_orange) :
								  ContextCompat.getColor(getContext(), R.color.question_divider_grey),
						2.0f);
			}
			catch(Exception e)
			{
				tp.setUnderlineText(true);
			}
		}
	}

}
