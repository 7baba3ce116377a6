/*
 * One numbered cell of the exam overview grid, for the question at position. It shows a video icon
 * when the question has a video, and update redraws its state. The border is bold when the
 * question is the current one of the question set. The fill colour reflects whether the question
 * was touched, evaluated and correct, and a mark icon shows when it is marked.
 */
package com.lorvotro.theo2.presentation.learning.examination;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;

public class CTRL_Overview_Button extends FrameLayout
{
	private ExamActivity context;
	private Question     question;
	private int          position;

	public CTRL_Overview_Button(ExamActivity context, Question question, int position)
	{
		super(context);
		this.context = context;
		LayoutInflater.from(getContext()).inflate(R.layout.exam_overview_button, this);

		this.question = question;
		this.position = position;

		((TextView) findViewById(R.id.exam_overview_txt)).setText("" + (position + 1));

		if(question.hasVideo())
		{
			findViewById(R.id.exam_overview_video).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.exam_overview_video).setVisibility(View.GONE);
		}

		update();
	}

	public void onClick()
	{

	}

	public void update()
	{
		// Compares with the question set's current question, so update must be called again after
		// the current question changes for the bold border to move.
		if(question.equals(Theo.getQS().Current()))
		{
			findViewById(R.id.exam_overview_txt).setBackgroundResource(R.drawable.exam_overview_border_bold);
		}
		else
		{
			findViewById(R.id.exam_overview_txt).setBackgroundResource(R.drawable.exam_overview_border);
		}

		int color = R.color.exam_correct_green;
		if(question.isTouched())
		{

			if(question.isEvaluated)
			{
				color =
						!question.isCorrect ? 0 : R.color.exam_correct_green;
				// For a touched, evaluated question the net result is red when isCorrect is false
				// and green when it is true.
				color =
						!question.isCorrect ? R.color.exam_failure_red : color;
			}
		}
		else
		{
			// An untouched question shows white while the exam runs and red after evaluation.
			color = question.isEvaluated ? R.color.exam_failure_red : R.color.exam_white;
		}

		findViewById(R.id.exam_overview).setBackgroundResource(color);

		// Resource id 0 clears the background, which removes the mark icon.
		int drawable = question.isMarked ?
				R.drawable.exam_mark :
				0;

		findViewById(R.id.exam_overview_mark).setBackgroundResource(drawable);

	}

	protected int getPosition()
	{
		return position;
	}

}
