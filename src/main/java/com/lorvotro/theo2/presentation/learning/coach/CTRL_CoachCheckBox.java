/*
 * Answer checkbox for coach mode: a white, padded row with the separate correct-mark hidden.
 * update redraws the text style and the check image from the question's evaluated, checked, true
 * and variant state, and allows clicks only while the shown variant can still be answered.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.presentation.learning.LearningActivity;
import com.lorvotro.theo2.presentation.learning.TheoCheckbox;

public class CTRL_CoachCheckBox extends TheoCheckbox {
	public CTRL_CoachCheckBox(LearningActivity context, Question question, int i) {
		super(context, question, i);
	}

	@Override
	protected void onCreate() {
		correct_check.setVisibility(View.GONE);
		setBackgroundResource(R.color.white);
		// 10 dp is converted to pixels, and the left padding is twice the other three sides.
		int pad = (int)SYSTEM.pxFromDp(getContext(), 10.0F);
		findViewById(R.id.theocheckbox).setPadding(pad*2, pad, pad, pad);
	}

	@Override
	public void update() {
		// Text
		setClickable(false);

		// The row is clickable only before evaluation and only while the displayed variant is the
		// selected one.
		if (!question.isEvaluated && question.variantSelected == question.variantCurrent) {
			setClickable(true);

		}

		check_text.setText(question.getAnswerText(position));

		int color = R.color.coach_textcolor;

		// Strike-through is cleared on every update, and only a false answer gets it back after
		// evaluation.
		check_text.setPaintFlags(check_text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		if (question.isEvaluated) {
			if (!question.isTrue[position]) {
				check_text.setPaintFlags(check_text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				check_text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
				color = R.color.black;
			}
		} else {
			check_text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		}

		// Checkbox

		int your_pic;

		// After evaluation, a checked false answer shows wrong_checked and an unchecked true
		// answer shows missed_checked. Every other case shows the plain checked or unchecked
		// image.
		if (question.isChecked[position]) {
			if (question.isEvaluated && !question.isTrue[position]) {
				your_pic = R.drawable.wrong_checked;
			} else {
				your_pic = R.drawable.checked;
			}
		} else {
			if (question.isEvaluated && question.isTrue[position]) {
				your_pic = R.drawable.missed_checked;
			} else {
				your_pic = R.drawable.unchecked;
			}
		}

		// When another variant is displayed, this overrides every image chosen above.
		if(question.variantSelected != question.variantCurrent){
			your_pic = R.drawable.invisible_checkbox;
		}

		check_text.setTextColor(getResources().getColor(color));
		your_check.setBackgroundResource(your_pic);
	}
}
