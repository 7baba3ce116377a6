/*
 * Exam-mode answer row for one multiple-choice option: it hides the divider on creation, and on
 * each update shows the option text, the user's check state and, once the question is evaluated,
 * the correct state beside it.
 */
package com.lorvotro.theo2.presentation.learning.examination;

import android.view.View;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.presentation.learning.LearningActivity;
import com.lorvotro.theo2.presentation.learning.TheoCheckbox;

public class CTRL_ExamCheckBox extends TheoCheckbox
{

	public CTRL_ExamCheckBox(LearningActivity context, Question question, int position)
	{
		super(context, question, position);
	}

	@Override
	protected void onCreate()
	{
		findViewById(R.id.checkbox_divider).setVisibility(View.GONE);
	}

	@Override
	public void update()
	{
		check_text.setText(question.getAnswerText(position));
		// isChecked and isTrue are indexed by this row's option position, so position must be
		// below the question's option count.
		int yourImg = question.isChecked[position] ?
				R.drawable.exam_your_checked :
				R.drawable.exam_your_unchecked;
		your_check.setBackgroundResource(yourImg);

		// The correct-answer mark stays hidden until evaluation so the solution is not shown while
		// the exam is still open.
		if(question.isEvaluated)
		{
			correct_check.setVisibility(VISIBLE);

			int correctImg = question.isTrue[position] ?
			                 R.drawable.exam_correct_checked :
			                 R.drawable.exam_correct_unchecked;

			correct_check.setBackgroundResource(correctImg);
		}
		else
		{
			correct_check.setVisibility(GONE);
		}
	}

}
