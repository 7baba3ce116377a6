package com.lorvotro.theo2.Core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class IndexNode
{
	private static final long BLOCK_INTERVAL = 300000L; // 5 minutes
	private static final String BASE_STUFF_PREFIX = "1";
	private static final int REQUIRED_RIGHT_ERSTERWERB = 3, REQUIRED_RIGHT_ERWEITERUNG = 2;

	/*** question data ***/
	protected String ID, IDX;
	protected TheoCore.QuestionType qType;
	protected ArrayList<LicenseClass> FSK = new ArrayList<LicenseClass>();
	protected int variantCount, target, errPoints;
	/*** index data with history of results and metadata ***/
	protected String history;
	protected int cntRight, cntWrong, cntTotal, cntLastWrong, cntLastRight;
	protected float pctWrong, pctComplete; // Performance
	protected Date lastAnswerTime; // for Blocking
	protected boolean isShortlisted;
	protected int shuffleSeed;
	
	/*
	 * Create base node from question ID and question details
	 */
	protected IndexNode(String ID_, String FSK_, int errPoints_, int VarCount_, TheoCore.QuestionType qType_, Boolean fsExtension)
	{
		ID = ID_;
		// ID needs at least 10 characters. Example: "1234567890" becomes "34567890-12".
		IDX = ID.substring(2, 10) + "-" + ID.substring(0, 2);
		errPoints = errPoints_;
		variantCount = VarCount_;
		qType = qType_;
		
		if (FSK_ != null)
		{
			String[] fsk = FSK_.split(",");
			for (int i = 0; i < fsk.length; i++)
				if (fsk[i].length() > 0)
					FSK.add(LicenseClass.getlicenseclass(fsk[i]));
		}
		
		// Base questions whose ID starts with "1" need 2 right answers in a row, all others need
		// 3.
		target = fsExtension && ID.startsWith(BASE_STUFF_PREFIX) ? REQUIRED_RIGHT_ERWEITERUNG : REQUIRED_RIGHT_ERSTERWERB;
		lastAnswerTime = new Date(0);
		history = "";
		cntRight = cntWrong = cntTotal = 0;
		cntLastWrong = cntLastRight = 0;
		pctComplete = pctWrong = 0;
		
		// seed from the digits of the first 10 ID characters
		for(int i = 0; i < ID.length() && i < 10; i++)
			if(ID.toCharArray()[i] >= '0' && ID.toCharArray()[i] <= '9')
				shuffleSeed = shuffleSeed*10 + ID.toCharArray()[i] - '0';
	}
	
	/*
	 * serializable format : ID;history;shortlisted;lastAnswerTime;target
	 */
	public void serialize(StringBuffer l)
	{
		l.append(ID); // 0
		l.append(";");
		l.append(history); // 1
		l.append(";");
		// The flag carries its own separator.
		l.append(isShortlisted?"1;":"0;"); // 2
		l.append(Theo.serializeDateTime(lastAnswerTime)); // 3
		l.append(";");
		l.append(target); // 4
		l.append("\n");
	}
	
	public void deserialize(String prop)
	{
		String[] parts = prop.split(";");
		if(parts.length < 4) return; // Id,History,ShortList,Time
		
		// Read before the replay, because each replayed answer divides by target.
		if(parts.length > 4)
			try{ target = Integer.parseInt(parts[4]); } catch(Exception ex) {};
		
		// replay stored answers
		for(char ch : parts[1].toCharArray())
			updateHistory(ch == 'R');
		isShortlisted = parts[2].equals("1");
		// Restored after the replay, because updateHistory stamps each replayed answer with the
		// current time.
		lastAnswerTime = Theo.deserializeDateTime(parts[3]);
	}
	
	public void updateHistory(boolean right)
	{
		if (right)
		{ history += "R"; cntRight++; cntLastRight++; cntLastWrong = 0;}
		else
		{ history += "F"; cntWrong++; cntLastWrong++; cntLastRight = 0;}			
		cntTotal++;
		// The right-answer streak is divided by target, so a value of 1 or more means done.
		// Example: target 3 with two right in a row gives 0.667, and one wrong answer resets it to
		// 0.
		pctComplete = (float)cntLastRight / target;
		pctWrong = (float)cntWrong / cntTotal;
		lastAnswerTime = new Date();
	}
	
	/*
	 * check if the question is active for any of the licenses
	 */
	public boolean matchesFSK(List<LicenseClass> licenses)
	{
		boolean r = false;
		for (LicenseClass fs : licenses)
			if(fs.equals(LicenseClass.ALLCLASS))
				r = true;
			else 
				r |= FSK.contains(fs);
		return r;
	}
		
	/*
	 * question is "locked" when there is a Freeze Time running, returns the msecs left
	 */
	protected long blockedSecs()
	{
		if (Theo.allowBlocking())
		{
			// The result is in milliseconds. Example: answered 2 minutes ago gives 180000. An
			// answer older than 5 minutes, or a time stamp more than 5 minutes ahead, gives 0.
			long msecsleft = (lastAnswerTime.getTime() - new Date().getTime()) + BLOCK_INTERVAL;
			if (msecsleft < 0 || msecsleft > BLOCK_INTERVAL) return 0;			
			return msecsleft;
		}
		return 0;
	}	
	
	public static TheoCore.QuestionType getType(String videoID, String imgID, String imgOptIDs)
	{
		// An empty value, NULL or '' in the catalogue, counts as missing. The checks run in
		// priority order from video to text.
		if(videoID.length() > 0)
			return TheoCore.QuestionType.Video;
		else if(imgID.length() > 0 && imgOptIDs.length() == 0)
			return TheoCore.QuestionType.Picture;
		else if(imgID.length() > 0 && imgOptIDs.length() > 0)
			return TheoCore.QuestionType.NumericPic;
		else if(imgOptIDs.length() > 0)
			return TheoCore.QuestionType.Numeric;
		else 
			return TheoCore.QuestionType.Text;
	}
	
	/*
	 * simulate a random answer history with the last answer 36 to 108 hours ago
	 */
	public void createRandomHistory(int minCount, int maxCount, int pctRight, int deltafact)
	{
		Random rand = new Random((new Date()).getTime() + ID.hashCode());

		// simulate answering
		int quantity = minCount + rand.nextInt(maxCount - minCount + 1);
		for(int i = 0; i < quantity; i++)
			updateHistory(rand.nextInt(100) >= 100 - pctRight);

		// make it seems older
		Date day = new Date();
		float HourDiff = rand.nextFloat() * 72 + 36;
		// Set after the loop because every updateHistory call stamps the current time.
		lastAnswerTime = new Date((long)(day.getTime() - HourDiff * 3600000L));
	}
	
	/*
	 * returns true if question ID is inside the base-pool
	 */
	public boolean isBaseStuff() { return ID.startsWith(BASE_STUFF_PREFIX); }
	public TheoCore.QuestionType getType() { return qType; }	
	
	/*
	 * position of the question in the server unit, MAX_VALUE if not contained
	 */
	public int rankInServerUnit()
	{
		// This is a character offset in the unit string, so it orders questions but does not count
		// items.
		int pos = Theo.ServerUnit.indexOf(ID);
		return pos < 0 ? Integer.MAX_VALUE : pos;
	}

	/* 
	 * remove question from the server unit 
	 */
	public boolean clearFromServerUnit()
	{
		if(Theo.ServerUnit.contains(ID))
		{
			// Removes every occurrence and collapses the double space left behind.
			Theo.ServerUnit = Theo.ServerUnit.replace(ID, "").replace("  ", " ").trim();
			return true;
		}
		return false;
	}

	public int getVariantCount() {return variantCount;}
	
	/**
	 * The third character of the ID is read as a single digit.
	 */
	public int getTopic() { return ID.charAt(2) - '0'; }

	public String toString()
	{ StringBuffer line = new StringBuffer(); serialize(line); return line.toString(); }
}
