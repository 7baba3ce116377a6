package com.lorvotro.theo2.Core;

import android.text.TextUtils;

import com.lorvotro.theo2.DAO.TheoSQLITE;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * stellt einen satz von fragen dar.
 * @see Question
 * 
 */
public class QuestionSet {

	public String DBVersion;

	private final static String MINCORVERSION = "1.0.5";

	protected List<Question> Q;
    private boolean isEvaluated;
	protected int Type; // 0 - Ueben (nicht vorgegeben)
										// 1 - Exam
										// 2 - Topic
    private int cntError = 0;
	private int cntErrorCritical = 0;
	private int cntErrorPoints = 0;
	private int cntPointsTotal = 0;
	private int cntTouched = 0;
	private int cntMarked = 0;
	public int testResult = TheoCore.TestStatus.Failed;
	private int Position=-1;
	public boolean FSExtension;
	public LicenseClass FSK;
	private Date startTime ;
	private Date endTime;
	public boolean synced=false;
	public int studyTime;

	/**
	 * generiert ein fragenset ohne fragen
	 */
	public QuestionSet() {
		Q=new ArrayList<Question>();
	}

	/**
	 * generiert ein fragenset
	 */
	public QuestionSet(List<Question> _Q) {
		Q = _Q;
		updateSummary();
		startTime = new Date();
	}
	
	public QuestionSet(String serializedSet) {
		this();
		deserialize(serializedSet, Theo.Index);
	}

	/**
	 * serialisiert den zustand des questionsets: QuestionSet-Header-Zeile gefolgt von Frage-header Zeile gefolgt von frage.serialize 
	 * @return serialisierte Frage
     * siehe auch deserialize
	 */
	public String serialize() {
	    // Header line one is "2.4.1;" plus the save time. deserialize only accepts it if the time
	    // is exactly 10 digits and the version sorts at or above MINCORVERSION.
	    StringBuffer sb = new StringBuffer();
	    
	    // QuestionSet-Header
	    sb.append(Theo.TheoCoreVersion+";"+Theo.serializeDateTime(new Date())+"\n");
	    // The order of these tokens must match the indices read in deserialize: 0 Type, 2
	    // Position, 3 evaluated, 4 and 5 times, 6 license class, 7 extension, 8 DBVersion, 9
	    // synced, 10 studyTime.
	    sb.append(Type+";");
	    // The size is written but never read back; on load the question count comes from the
	    // remaining lines.
	    sb.append(size()+";");
	    sb.append(Position+";");
	    sb.append(isEvaluated ? "1;" : "0;");
	    sb.append(Theo.serializeDateTime(startTime)+";");
	    sb.append(Theo.serializeDateTime(endTime)+";");
	    if (FSK!=null) {
            sb.append(FSK.getAbrevation() + ";");
        } else {
	        TheoLog.error(Log_Channel.PERSISTENZ, "no FSK in Questionset??");
	        sb.append(Theo.getFSSelected().getAbrevation() + ";");
        }
	    sb.append(FSExtension ?"1;" : "0;");
	    sb.append(DBVersion+";");
	    sb.append(synced ? "1;": "0;");
	    sb.append(studyTime+";");
	    sb.append("\n");
	    
	    // questions
		for (Question q : Q) {
		    // Block state is refreshed so that the stored line holds the current state.
		    q.updateBlockState();
			sb.append(q.serialize()+"\n");
		}
		TheoLog.debug(Log_Channel.ARCHIVETEST, sb.toString());		
		return sb.toString();
	}
	
	public boolean deserialize(String serializedSet, IndexMap index) {
	    TheoLog.debug(Log_Channel.ARCHIVETEST, "");
	    boolean errorfree=true; // fehlerfreies deserialize? false wenn eine frage nicht gelesen werden kann
	    String[] lines = serializedSet.split("\n");
        
	    // erste zeile sagt dir ob das eine lesbare zeile ist
        if (lines.length==0 || !lines[0].matches("\\d+\\.\\d+\\.\\d+;\\d{10}")) {
            if (lines.length==0)
                TheoLog.warning(Log_Channel.ARCHIVETEST, "keine zeilen in "+serializedSet);
            else 
                TheoLog.warning(Log_Channel.ARCHIVETEST, "1. Zeile nicht lesbar :"+lines[0]);
            return false;
        }
        
        // Header Breakdown
            // Version prüfen wg. Deserialize Details
            String [] toks = lines[0].split(";");
            String serializedVersion = toks[0];
            TheoLog.debug(Log_Channel.ARCHIVETEST, "serializedVersion = "+serializedVersion);
            // 2 wenn serializedVersion nicht ausreichend neu - dieses zeuch nicht angucken
            if (serializedVersion.compareTo(MINCORVERSION)<0) {
                TheoLog.error(Log_Channel.ARCHIVETEST, "falsche TheoCore - Version : "+toks[0] +". Erwartet wurde "+MINCORVERSION);
                return false;
            }
            
        // Header
 		toks = lines[1].split(";");
 		if (toks.length<10) {
 		    TheoLog.error(Log_Channel.ARCHIVETEST, "falsche token Anzahl : "+toks.length);
            TheoLog.error(Log_Channel.ARCHIVETEST, "falsche token Anzahl : "+lines[1]);
 		    return false;
        }
 		
 		def_head:{
 		    try { 
 				// An unreadable Type falls back to 0, which is Exercise.
 				Type = Integer.parseInt(toks[0]);
 		   } catch (Exception ex) {Type=0;}
 		   // Position is not guarded, so a non-numeric value throws NumberFormatException out of
 		   // deserialize.
 		   Position = Integer.parseInt(toks[2]);
 		   this.isEvaluated = toks[3].equals("1");
 		   try {
 		       startTime = Theo.deserializeDateTime(toks[4]);
 		   } catch (Exception e) {
 		        // An unreadable time becomes the epoch. isExpiredTest then treats such a test as
 		        // expired.
 		        startTime = new Date(0);
 		   }
 		   try { 
 		       endTime = Theo.deserializeDateTime(toks[5]);
 		   } catch (Exception e) {
 		       endTime = new Date(0);
 		   }
            if (serializedVersion.compareTo("2.0.0")<0) {
                // Before 2.0.0 this token was a comma-separated list; only its first entry is
                // used, and an empty token falls back to the selected class.
                String[] tokens = TextUtils.split(toks[6], ",");
                if (tokens.length>0)
                    FSK = LicenseClass.getlicenseclass(tokens[0]);
                else {
                    FSK = Theo.getFSSelected();
                }
            } else {
                FSK = LicenseClass.getlicenseclass(toks[6]);
            }
            // An unknown abbreviation also falls back to the currently selected class.
            if (FSK==null) {
                TheoLog.error(Log_Channel.ARCHIVETEST, "no FSK in " + lines[1]);
                TheoLog.log(Log_Channel.ARCHIVETEST, "set FSK to currently selected "+Theo.getFSSelected().getName());
                FSK = Theo.getFSSelected();
            }else
                TheoLog.debug(Log_Channel.ARCHIVETEST, "FSK = "+FSK.getName());
 		    this.FSExtension = toks[7].equals("1");
 		    this.DBVersion = toks[8];
 		   this.synced = toks[9].equals("1");
 		   // Older lines have no studyTime token, and studyTime then keeps its current value.
 		   if (10 < toks.length) {
 		       try {
 		           studyTime=Integer.parseInt(toks[10]);
 		       } catch (Exception e) {
 		           studyTime = 0;
 		       }
 		   }
 		}		
		// wie viele fragen lesen wir ein? zur zeit holen wir uns alle aus dem serializedSet

		TheoSQLITE.lock();
	    // Question lines start at index 2. Loaded questions are appended to Q, and existing
	    // entries stay.
	    QuestionLoop: for (int i = 0; i < lines.length - 2; i++) {
		    // serialisierten Daten in Frage parsen und in die Liste der Fragen einreihen
	        toks = lines[i+2].split(";");
	        // A short or unknown line is skipped and makes the result false, but the other
	        // questions still load.
	        if (toks.length<14 || !index.containsKey(toks[0])) {
                TheoLog.warning(Log_Channel.ARCHIVETEST, "falsche token Anzahl ("+toks.length+") in Frage  oder Frage "+toks[0]+" nicht im index");
                errorfree= false;
            }else {
                // pseudo-load question from DB
                Question newQuestion = new Question(index.get(toks[0]));
                // ...and deserialize it
                newQuestion.deserialize(lines[i+2]);
                newQuestion.updateBlockState();
                this.Q.add(newQuestion);
            }
        }
	    TheoSQLITE.unlock();

		// Summary aktualisieren ...
		updateSummary();

		return errorfree; 
}

	/**
	 * generiert ein neues QuestionSet mit den gefilterten Fragen dieses Sets
	 * @param PreselectFilter true, wenn nur beantwortete Fragen uebernommen werden sollen
	 * @param CorrectFilter true, wenn richtig beantwortete Fragen ausgelassen werden sollen
	 * @param BlockedFilter true, wenn geblockte Fragen ausgelassen werden sollen
	 * @return das gefilterte QuestionSet
	 */
	public QuestionSet Filter (boolean PreselectFilter, boolean CorrectFilter, boolean BlockedFilter) {
	    // The new set holds the same Question objects, not copies.
	    List<Question> filtered = new ArrayList<Question>();
		for (Question q : this.Q) {
		    if (     (!PreselectFilter || q.isTouched())
                &&   (!CorrectFilter   || !q.isCorrect)
                &&   (!BlockedFilter|| !q.isBlocked)
               )
		        filtered.add(q);
		}
		// The constructor's updateSummary runs before Type and isEvaluated are copied, so the
		// counters are computed again below.
		QuestionSet qs_new = new QuestionSet(filtered);
		qs_new.FSK = this.FSK;
		qs_new.Type = this.Type;
		qs_new.isEvaluated = this.isEvaluated;
		qs_new.FSExtension = this.FSExtension;
		qs_new.DBVersion = this.DBVersion;
		qs_new.startTime = this.startTime;
		qs_new.endTime = this.endTime;
		qs_new.studyTime = this.studyTime;
		qs_new.Position = 0;
		qs_new.updateSummary();

		return qs_new;
	}

	/**
	 * wertet den Fragenkatalog aus und markiert ihn abschliessend
	 * ist er schon ausgewertet oder leer, passiert gar nichts
	 */
	public void evaluate() {
		// The guard ensures the global counters below grow only once per set.
		if (this.isEmpty() || this.isEvaluated) return;
		for (Question q : Q) {
			q.evaluate();
		}
		isEvaluated = true;
		endTime = new Date();
		// Summary aktualisieren ...
		updateSummary();
		// zaehler erhoehen
        Theo.UnitCount++;
        // This reads cntTouched, so updateSummary must run before it.
        Theo.cntTotalQuestions += this.cntTouched;
        Theo.cntTotalStudyTime += this.studyTime;
        Theo.updateGZG();

	}

	/**
	 * stellt die interne zaehlung und statistik ein.
	 * diese mehte muss nach jeder Modifizierung aufgerufen werden.
	 * wenn die liste leer ist, bleiben alle wert auf null
	 */
	public void updateSummary() {
		cntTouched = 0;
		cntPointsTotal = 0;
		cntMarked = 0;
		cntErrorPoints = 0;
		cntErrorCritical = 0;
		cntError = 0;
		if (this.isEmpty()) return;

	    for (Question q : Q) {
			// raster bevor alles "evaluiert" ist = bis alles beants
            if (this.getType()!=TheoCore.QSetType.Test) {
                if (q.isEvaluated && (!q.isCorrect) && q.isTouched()) {
                    increaseErrors(q);
                }
            }else{
                if (q.isEvaluated && (!q.isCorrect)) {
                    increaseErrors(q);
                }
            }
		    // The total counts the error points of every question, whatever its state.
		    cntPointsTotal += q.errPoints;
			if (q.isEvaluated && q.isTouched()) cntTouched++;
			if (q.isMarked) cntMarked++;
		}
		// test.testresult...
		if (this.Type == TheoCore.QSetType.Test && this.isEvaluated) {
		    this.testResult = Theo.getTestStatus(Theo.getMaxErrPoints(this.FSK.getName(),this.FSExtension),this.cntErrorPoints,this.cntErrorCritical);
		}
		TheoLog.debug(Log_Channel.TESTHISTORY,"sync testResult "+testResult);
        TheoLog.debug(Log_Channel.TESTHISTORY,"sync isEvaluated "+isEvaluated);
        TheoLog.debug(Log_Channel.TESTHISTORY,"sync Type "+Type);
        TheoLog.debug(Log_Channel.TESTHISTORY,"sync cntErrorPoints "+cntErrorPoints);

	}

    private void increaseErrors(Question q) {
        cntError++;
        cntErrorPoints += q.errPoints;
        // Fragen mit 5 Fehlerpunkten zaehlen als kritisch
        if (q.errPoints==Question.CRITICAL_ERROR_POINTS) cntErrorCritical++;
    }

    public boolean isEmpty() {
		// wir differenzieren ob die Liste null ist oder ob sie leer ist
		return (Q == null || Q.size()==0);
	}
	
	
	
	/**
	 * springt zur ersten Frage im Set
	 * 
	 * @return zeiger auf ele 0
	 */
	public Question First() {
        TheoLog.debug(Log_Channel.THEOCORE, "");
		// An empty set always leaves Position at -1.
		if (this.isEmpty()) {Position=-1; return null;}
		Position = 0;
		return this.get(Position);
	}
	
	/**
	 * springt zur letzten Frage im Set
	 * 
	 * @return zaiger auf ele Count-1
	 */
	public Question Last() {
		if (this.isEmpty()) {Position=-1; return null;}
		Position = Q.size() - 1;
		return this.get(Position);
	}
	
	/**
	 * 
	 * @return frage an stelle Position oder null wenn leer
	 */
	public Question Current() {
		if (this.isEmpty()) {Position=-1; return null;}
		// Position is clamped into range here, because setPosition stores any value.
		if (Position<0) Position = 0;
		if (Position>=Q.size()) Position = Q.size()-1;
		return this.get(Position);
		
	}
	
	/**
	 * geht ein element weiter
	 * 
	 * @return zaiger auf ele count
	 */
	public Question Next() {
		if (this.isEmpty()) {Position = -1; return null;}
		// wenn es ein next gibt ...
		if (hasNext())
			return this.get(++Position);
		else
			return Last();
	}
	
	/**
     * springt zum vorherigen element
     * 
     * @return vorherige Frage oder die erste Frage
     */
	public Question Previous() {
		if (this.isEmpty()) {Position=-1; return null;}
		// wenn es ein previous gibt ...
		if (hasPrevious())
			return this.get(--Position);
		else
			return First();
		
	}

	/** verschiebt die aktuelle Frage ans Ende der Liste
	 * Position wird nicht veraendert
	 * 
	 * @return die Frage an der aktuellen Position
	 */
	public Question Defer() {
		if (this.isEmpty()) {Position=-1; return null;}
		// nur verschieben, wenn es eine naechste Frage gibt
		Question q;
		if (hasNext()) {
			// Removing at Position moves the next question into Position. [A,B,C] at 0 becomes
			// [B,C,A] and returns B. The last question is never moved.
			q = Q.remove(Position);
			Q.add(Q.size(), q);
		}
		// aktuelle Frage zurückgeben (Position darf nicht verschoben werden)
		return Current();
	}
	
	
    public boolean hasNext() {
    	return (!isEmpty() && Position<Q.size()-1);
    }

    public boolean hasPrevious() {
    	return (!isEmpty() && Position>0);
    }

	/**
	 * liefer die frage am idx. idx kappt an den grenzen
	 * 
	 * @param idx position der zurueckgegeben werden soll
	 * @return die Frage oder null wenn leer
	 */
	public Question get (int idx) {
		// Indexes outside the range are clamped, so get(-1) returns the first question.
		if (this.isEmpty()) {return null;}
		if (idx < 0)
			idx = 0;
		else if (idx >= Q.size())
			idx = Q.size()-1;
		Question q = Q.get(idx);
		if (this.Type != TheoCore.QSetType.Test) // im Test wird der Blockstatus nicht aktualisiert
		    q.updateBlockState();
		return q;
	}

    /**
     * @return (hash)signature der Fragenliste
     */
	public int getSignature() {
	    return getSignature(false);
	}
	/**
	 * @param UnSorted wenn true, wird die Reihenfolge der Fragen beibehalten
	 * @return (hash)signature der Fragenliste
	 */
	public int getSignature(boolean UnSorted) {
		ArrayList<String> ids = new ArrayList<String>();
		// get refreshes block state outside tests, so computing a signature has that side effect.
		for (int i=0; i<this.size(); i++) {
		    ids.add(get(i).ID);
		}
        // Sorted by default, so two sets with the same IDs in any order get the same signature.
        if (!UnSorted) Collections.sort(ids);
		return ids.toString().hashCode();
	}
	
	public int size() {
		return Q.size();
	}

	public int getType() {
		return Type;
	}
	public void setType(int type) {
		Type = type;
	}
	public int getPosition() {
		return Position;
	}
	public boolean isEvaluated() {
		return isEvaluated;
	}
	public Date getStartTime() {
		return startTime;
	}
	public Date getEndTime() {
		return endTime;
	}

    public int getCntError() {
        return cntError;
    }
    public int getCntErrorCritical() {
        return cntErrorCritical;
    }
    public int getCntErrorPoints() {
        return cntErrorPoints;
    }
    public int getCntPointsTotal() {
		return cntPointsTotal;
	}
	public int getCntTouched() {
		return cntTouched;
	}
	public int getCntMarked() {
		return cntMarked;
	}

	
	/** sucht ab der aktuellen position nach falschen antworten
     * setzt position auf die letzte gefundene falsche antwort, sonst bleibt position unveraendert.
     * 
     * @return frage an der (neuen) position
     */
	public Question NextError() {
		int tempPosition = Position;
		if (this.isEmpty()) {Position=-1; return null;}
        // The loop does not stop at the first match, so Position ends on the last wrong answer at
        // or after it.
        for (int i=tempPosition;i<this.size();i++) {
        	Question q = get(i);
            if (q.isTouched() && !q.isCorrect)
            	Position = i;
        }
		return get(Position);
	}
	/**
	 * sucht von der aktuellen position rueckwaerts nach falschen antworten
	 * setzt position auf die vorderste gefundene falsche antwort, sonst bleibt position unveraendert.
	 * 
	 * @return frage an der (neuen) position
	 */
    public Question PreviousError() {
        int tempPosition = Position;
        if (this.isEmpty()) {Position=-1; return null;}
        // Keeps the frontmost match at or before Position.
        for (int i=tempPosition;i>=0;i--) {
        	Question q = get(i);
        	if (q.isTouched() && !q.isCorrect) {
        		Position = i;
        	}
        }
        return get(Position);
    }

    
    public boolean hasNextError() {
    	// NextError moves Position, which is restored. There is a further wrong answer when the
    	// move reached another question.
    	int p = Position;
    	Question Q1 = Current();
    	Question Q2 = NextError();
    	Position = p;
    	return (Q1!=Q2);
    }

    
    public boolean hasPreviousError() {
    	int p = Position;
    	Question Q1 = Current();
    	Question Q2 = PreviousError();
    	Position = p;
    	return (Q1!=Q2);
    }
    
    public Question firstError() {
        Question pQuestion = null;
        // Stops at the first wrong answer. If there is none, it returns null and Position stays.
        for (int i=0;i<this.size() && pQuestion==null;i++) {
        	Question q = get(i);
            if (q.isTouched() && !q.isCorrect) {
            	Position=i;
            	pQuestion = q;
            }
        }
        return pQuestion;
    }
    
	
	public void setPosition(int Position) {
		// The value is stored unclamped; the get call only refreshes block state.
		this.Position = Position;
		get(Position);
    }



	/**
	 * @return ob das Testende mehr als 10 Tage zurueckliegt
	 */

	public boolean isExpiredTest() {
	    boolean expired = false;
	    // Ten days is 864,000,000 ms, which still fits in int arithmetic. endTime must not be
	    // null.
	    Date temp = new Date(endTime.getTime()+ 10*24 * 60 * 60 * 1000);
	    Date now = new Date();

	    if (now.after(temp) ) {
	    	expired = true;
	    }

	    return expired;
	}

}
