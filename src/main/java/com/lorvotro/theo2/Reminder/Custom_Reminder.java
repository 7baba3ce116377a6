package com.lorvotro.theo2.Reminder;

import android.content.Context;
import android.view.View;

import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Dialog;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Listener;

/**
 * Base class of a reminder type. A new type extends this class
 * and is defined in {@link Remind} as new enum constant in {@link Remind.Reminder} and in {@link Remind#remind(Context, Remind.Reminder, Object[])} with a new instance of the new reminder type.
 */
abstract class Custom_Reminder {

	/**
	 * Must be set in the subclass constructor. It forms the preference key, for example
	 * "REMINDER_EVALUATION".
	 */
	Remind.Reminder self;
	final static String KEY_REMINDER = "REMINDER_";
	
	Custom_Reminder(){
		// Runs before the subclass constructor body, so self is still null here and init() must
		// not touch the counter.
		init();
	}
	
	/**
	 * @param c
	 * @return true if the reminder was prepared, means it will remind/display in given context
	 */
	boolean remind(Context c, Object[] objs){
		boolean is_needed = is_remind();
		if(is_needed)
			fire(c, objs);
		
		return is_needed;
	}
	
	/**
	 * Create the reminder 
	 * @param c
	 */
	protected void fire(Context c, Object[] objs){
		DLG_Listener listener = new DLG_Listener() {
			
			@Override
			public void on_Click(Custom_Dialog dlg, View button) {
				 // Any button of the alert advances the counter.
				 Custom_Reminder.this.next();
				
			}
		};
		
		new Custom_Alert(listener ,c).set_Message(get_text(objs)).show();
	}
	
	/**
	 * calls whether this reminder type is ready to remind
	 * @return true if yes.
	 */
	protected abstract boolean is_remind();
	
	protected abstract void init();
	
	/**
	 * get the text defined for the concrete reminder type
	 * @return the String to display
	 */
	protected abstract String get_text(Object[] objs);
	
	/**
	 * increments the counter if reminder was displayed from {@link #fire(Context, Object[])}
	 */
	public void next(){
		put_counter(get_counter() + 1);
	}
	
	int get_counter(){
		// Defaults to 0 when no value has been stored yet.
		return SYSTEM.getSharedPreferences().getInt(KEY_REMINDER + self.name() , 0);
	} 
	
	void put_counter(int counter){
		// apply() stores the value asynchronously.
		SYSTEM.getSharedPreferences().edit().putInt(KEY_REMINDER + self.name() , counter).apply();
	} 
	
	protected void reset(){
		put_counter(0);
	}
}
