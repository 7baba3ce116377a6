package com.lorvotro.theo2.Core;

/**
 * hält die zeit fest, die verbraucht wurde...
 *  
 * 
 *
 */
public class Training_Timer {
 
	private long time;
	private long ellapsed_time;
	
	public Training_Timer () {
		reset(); 
	}
	
	public int get_ellapsed_seconds () {
		// Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
		return (int)((ellapsed_time+500)/1000);
	}

	public void resume() {
		
		long diff = System.currentTimeMillis() - time;
		// Spruenge ueber eine Minute oder negative Differenzen zaehlen als eine Minute
		if (diff < 60000 && diff >=0)
			ellapsed_time += diff;
		else
			ellapsed_time += 60000;
		time = System.currentTimeMillis();
	}


	public void reset () {
		ellapsed_time = 0;
		time = System.currentTimeMillis();
		// Right after setting time, the difference here is about 0, so nothing is added.
		resume();
	}
	
}
