/*
 * Holds the shared codes of the core as enums and as classes of int constants: question, learn and
 * activation kinds, set types, test outcomes, resolution, index slots for subsets and states, and
 * content selection.
 */
package com.lorvotro.theo2.Core;

/**
 *
 * diese klasse stellt einfache Statu dar, 
 * wie zum Beispiel den Typ des Questionsets oder den Teststatus
 * 
 */
public class TheoCore {

public enum QuestionType{Text,Picture,Video,Numeric,NumericPic};

public enum LearnMode{ Automatic, ErrorsFirst}

// ErstErwerb, Erweiterung
public enum Erwerb { ERSTERWERB, ERWEITERUNG }

public enum ActivationState{DEMO,FULL,EXPIRED,PROVISIONAL,INVALIDATED}

/**
 * QuestionSet keeps these values in its int Type field; for Test sets, updateSummary counts wrong
 * questions as errors even when they were never answered.
 */
public class QSetType{
    public static final int Exercise=0;
    public static final int Test=1;
    public static final int Topic=2;
}
    
/**
 * QuestionSet.testResult starts as Failed and is only recomputed for Test sets once they are
 * evaluated.
 */
public class TestStatus {
	public static final int Failed=0;
	public static final int ScrapedThrough=1;
	public static final int Passed=2;
}
    
    public class Resolution {
        public static final int lores=0;
        public static final int hires=1;
        public static final int UNKNOWN=-1;
    }

/**
 * Subsets einer Fragenmenge
 */
public class INSubset{
    public static final int AllTopics=0;
    public static final int Numeric=11;
    public static final int Shortlist=10;
    /**
     * Size is one above the highest index listed here, 12.
     */
    public static final int Size=13;
    public static final int Video=12;
}
    
/**
 * Status indizies
 */
public class INState{
	public static final int Total=0;	
	public static final int F=1;	
	public static final int P0=2;	
	public static final int P33=3;
	public static final int P50=4;
	public static final int P66=5;	
	public static final int P100=6;	
	public static final int Completion=7;	
	/**
	 * Size is one above the highest index listed here, Completion at 7.
	 */
	public static final int Size=8;	
}

public class ContentSelection {
    public static final int OLD = -1;
    public static final int UNKNOWN = 0;
    public static final int NEW = 1;
}


}
