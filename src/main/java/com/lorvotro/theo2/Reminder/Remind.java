package com.lorvotro.theo2.Reminder;

import android.content.Context;

import com.lorvotro.theo2.SYSTEM;

/**
 * Utility for reminders. There a different types of reminders. Each reminder-type has its specialty 
 * to check whether it is ready to remind (eg. counted right answers, time...) and how to display
 * a reminder to the user. 
 * To expand this functionality by a new reminder type - extend this utility with a new Type of Reminder:
 * 1.) create a new class extending {@link Custom_Reminder}
 * 2.) add a new enum constant to {@link Reminder} and create the new reminder in {@link #remind(Context, Reminder, Object[])}
 */
public abstract class Remind{
	
	public enum Reminder{
		EVALUATION};
	
	/**
	 * Creates the reminder of given type and display it when he's ready
	 * @param c
	 * @param r
	 * @return true if a reminder was generated
	 */
	public static boolean remind(Context c, Reminder r){
		// objs stays null, so get_text and fire must accept a null array.
		return remind(c, r, null);
	}
	
	/**
	 * This implementation needs to know wherewith you starting the unknown object from the parameter
	 * so you can provide in the parameter objs arbitrary objects.
	 * 
	 * @param c
	 * @param r
	 * @param objs arbitrary objects to transfer furthermore in {@link Custom_Reminder#fire(Context, Object[])}
	 * @return true if a reminder was generated
	 */
	public static boolean remind(Context c, Reminder r, Object[] objs){
		
		boolean remind = false;
		switch(r){
			// A new instance is built for each call. All reminder state lives in the shared
			// preferences.
			case EVALUATION:				remind = new Reminder_Evaluation().remind(c,objs);break;
				
				default:break;
		}
		return remind;
	}
	
	/**
	 * reset all informations about is_remind
	 */
	public static void resetAll() {
		// Writes the same key as Custom_Reminder.put_counter. For EVALUATION this 0 also undoes an
		// opt-out of -1.
		for(Reminder r : Reminder.values()) 
			SYSTEM.getSharedPreferences().edit().putInt(Custom_Reminder.KEY_REMINDER + r.name() , 0).apply();
	} 
}
