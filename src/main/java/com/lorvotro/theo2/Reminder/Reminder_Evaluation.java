/*
 * Decides when to show the evaluation dialog, using the number of answered questions and storing
 * the total at the last showing as the reminder counter.
 */
package com.lorvotro.theo2.Reminder;

import android.content.Context;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Evaluation;

public class Reminder_Evaluation extends Custom_Reminder {

	private final static int FREQUENCY = 300;
	protected Reminder_Evaluation() {
		super();
		self = Remind.Reminder.EVALUATION;
	}
	
	@Override
	public boolean is_remind() {

		int last = get_counter();
		// A counter of -1, set by no_remind, turns the reminder off.
		if(last < 0 || Theo.Activation != TheoCore.ActivationState.FULL)//off or not fully activated
			return false;
		
		// never displayed
		if(last == 0){
			// Takes the current total as the starting point, so the first dialog comes FREQUENCY
			// questions later.
			last = Theo.cntTotalQuestions;
			put_counter(last);
		}
		
		// E.g. a stored 1000 and 1300 total questions gives 300, which reaches FREQUENCY, so the
		// dialog is shown.
		return (Theo.cntTotalQuestions - last >= FREQUENCY);
	}

	@Override
	protected void init() {
		//nothing to do
	}

	@Override
	protected String get_text(Object[] objs) {
		return null;
	}
	
	@Override
	public void fire(Context c, Object[] objs) {
		new DLG_Evaluation(this, c).show();
	}
	
	@Override
	public void next(){
		// Stores the current total instead of adding one, so the next reminder comes after another
		// FREQUENCY questions.
		put_counter(Theo.cntTotalQuestions);
	}
	public void no_remind(){
		put_counter(-1);
	}
}
