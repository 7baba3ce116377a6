/*
 * Multiple-choice question view for coach mode. onInit creates one CTRL_CoachCheckBox per option
 * of the question, keeps each in a list and adds it to the options container. onUpdate passes that
 * list to the inherited onMultipleChoiceUpdate.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.Updateable;
import com.lorvotro.theo2.presentation.learning.CTRL_Question;

import java.util.ArrayList;
import java.util.List;

public class CTRL_MultipleChoice extends CTRL_Question {

	private List<Updateable> ctrl_options;

	public CTRL_MultipleChoice(Context context) {
		super(context);
	}

	public CTRL_MultipleChoice(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CTRL_MultipleChoice(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onInit() {
		TheoLog.debug(Log_Channel.CONTROL,"");

		// The list is created here, so onUpdate depends on onInit having run first.
		ctrl_options = new ArrayList<Updateable>();

		for (int i = 0; i < question.getOptionCount(); i++) {
			// root is passed as the owning activity, and the loop index becomes the answer
			// position that the checkbox reads and toggles.
			CTRL_CoachCheckBox checkbox = new CTRL_CoachCheckBox( root, question, i);
			LinearLayout.LayoutParams lpall = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// Each row gets the same weight, full width and its own wrapped height.
			lpall.weight = 1;
			checkbox.setLayoutParams(lpall);
			ctrl_options.add(checkbox);
			((ViewGroup)findViewById(R.id.question_ctrl_options)).addView(checkbox);
		}
	}

	@Override
	public void onUpdate() {
		onMultipleChoiceUpdate(ctrl_options);
	}
}
