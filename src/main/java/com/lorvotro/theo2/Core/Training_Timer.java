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
	private boolean paused;
	
	public Training_Timer () {
		reset(); 
	}
	
	public int get_ellapsed_seconds () {
		// Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
		return (int)((ellapsed_time+500)/1000);
	}

	public void resume() {
		
		// The time since pause() is not counted.
		long diff = paused ? 0 : System.currentTimeMillis() - time;
		paused = false;
		// Spruenge ueber eine Minute oder negative Differenzen zaehlen als eine Minute
		if (diff < 60000 && diff >=0)
			ellapsed_time += diff;
		else
			ellapsed_time += 60000;
		time = System.currentTimeMillis();
	}

	/** Counts the time up to now; the clock then stands until the next resume(). */
	public void pause() {
		resume();
		paused = true;
	}


	public void reset () {
		ellapsed_time = 0;
		time = System.currentTimeMillis();
		// Right after setting time, the difference here is about 0, so nothing is added.
		resume();
	}
	
}
