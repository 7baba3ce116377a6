/*
 * Builds the exam view of a multiple-choice question. onInit creates one CTRL_ExamCheckBox per
 * option of the question and adds it to the options container. It also keeps them in a list, so
 * that onUpdate can hand the same rows to the shared onMultipleChoiceUpdate of CTRL_Question.
 * onInit has to run before onUpdate, because only onInit creates that list.
 */
package com.lorvotro.theo2.presentation.learning.examination;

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

public class CTRL_MultipleChoice extends CTRL_Question
{
	/**
	 * Holds the option rows in option order, so index i matches option i of the question; it is
	 * null until onInit runs.
	 */
	private List<Updateable> ctrl_options;

	public CTRL_MultipleChoice(Context context)
	{
		super(context);
	}

	public CTRL_MultipleChoice(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CTRL_MultipleChoice(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onInit()
	{
		TheoLog.debug(Log_Channel.CONTROL , "");
		ctrl_options = new ArrayList<>();

		// Each row is given weight 1, so with four options each row gets an equal quarter of any
		// spare height in the container.
		for(int i = 0; i < question.getOptionCount(); i++)
		{
			CTRL_ExamCheckBox checkbox = new CTRL_ExamCheckBox(root, question, i);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1f;
			checkbox.setLayoutParams(layoutParams);

			ctrl_options.add(checkbox);

			((ViewGroup) findViewById(R.id.question_ctrl_options)).addView(checkbox);
		}
	}

	@Override
	public void onUpdate()
	{
		onMultipleChoiceUpdate(ctrl_options);
	}
}
