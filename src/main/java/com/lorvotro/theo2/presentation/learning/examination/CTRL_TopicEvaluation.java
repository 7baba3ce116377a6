/*
 * Evaluation bar for one topic: the constructor lays out size blank, equal-width cells. Each
 * addQuestion call then fills the next cell in green or red by correctness and tags it with the
 * question's position. The label shows the topic with a touched/added count. A click on a filled
 * cell moves the question set to that question, hides the summary and moves on.
 */
package com.lorvotro.theo2.presentation.learning.examination;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;

public class CTRL_TopicEvaluation extends FrameLayout implements View.OnClickListener
{
	private ExamActivity context;
	private String       topic;

	private LinearLayout content;
	/**
	 * counter indexes the next empty cell and also counts the questions added; counter_touched
	 * counts those that were touched.
	 */
	private int          counter;
	private int          counter_touched;

	public CTRL_TopicEvaluation(ExamActivity context, String topic, int size)
	{
		super(context);
		this.context = context;
		LayoutInflater.from(getContext()).inflate(R.layout.exam_topic_evaluation_ctrl, this);

		this.topic = topic;

		content = findViewById(R.id.exam_topic_eval_content);

		// Zero width with weight 1 splits the row evenly, so with size 4 each cell takes a
		// quarter, less its 1-pixel right margin.
		for(int i = 0; i < size; i++)
		{
			View view = new View(getContext());

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					0,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			layoutParams.rightMargin = 1;
			view.setLayoutParams(layoutParams);
			view.setOnClickListener(this);
			content.addView(view);
		}

		counter = 0;
		counter_touched = 0;
	}

	public void addQuestion(int pQuestion, Question question)
	{
		// Fills cells in call order, so call this at most size times, once for each cell built by
		// the constructor.
		View view = content.getChildAt(counter);
		view.setTag(pQuestion);

		if(question.isCorrect)
		{
			view.setBackgroundResource(R.color.exam_correct_green);
		}
		else
		{
			view.setBackgroundResource(R.color.exam_failure_red);
		}
		counter++;

		if(question.isTouched())
		{
			counter_touched++;
		}
		((TextView) findViewById(R.id.exam_topic_eval_text)).setText(
				topic + " " + counter_touched + "/" + counter);

	}

	@Override
	public void onClick(View view)
	{
		// Only cells filled by addQuestion carry an Integer tag, so clicks on empty cells do
		// nothing.
		if(view.getTag() != null && view.getTag() instanceof Integer)
		{
			// Sets the question set's position first, then hides the summary, then calls
			// nextQuestion.
			Theo.getQS().setPosition((Integer) view.getTag());
			context.hideSummary();
			context.nextQuestion();
		}
	}
}
