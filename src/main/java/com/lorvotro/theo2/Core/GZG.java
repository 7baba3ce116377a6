/*
 * Works out, for one license class, the status of the GZG and turns it into user-facing German
 * text. The constructor does all the work; the getters at the end only return what it stored. It
 * reads static state on Theo: the server log string, the test history and the index statistics.
 * From these it finds the newest guarantee period and any past ones, and it writes the acceptance
 * date it finds in the log back into Theo.GZGAcceptDate. It then sets State, counts passed tests
 * and computes a weighted score and a displayed completion. Last, it picks messages and symbols,
 * building both an HTML page and a list of requirement lines.
 */
package com.lorvotro.theo2.Core;

import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GZG
{
	/**
	 * HTML numeric character references, placed in table cells of class IcoMoonSymbol on either
	 * side of a message.
	 */
	private static final String SymHappy = "&#xE9DF;", SymNeutral = "&#xE9F7;", SymTrophy = "&#xE99E;";
	public static final String SymUnhappy = "&#xE9E5;";
	public static final String SymCheck = "&#xEA10;";
	private static final String SymHandL = "&#xEA06;";
	private static final String SymHandR = "&#xEA04;";
	private static final String SymWarning = "&#xEA07;";
	
	
	///// Variables
	private static final SimpleDateFormat longdate = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.GERMANY);
	/**
	 * shortdate parses the start and stop days of a log entry. longdate, above, parses entry
	 * timestamps and the acceptance date, and readabledate formats every date shown to the user.
	 */
	private static final SimpleDateFormat shortdate = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
	private static final SimpleDateFormat readabledate = new SimpleDateFormat("d.M.yyyy", Locale.GERMANY);
	public enum GZGState { None, Active, Expired, };
	private GZGState State;	
	private List<String> Requirements = new ArrayList<String>();
	private List<String> History = new ArrayList<String>();
	/**
	 * RawCompletion keeps the weighted score; Completion is overwritten with the value meant for
	 * display.
	 */
	private double Completion, RawCompletion;
	private boolean RequirementsComplete, LastMile;
	private String FSK, Confirmation, Suggestion;	
	private Date EndDate, StartDate, Timestamp;
	/**
	 * TestsToPass is 5 minus TestsPassed, so it goes negative once more than five tests in a row
	 * have passed.
	 */
	private int TestsPassed, TestsToPass;
	private String User_Feedback_HTML;
	public String getUser_Feedback_HTML() { return User_Feedback_HTML; }
	
	/*
	 * analyze GZG-status based on GZG-Log-String
	 */
	public GZG(LicenseClass licensetoproof)
	{
		// Epoch 0 stands for "no period found". Any real timestamp is after it, and with no entry
		// the state check below falls through to None.
		Timestamp = EndDate = StartDate = new Date(0);
		Date today = new Date();
		
		if(Theo.GZGServerLog != null && Theo.GZGServerLog.length() > 10)
		{
			// Entries are separated by '|' and fields by ':', in the order license class,
			// timestamp, start day, stop day. Only entries whose first field maps to the requested
			// class are used.
			for (String logelem : Theo.GZGServerLog.split("\\|"))
			{
				String[] dateparts = logelem.split(":");
				if(dateparts.length == 0) continue;
				// size = 1 is for @
				if(LicenseClass.getlicenseclass(dateparts[0]) == null || !LicenseClass.getlicenseclass(dateparts[0]).equals(licensetoproof)) continue;
				try
				{
					// An entry with fewer than four fields, or with a bad date, throws here and is
					// only logged, so the rest of the log is still read.
					Date ts = GZG.longdate.parse(dateparts[1]), start = shortdate.parse(dateparts[2]),stop = shortdate.parse(dateparts[3]);

					// only accept latest entry
					if(ts.after(Timestamp))
					{
						StartDate = start;
						// Stretches the end to the last millisecond of the stop day: 00:00 plus
						// 86,399,999 ms gives 23:59:59.999.
						EndDate = new Date(stop.getTime() + 1000L * 60 * 60 * 24 - 1);
						// The newest timestamp wins whatever its position in the log, while every
						// ended period, including the newest, also goes into History.
						Timestamp = ts;
					}
					
					// past GZG-periods are listed in the history
					if(stop.before(today))
						History.add(GZG.readabledate.format(start) + " - " + GZG.readabledate.format(stop));
				}
				catch(Exception e)
				{
					TheoLog.warning(Log_Channel.GZG, "parse-error for GZG-Dates : "+e.getMessage());
				}
				
			}			
		}
		// date when the GZG terms were accepted
		String lookfor="@:(20\\d{6}-\\d{4,6})";
		if(Theo.GZGServerLog != null && Theo.GZGServerLog.length() > 0)
		{
			// Group 1 captures a timestamp after "@:". Only the first match is parsed, and on a
			// parse error the earlier value stays.
			Pattern pattern = Pattern.compile(lookfor);
			Matcher matcher = pattern.matcher(Theo.GZGServerLog);
			// Epoch 0 is what the later checks (getTime() < 1) read as "terms not accepted".
			if(Theo.GZGAcceptDate == null)
				Theo.GZGAcceptDate = new Date(0);

			if(matcher.find())
			{
				TheoLog.debug(Log_Channel.GZG, "We have a accept-date");
				try
				{
					TheoLog.debug(Log_Channel.GZG, "try to parse :"+matcher.group(1));
					Theo.GZGAcceptDate = GZG.longdate.parse(matcher.group(1));
				} catch(Exception e)
				{
					TheoLog.warning(Log_Channel.GZG, "parse-error for Accept-Date : "+matcher.group(1));
				}
			} else {
				TheoLog.debug(Log_Channel.GZG, "There is no accept-date");
			}
		}
			
		// With no period, both dates are epoch 0, so neither branch matches and State is None. A
		// period that starts later than today already counts as Active, because only EndDate is
		// compared.
		if(today.before(EndDate))
			State = GZGState.Active;
		else if(StartDate.before(EndDate) && EndDate.before(today))
			State = GZGState.Expired;
		else 
			State = GZGState.None;
		
		///// current, professional performance indicators
		// count passed tests until the first expired or failed one
		TestsPassed = 0;
		Date date = new Date(0);
		// Counts passes in list order for this class. Tests of other classes are skipped, and the
		// first expired test or a result of 0 stops the count.
		if(Theo.TestHistory != null)
		for(QuestionSet TSP : Theo.TestHistory)
			if(TSP.FSK.equals(licensetoproof))
				if(TSP.isExpiredTest() || TSP.testResult == 0) // expired test or result "n.a."
					break;
				else
				{
					TestsPassed++;
					// keep earliest end time of the passed tests
					if (date.equals(new Date(0)) || TSP.getEndTime().before(date))
						date = TSP.getEndTime();
				}
		TestsToPass = 5 - TestsPassed; // tests still to pass
		
		if(licensetoproof == null) TheoLog.error(Log_Channel.GZG, "no FSK for GZG");
		if(Theo.Index == null) TheoLog.error(Log_Channel.GZG, "no Index");
		
		// Row 0 holds the question count in column 0 and per-level counts in columns 1 to 6.
		// Columns 3 to 6 are weighted a third, a half, two thirds and all. Example: 100 questions,
		// 20 in column 5 and 60 in column 6 give (1333.3 + 6000) / 100 = 73.3. If column 0 is 0,
		// the double division yields NaN, and every comparison with it below is false.
		int[][] sample = Theo.Index.computeStats(licensetoproof);
		double percentage, percRequired;
		
		
		percentage = sample[0][1];
		double score = 33.333333*sample[0][3] + sample[0][4]*50.0 + 66.666667*sample[0][5] + sample[0][6]*100.0;
        score /= sample[0][0]; // number in FSK involved in score
		// required learning status: 100% without any GZG yet, otherwise 95%
		percRequired = State == GZGState.None ? 100 : 95;
		
		RawCompletion = score;
		
		// Meeting the requirements needs both the score threshold and at least five consecutive
		// passes.
		RequirementsComplete = ((Completion = RawCompletion) >= percRequired && TestsPassed >= 5);
		int questionsneeded=0;
		if(Completion < percRequired)
		{
			// estimate of right answers needed to reach the required status
			double f2 = 1 + (percentage*2)/(sample[0][6] - percentage - sample[0][2]);
			double weights = (sample[0][1]+sample[0][2])*2.0 + sample[0][3]*2.0 + sample[0][4] + sample[0][5];
			// Scales the weighted question count by the share of the gap still open. Example:
			// weights 40, f2 1, required 100, completion 75 give 40 × 25 / 25 = 40 questions.
			questionsneeded = (int)Math.round(weights * f2 * (percRequired - Completion) / (100 - Completion));
		}
		
		// Rounds to the nearest unit of 30 questions: 44 gives 1 and 45 gives 2.
		int unitsneeded = (questionsneeded+15) / 30; // 15 is half a unit			
		
		// last mile: fewer than 30 questions missing in the top stats column
		LastMile = (State != GZGState.Active && (sample[0][0] - sample[0][6] < 30));
		// Active always shows 100. Otherwise the score is mapped to at most 95, and consecutive
		// passes add up to 5 more points.
		if (State == GZGState.Active)
			Completion = 100;
		else 
		{
			// Example: score 73.3, required 100 and 3 passes give 69.7 + 73.3 / 80 × 3 = 72.4,
			// which rounds to 72.
			Completion = Math.min(95.0, score / percRequired * 95.0);
			if(score < 80)
				Completion += (score / 80.0) * Math.min(TestsPassed,5);
			else 
				Completion += Math.min(TestsPassed,5);

			// round if the score is maxing out
			Completion = Completion < 95.0 ? Math.round(Completion) : Math.round(Completion * 10) / 10.0;
			// Without an accepted date, the displayed value is capped at 50 before the 99.9 cap
			// below.
			if(Theo.GZGAcceptDate == null || Theo.GZGAcceptDate.getTime() < 1)
			{
				TheoLog.debug(Log_Channel.GZG, "Completion =" + Completion);
				// not accepted, not better than critical
				Completion = Math.min(Completion, 50.0);
			}
			
			// never show 100% without an active GZG
			if (State != GZGState.Active)
				Completion = Math.min(Completion, 99.9);
		}

		///// functional sentences, marks, symbols, color, alerts
		String SymConfL = "", SymConfR = "", SymSugsL = SymWarning, SymSugsR = SymHandL;
		Suggestion = null;
		Confirmation = null;
		switch(State)
		{
		case None: 
			// The unaccepted-terms message comes first, so it replaces every other None message
			// once completion reaches 50.
			if(Completion >= 50 && (Theo.GZGAcceptDate == null || Theo.GZGAcceptDate.getTime() < 1))
			{
				Suggestion = "Bitte lies und akzeptiere die GZG-Bedingungen unter Lernstatus/GZG!";
				if(RawCompletion > 55)
					Suggestion += " Deine GZG kann sonst nicht weiter errechnet werden.";
				SymSugsR = SymWarning;
			}
			else if(RequirementsComplete)
			{
				Suggestion = " Gehe online und warte auf Best\u00e4tigung deiner GZG.";
				SymSugsR = SymWarning;
			}
			else if(Completion < 80)
			{
				if(Completion >= 5)
					Suggestion = " Lerne weiter mit \"Alle Fragen ...\" bis du ca. 80% der GZG erreicht hast";
				else
					Suggestion = " Beginne mit \"Alle Fragen zu Kl."+licensetoproof.getName()+" lernen\"";
				SymSugsL = SymHandR;
			}
			else
			{
				String qinfo = questionsneeded < 10 ? "wenige" : "ca. "+questionsneeded, 
						t = TestsToPass > 0 ? TestsToPass + " Probepr\u00fcfung"+ (TestsToPass <= 1 ? "" : "en in Folge")
						+ " zu bestehen" : "";
				if(unitsneeded > 1)
					qinfo = unitsneeded + " Lerneinheiten zu machen"; 
				else
					qinfo = qinfo + "   Fragen richtig zu beantworten";
				// The question count is dropped when the tests dominate. For example, 2 tests left
				// and 18 questions show only the tests, because 18 ≤ 20.
				if(TestsToPass != 0 && questionsneeded <= TestsToPass * 10)
					qinfo = "";
				// " und " is inserted only when both parts are non-empty.
				Suggestion = " Du brauchst nur noch "+ qinfo + ((qinfo != "" && t != "") ? " und " : "") + t +". ";
				SymSugsL = SymSugsR = SymHappy;
				
			}
			break;
			
		case Expired:
			SymConfL = SymConfR = SymNeutral;
			Confirmation = " Deine Garantie ist abgelaufen am " + readabledate.format(EndDate) +". ";
			Suggestion = null;
			if(!RequirementsComplete)
			{
				String qinfo = questionsneeded < 10 ? "wenigen" : "ca. "+questionsneeded+" richtigen Beantwortungen"
						, rat = TestsToPass <= 1 ? "" : "en in Folge";
				// Same rule as in the None case, but with a threshold of 5 questions per missing
				// test instead of 10.
				if(TestsToPass != 0 && questionsneeded <= TestsToPass * 5)
					qinfo = "";
				rat = TestsToPass > 0 ? TestsToPass + " bestandenen Probepr\u00fcfung" + rat : "";
				Suggestion = " Erneuere deine GZG mit " + qinfo + ((qinfo !="" && rat != "") ? " und " : "") + rat + ".";
				SymSugsL = SymHandR;
			}
			else {
				Suggestion = " Gehe online und warte auf die Erneuerung deiner GZG.";
				SymSugsR = SymWarning;
			}
			break;
		case Active:
			SymConfL = SymConfR = SymTrophy; SymSugsL = SymHandR;
			// The class is named only when Theo.getFSK() holds more than one license class.
			Confirmation = "<b>Du bist pr\u00fcfungsreif " + (Theo.getFSK().size() > 1 ?
					" f\u00fcr Klasse "+licensetoproof : "") + "!</b><br>";
			Confirmation += "Deine Garantie gilt f\u00fcr Pr\u00fcfungen vom " + readabledate.format(StartDate) + 
					" bis einschl. " + readabledate.format(EndDate) + ".";
			Suggestion = "Erhalte und verl\u00e4ngere deine GZG durch 2-3 neue Probepr\u00fcfungen pro Woche!";
		}

		// Confirmation and suggestion each become a one-row table with a symbol cell on both
		// sides; a null or empty message adds no table.
		User_Feedback_HTML =	"<!DOCTYPE html>\n" +
				"<html>\n" +
				"<head>\n" +
				"\t<meta charset='utf-8'/>\n" +
				"</head>\n" +
				"<body>\n\n";
		if(Confirmation != null && Confirmation.length() > 0)
		{
			User_Feedback_HTML += "\t<table><tr>\n" + 
					"\t\t<td class='IcoMoonSymbol'>"+SymConfL+"</td>\n" + 
					"\t\t";
			User_Feedback_HTML += "<td class='GZG_Confirmation'>" + Confirmation + "</td>\n" + 
					"\t\t<td class='IcoMoonSymbol'>"+SymConfR+"</td>\n" + 
					"\t</tr></table>\n";
		}
		if(Suggestion != null && Suggestion.length() > 0)
		{
			User_Feedback_HTML += "\t<table><tr>\n" + 
					"\t\t<td class='IcoMoonSymbol'>"+SymSugsL+"</td>\n" + 
					"\t\t";
			User_Feedback_HTML += "<td class='GZG_Suggestion'>" + Suggestion + "</td>\n" + 
					"\t\t<td class='IcoMoonSymbol'>"+SymSugsR+"</td>\n" + 
					"\t</tr></table>\n";
		}
		User_Feedback_HTML += "\n" +
				"</body>\n" +
				"</html>";
		
		// Requirements gets one headline plus a line for each unmet condition; the score check
		// uses RawCompletion, not the capped display value.
		switch(State)
		{
		case Active:
			String from = "";
			// The start date is mentioned only when the period has not begun yet.
			if(StartDate.after(new Date())) from = "vom " + readabledate.format(StartDate);
			Requirements.add("<b>Gl\u00fcckwunsch! Du bist pr\u00fcfungsreif f\u00fcr FS-Klasse " + licensetoproof.getName() + " mit Geld-zur\u00fcck-Garantie "+
					from + " bis einschl. " + readabledate.format(EndDate)+"!</b>");
			break;
		case Expired:
			Requirements.add("<b>Nicht mehr pr\u00fcfungsreif f\u00fcr FS-Klasse  " + 
							licensetoproof.getName()+ " !</b>");
			if(RawCompletion < percRequired)
				Requirements.add("Der Lernstatus muss wieder zu 95% dunkelgr\u00fcn sein.");
			if (TestsToPass == 1)
				Requirements.add("Du musst wieder <b>" + TestsToPass + " Probepr\u00fcfung</b> bestehen.");
			else if (TestsToPass > 1)
				Requirements.add("Du musst wieder <b>" + TestsToPass + " Probepr\u00fcfungen in Folge</b> bestehen.");
			break;
		default:
			// This branch covers State None.
			if(Theo.GZGAcceptDate == null || Theo.GZGAcceptDate.getTime() < 1)
				Requirements.add("<b>Bitte lies die Informationen zur Geld-zur\u00fcck-Garantie und best\u00e4tige die Bedingungen.</b>");
			Requirements.add("<b>Noch nicht pr\u00fcfungsreif f\u00fcr FS-Klasse  " + licensetoproof.getName()+ " !</b>");
			if(RawCompletion < percRequired)
				Requirements.add("Alle Balken im Lernstatus m\u00fcssen dunkelgr\u00fcn und pr\u00fcfungsreif sein.");
			if (TestsToPass == 1)
				Requirements.add("Du musst noch <b>" + TestsToPass + " Probepr\u00fcfung</b> bestehen.");
			else if (TestsToPass > 1)
				Requirements.add("Du musst wieder <b>" + TestsToPass + " Probepr\u00fcfungen in Folge</b> bestehen.");
		}
	}
	
	
	public double getCompletion() { return Completion; }
	public double getRawCompletion() { return RawCompletion; }
	public GZGState getGZGState() { return State; }	
	/**
	 * Returns the internal list itself, so changes made by callers show up in this object.
	 */
	public List<String> getRequirements() { return Requirements; }
	public List<String> getHistory() { return History; }
	public boolean isLastMile() { return LastMile; }
}
