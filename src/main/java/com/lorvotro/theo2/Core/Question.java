/*
 * Builds one exam question from an index node by reading its catalogue rows from SQLite into text
 * arrays indexed by language and variant, and holds the user's answer state. There are either
 * checkbox flags or typed numeric inputs. The constructor decodes each row through fillQuestion,
 * picks the variant from the node's counter and reorders the answers with a seed-based shuffle.
 * The user state round-trips through a semicolon-separated string, and deserialize must undo the
 * current shuffle before applying the stored one. evaluate scores the input, appends to the
 * history and reports to the index node, while updateBlockState shows or clears the solution as
 * the node's block time starts or runs out.
 */
package com.lorvotro.theo2.Core;

import android.database.Cursor;

import com.lorvotro.theo2.DAO.TheoSQLITE;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.lang.reflect.Array;
import java.util.Date;

public class Question {
	public static final int CRITICAL_ERROR_POINTS = 5;
	
	/**
	 * Catalogue number, copied from the index node; it keys the catalogue queries and the per-row
	 * decoding seeds.
	 */
	public String ID;
	
	/** Führerscheinklassen */
	public String FSK;
	/** Fehlerpunkte */
	public int errPoints;
	/** History - Falsch (F), Richtig (R) */
	public String history;
	/** Bereits ausgewertet? */
	public boolean isEvaluated;
	/** Richtig beantwortet? */
	public boolean isCorrect;
	/** Aufgabe markieren? */
	public boolean isMarked;
	/** Anzahl der Videowiedergaben */
	public int videoPlayCount;
	/**	Aufgabe angezeigt? */
	public boolean videoTaskShown;
	/** Nächste Freigabe? */
	public Date blockedTime = new Date(0);
	
	/** Mischtyp */
	public int shuffle;
	/** Angezeigte Variante */
	public int variantCurrent;
	/** Ausgewählte Variante */
	public int variantSelected;
	/** Maximale Anzahl an Varianten für diese Frage*/
	public int variantCount;
	/** IndexNode */
	protected IndexNode indexNode;
	
	/**[Language][Variant]*/
	private String[][] VarQText;
	/**[Language][Variant]*/
	private String[][] VarQAddOnText;
	/**[Language][Variant]*/
	private String[][] VarPrefixText;
	/**[Language][Variant]*/	
	private String[][] explainText;
	
	/**
	 * Indexed by variant only, because fillQuestion fills these from the default-language rows
	 * alone.
	 */
	private String[] VarPictureID;
	private String[] VarVideoID;
	
	/** Anzeige gesperrt? */
	protected boolean isBlocked;
	/*
		UserInput Daten
	*/
	public boolean[] isTrue; //erkannte Correctness
	/**
	 * Stays null unless the catalogue row has a second or third answer; it is used by every
	 * checkbox path and by swapAnswers.
	 */
	public boolean[] isChecked;
	/**
	 * Expected values and the user's typed values; both stay null when Wert1 and Wert2 are empty.
	 */
	public String[] answerValue;
	public String[] answerInput;
	
	/**
	 * Copied from the index node; Numeric and NumericPic select the typed-value scoring in
	 * evaluate and isCorrectAnswered.
	 */
	public TheoCore.QuestionType qType;
	/**[Answer][Language][Variant]*/
	private String[][][] VarAText;

	
	/**
	 * @return Fortschritt in Prozent
	 */
	public int completion() {
		// pctComplete is a fraction, so 0.456 becomes 45.6 and rounds to 46.
		return Math.round(indexNode.pctComplete*100.0f);
	}

	/**
		Objekt direkt aus DB auslesen und über IndexNode befüllen
	*/
	public Question(IndexNode node) 
		{
		Language additionalLanguage = Language.getDefaultLanguage();
		if (Theo.getAdditionalLanguage()!=null)
			additionalLanguage = Theo.getAdditionalLanguage();
		indexNode = node;		
		ID = node.ID;
		history = node.history;
		
		// Rows come in Variante order, so the n-th row read below fills variant column n-1; the
		// second query only runs when the extra language differs from the default.
		Cursor cursor	= TheoSQLITE.runSelect("select * from FSKatalog where KatalogNr='"+ID+"' and Sprache='"+Language.getDefaultLanguage().getCode()+"' order by Variante asc");
		Cursor fcursor	= null;
		
		if (!additionalLanguage.equals(Language.getDefaultLanguage()))
			fcursor	= TheoSQLITE.runSelect("select * from FSKatalog where KatalogNr='"+ID+"' and Sprache='"+additionalLanguage.getCode()+"' order by Variante asc");

		try
		{
			// With no rows, every text array stays null, and the cursors are still closed in finally.
			if (!cursor.moveToFirst())	// unknown FSK ID
				return;
			
			FSK = TheoSQLITE.getString(cursor,"FSKlassen");
			errPoints = TheoSQLITE.getInt(cursor,"Punkte");
			
			// Zahlenwerte der Antworten
			String wert1= TheoSQLITE.getString(cursor,"Wert1");
			String wert2= TheoSQLITE.getString(cursor,"Wert2");
			
			// Richtigkeitsmatrix
			int r1=TheoSQLITE.getInt(cursor,"R1");
			int r2=TheoSQLITE.getInt(cursor,"R2");
			int r3=TheoSQLITE.getInt(cursor,"R3");
			
			// Anzahl Antworten
			int count=1;
			
			// Three answers when Antwort3 is set, otherwise two when Antwort2 is set; with
			// neither, count stays 1 and isTrue/isChecked stay null, as for numeric questions.
			if (TheoSQLITE.isNotEmpty(cursor, "Antwort3"))
			{
				count=3;
				isTrue	= new boolean[] {(r1 > 0),(r2 > 0),(r3 > 0)};
				isChecked = new boolean[] {false,false,false};
			}
			else if (TheoSQLITE.isNotEmpty(cursor, "Antwort2"))
			{
				count=2;
				isTrue	= new boolean[] {(r1 > 0),(r2 > 0)};
				isChecked = new boolean[] {false,false};
			}
			// A second expected value gives two input fields, e.g. Wert1 "3" and Wert2 "5" give
			// answerValue {"3","5"} and answerInput {"",""}.
			if (wert2.length()>0)
			{
				answerValue=new String[] {wert1,wert2};
				answerInput=new String[] {"",""};
			}
			else if (wert1.length()>0)
			{
				answerValue=new String[] {wert1};
				answerInput=new String[] {""};
			}
			
			qType= node.qType;

			// maximum Number of Variants
			variantCount=node.variantCount;
			// selected and currently displayed Variant
			
			variantSelected=variantCount>0?node.cntTotal % variantCount:0;
			// The selected variant rotates with the node's total count, e.g. cntTotal 7 with 3
			// variants gives variant 1; display starts on that same variant.
			variantCurrent = variantSelected;				
			long blocked_seconds = node.blockedSecs();
			if (blocked_seconds>0)
				blockedTime = new Date(new Date().getTime()+blocked_seconds);
			else
				blockedTime = new Date(0);
				
			int lang_cnt = 1;
			if (!additionalLanguage.equals("DEU"))
				lang_cnt = 2;

			// The first index is the language slot: 0 for the default language, 1 for the extra
			// one, matching fillQuestion and getSelectedLanguage.
			VarQText        = (String[][]) Array.newInstance(String.class, lang_cnt, variantCount);
			VarQAddOnText   = (String[][]) Array.newInstance(String.class, lang_cnt, variantCount);
			VarPrefixText   = (String[][]) Array.newInstance(String.class, lang_cnt, variantCount);
			explainText     = (String[][]) Array.newInstance(String.class, lang_cnt, variantCount);

			VarPictureID    = new String[variantCount];
	        VarVideoID    	= new String[variantCount];

			// Its first dimension is the answer count, which the shuffle and getOptionCount read
			// back as VarAText.length.
			VarAText		= (String[][][]) Array.newInstance(String.class, count, lang_cnt, variantCount);
			/* Fragen, Antworten,passende Erklärungen*/
			int col=0;
			// Both cursors advance in step, one row per variant; if the default cursor runs out
			// the loop stops, and any unfilled entries stay null for getVariant to fall back from.
			fillQuestion(cursor,col,Language.getDefaultLanguage().getCode());
			if (fcursor!=null && fcursor.moveToFirst())
				{
				fillQuestion(fcursor,col,additionalLanguage.getCode());
				}
			for (col=1;col<variantCount;col++)
				{
				if (cursor.moveToNext())
					{
					fillQuestion(cursor,col,Language.getDefaultLanguage().getCode());
					if (fcursor!=null && fcursor.moveToNext())
						fillQuestion(fcursor,col,additionalLanguage.getCode());
					}
				else
					break;

				}
			if (count>1)
			{
				// Adding cntTotal to the node's seed gives a different answer order as the total
				// count grows; shuffleAnswers reduces it to a valid range.
				shuffle=node.shuffleSeed+node.cntTotal;
				shuffleAnswers();
			}

		}
		catch (Exception ex)
		{TheoLog.exception(Log_Channel.DATABASE, ex);TheoLog.error(Log_Channel.DATABASE, "cursor ="+cursor);TheoLog.error(Log_Channel.DATABASE, "fcursor ="+fcursor);}
		finally
		{
			// Closed in finally so both cursors are released even when reading fails or finds no row.
			if(cursor != null)
			{
				cursor.close();
			}

			if(fcursor != null)
			{
				fcursor.close();
			}
		}
	}
	
	private void fillQuestion(Cursor cursor,int variant,String language) {
		// Any language code other than the default's goes to slot 1.
		int i_lang = language.equals(Language.getDefaultLanguage().getCode())?0:1;
		// One seed per question, language and variant decodes every text column of this row.
		int seed = TheoSQLITE.createSeedKey(ID, language, variant);
		VarQText[i_lang][variant]=TheoSQLITE.getEncryptedString(cursor,"Frage",seed);
		VarQAddOnText[i_lang][variant]=TheoSQLITE.getEncryptedString(cursor,"FrageZusatz",seed);
		VarPrefixText[i_lang][variant]=TheoSQLITE.getEncryptedString(cursor,"Vortext",seed);
		explainText[i_lang][variant]=TheoSQLITE.getEncryptedString(cursor,"Kommentar",seed);
		
		// Only variant 0 (or lower) gets the English explanation when its own is empty; the
		// English row is decoded with an English seed, and the note is appended while
		// Theo.cntTotalQuestions is below 100.
		if (explainText[i_lang][variant].length()==0 && variant<=0)
		{			
			Cursor engCursor=TheoSQLITE.runSelect("select * from FSKatalog where KatalogNr='"+ID+"' and Sprache='ENG' AND Variante<=0");
			TheoLog.debug(Log_Channel.THEOCORE, "englischen Kommentar gefunden :"+engCursor.getCount());
			engCursor.moveToFirst();
			String explText = TheoSQLITE.getEncryptedString(engCursor,"Kommentar",TheoSQLITE.createSeedKey(ID, "ENG", variant));
			if(Theo.cntTotalQuestions<100){
				explText += "<br><br>(explanation available only in German and English)";
			}
			explainText[i_lang][variant] = explText;
			if(engCursor != null)
			{
				engCursor.close();
			}
		}
		// Answer i is read from column Antwort(i+1), once for each answer slot created in the
		// constructor.
		for (int i_ans=0;i_ans<VarAText.length;i_ans++)		
			VarAText[i_ans][i_lang][variant]=TheoSQLITE.getEncryptedString(cursor,"Antwort"+(i_ans+1),seed);
		
		/***sprachunabhängig, nur aus der Standardsprache**/
		if (i_lang==0)
			{
				// Picture and video numbers are language-independent, so only the default-language
				// row supplies them.
				VarPictureID[variant]=TheoSQLITE.getString(cursor,"BildNr");
				VarVideoID[variant]=TheoSQLITE.getString(cursor,"FilmNr");
			}
	}


	/**
	 * Fields in order: 0 ID, 1 history, 2 evaluated, 3 correct, 4 marked, 5 blocked, 6 checkbox
	 * digits, 7-8 inputs, 9 shuffle, 10 current variant, 11 selected variant, 12 video plays, 13
	 * task shown, 14 block time.
	 */
	public String serialize() {
		String tmp;
		tmp = ID + ";";
		tmp += history + ";";
		tmp += (isEvaluated)?"1;":"0;";
		tmp += (isCorrect)?"1;":"0;";
		tmp += (isMarked)?"1;":"0;";
		tmp += (isBlocked)?"1;":"0;";
		// Digits follow the current shuffled positions, e.g. "010" when only the second shown box
		// is checked.
		if (isChecked!=null){for (boolean b : isChecked) tmp += (b)?"1":"0";}
		tmp+=";";
		tmp += ((answerInput!=null && answerInput.length>0)?answerInput[0]:"") + ";";
		tmp += ((answerInput!=null && answerInput.length>1)?answerInput[1]:"") + ";";
		tmp += this.shuffle+";";
		tmp += this.variantCurrent+";";
		tmp += this.variantSelected+";";
		tmp += this.videoPlayCount+";";
		tmp += this.videoTaskShown?"1;":"0;";
		tmp += Theo.serializeDateTime(blockedTime);
		return tmp;
	}

	public void deserialize(String serialized) {
		String[] data = serialized.split(";");
		// Fewer than 14 fields leaves the object untouched; a missing field 14 only resets the
		// block time through the catch below.
		if (data.length<14) //flawed data
			return;
		// Undo the current permutation first so that the stored shuffle below starts from
		// catalogue order instead of composing with this one.
		undoShuffleAnswers();
		history = data[1];
		isEvaluated = (data[2].equals("1"))?true:false;
		isCorrect = (data[3].equals("1"))?true:false;
		isMarked = (data[4].equals("1"))?true:false;
		isBlocked = (data[5].equals("1"))?true:false;

		try
		{
			shuffle = Integer.parseInt(data[9]);
		}
		catch(NumberFormatException e)
		{
			shuffle = 0;
		}
		shuffleAnswers();
		
		try
		{
			variantSelected = Integer.parseInt(data[11]);
		}
		catch(NumberFormatException e)
		{
			variantSelected = 0;
		}
		
		String s = data[6];
		// The digits are read after the stored shuffle is applied, so they land on the same shown
		// positions; only '1' sets a box, and surplus digits are ignored.
		if (isChecked!=null && s!="")
			for (int i=0;i<isChecked.length && i<s.length();i++)
				isChecked[i] = (s.charAt(i)=='1')?true:false;
		if (answerInput!=null && answerInput.length>0)
			answerInput[0] = data[7];
		if (answerInput!=null && answerInput.length>1)
			answerInput[1] = data[8];
		
		try
		{
			variantCurrent = Integer.parseInt(data[10]);
		}
		catch(NumberFormatException e)
		{
			variantCurrent = 0;
		}
		
		try
		{
			videoPlayCount = Integer.parseInt(data[12]);
		}
		catch(NumberFormatException e)
		{
			videoPlayCount = 0;
		}
		this.videoTaskShown = data[13].equals("1");
		try
		{
			blockedTime = Theo.deserializeDateTime(data[14]);
		}
		catch(Exception e)
		{
			blockedTime = new Date(0);
		}
	}

	public void switchVariant(int variant) {
		this.variantSelected = variant;
		
	}

	public void switchVariant(String beautifiedSelection) {
		// The first letter becomes a zero-based index, e.g. "b" becomes 'B'-65 = 1; nothing here
		// checks it against variantCount.
		this.switchVariant(beautifiedSelection.toUpperCase().charAt(0)-65);
		
	}

	/**
	 * Falls back to variant 0 when the selected entry is null or empty, and gives "" when variant 0
	 * is missing too (a second language whose catalogue lacks the question). variantSelected must
	 * be below ref.length.
	 */
	private String getVariant(String[] ref) {
		String result=ref[0]!=null?ref[0]:"";
		if (ref[this.variantSelected]!=null && ref[this.variantSelected].length()>0)
			result=ref[this.variantSelected];
		return result;
	}

	private void shuffleAnswers(){
		// Three answers allow values 0..5, each a distinct order: from ABC, 0 ABC, 1 BAC, 2 CBA, 3
		// CAB, 4 ACB, 5 BCA; two answers allow only 0 or 1.
		int max = (VarAText.length==3)?6:2;
		shuffle %= max;
		if ((shuffle & 1)>0)
			swapAnswers(0,1);
		if ((shuffle & 2)>0)
			swapAnswers(0,2);
		if ((shuffle & 4)>0)
			swapAnswers(1,2);

	}
	
	private void undoShuffleAnswers(){
		// The same swaps are applied in reverse order; each swap is its own inverse, so this
		// restores catalogue order.
		int max = (VarAText.length==3)?6:2;
		shuffle %= max;
		if ((shuffle & 4)>0)
			swapAnswers(1,2);
		if ((shuffle & 2)>0)
			swapAnswers(0,2);
		if ((shuffle & 1)>0)
			swapAnswers(0,1);
	}
	/**
	 * The texts for all languages and variants, the correctness flag and the checked flag move
	 * together, so a selection stays with its answer.
	 */
	private void swapAnswers(int answerA,int answerB){
		String[][] temp = VarAText[answerA];
		VarAText[answerA] = VarAText[answerB];
		VarAText[answerB] = temp;
		boolean swapFlag = isTrue[answerA];
		isTrue[answerA] = isTrue[answerB];
		isTrue[answerB] = swapFlag;
		swapFlag = isChecked[answerA];
		isChecked[answerA] = isChecked[answerB];
		isChecked[answerB] = swapFlag;
	}

	/**
	 * A checkbox question counts as touched once any box is checked; a numeric one counts only
	 * when every input field is non-empty.
	 */
	public boolean isTouched() {
		if(isChecked != null)
		{
			for (boolean b : isChecked)
				if (b)
					return true;
			return false;
		}
		else if(answerInput != null)
		{
			for(String s : answerInput)
			{
				if(s.length() == 0)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public int getBlockedSeconds() {
		// The remaining time is truncated to whole seconds; a past time or the default Date(0)
		// gives 0.
		if (this.blockedTime.getTime()>new Date().getTime())
			return (int)((this.blockedTime.getTime()-new Date().getTime())/1000);			
		else
			return 0;
	}

	public boolean evaluate() {
		// Once evaluated, the result is read from the last history letter instead of being
		// recomputed and appended again.
		if (isEvaluated)
			return history.length()>0 && history.charAt(history.length()-1)=='R';

		isCorrect=true;
		if (qType==TheoCore.QuestionType.Numeric||qType==TheoCore.QuestionType.NumericPic)
			{for (int i=0;i<answerInput.length;i++)				
				{
				float user=1;
				float ref = 2;
				try
				{
					// A comma is accepted as the decimal separator, so "3,5" parses as 3.5; values
					// are compared with exact float equality.
					user=Float.parseFloat(answerInput[i].replace(",", "."));
					ref = Float.parseFloat(answerValue[i].replace(",", "."));
				}
				catch (NumberFormatException e)
				{
					user=1;
				}
				// Any single wrong field makes the whole question wrong.
				isCorrect&= (user==ref);
				}
			}
		else
			{for (int i=0;i<isChecked.length;i++)
				{isCorrect&=(isChecked[i]==isTrue[i]);}
			}
		history +=(!isCorrect)?'F':'R'; 
		isEvaluated=true;
		// The local history always records the result, but the index node is only updated for
		// touched questions and when Theo.allowIndexUpdate is set.
		if (isTouched() && Theo.allowIndexUpdate)
			indexNode.updateHistory(isCorrect);
		if (indexNode!=null && isTouched())
			indexNode.clearFromServerUnit();
		return isCorrect;
	}

	/**
	 * Filling in the correct answers and marking the question evaluated shows the solution, and
	 * evaluate will no longer rescore it.
	 */
	private void block() {
		isEvaluated = true;
		isBlocked = true;
		if (isChecked!=null)
		for(int i=0;i<isChecked.length;i++)
			this.isChecked[i] = this.isTrue[i];
		
		if (answerInput!=null)
		for (int i=0;i<answerInput.length;i++)
			this.answerInput[i]=this.answerValue[i];
	}

	/**
	 * Clears all input and the evaluated flag so that the question can be answered afresh.
	 */
	private void unblock() {
		isEvaluated = false;
		isBlocked = false;
		if (isChecked!=null)
		for(int i=0;i<isChecked.length;i++)
			this.isChecked[i] = false;
		if (answerInput!=null)
		for (int i=0;i<answerInput.length;i++)
			this.answerInput[i]="";
	}

	protected void updateBlockState() {
		// Blocks only while time remains and the question has not been evaluated, and unblocks
		// once the time has run out.
		if (!isBlocked && getBlockedSeconds()>0 && !isEvaluated)
			block();
		else if (isBlocked &&  getBlockedSeconds()<=0)
			unblock();		
	}

	/**
	 * true adds the node to the shortlist and false removes it; the index's result is returned.
	 */
	public boolean shortlist(boolean action) {
		if (action)
			return Theo.Index.shortlist_add(this.indexNode);
		else
			return Theo.Index.shortlist_remove(this.indexNode);			
	}

	public boolean isShortlisted() {
		return indexNode.isShortlisted;
	}

	private int getSelectedLanguage() {
		// Returns the slot that fillQuestion used for non-default languages whenever the selected
		// language is not the default.
		return (!Theo.getLanguageSelected().equals(Language.getDefaultLanguage()))?1:0;
	}
	
	public String getQuestionText()
	{
		return getVariant(this.VarQText[getSelectedLanguage()]);
	}
	public String getQuestionTextAddon()
	{
		return  getVariant(this.VarQAddOnText[getSelectedLanguage()]);
	}
	public String getAnswerPrefix()
	{
		return getVariant(VarPrefixText[getSelectedLanguage()]);
	}
	
	public String getAnswerText(int index)
	{
		return getVariant(VarAText[index][getSelectedLanguage()]);		
	}
	
	public String getAnswerText()
	{
		return getVariant(VarAText[0][getSelectedLanguage()]);		
	}
	
	public String getExplainText()
	{
		// An empty result in the selected language falls back to the default-language
		// explanations.
		String result = getVariant(explainText[getSelectedLanguage()]);
		if (result.length()==0)
			result= getVariant(explainText[0]);
		return result;
	}
		
	public String getPictureID()
	{
		return getVariant(this.VarPictureID);
	}
	public String getVideoID()
	{
		return getVariant(this.VarVideoID);
	}
	
	public int getOptionCount()
	{
		return this.VarAText.length;
	}
	
	public String getKatalogNr()
	{
		return this.indexNode.ID;
	}

	public boolean hasPicture()
	{
		return (getPictureID()!=null && getPictureID().length()>0);
	}
	
	public boolean hasVideo()
	{
		return (getVideoID()!=null && getVideoID().length()>0);
	}
	
	/**
	 * Base questions get the base abbreviation, and a single selected class gives its own name;
	 * under ALLCLASS it joins every matching class of Theo.getFSK(), e.g. "A,B" after the trailing
	 * comma is cut.
	 */
	public String getLicenseClassString() {
		String result="";
		if (indexNode.isBaseStuff())
			{
			
			result =LicenseClass.BASECLASS.getAbrevation();
			}
		else
			{
			if (!Theo.FSSelected.equals(LicenseClass.ALLCLASS))
				result = Theo.FSSelected.toString();
			else
				{
				for (LicenseClass fs : Theo.getFSK())
					{
					if (indexNode.FSK.contains(fs))
						result+=fs.getName()+",";					
					}
				if (result.length()>0)
					result = result.substring(0,result.length()-1);
				}
		}
		return result;
	}

	public String getHistory() {
		return history;
	}

	/**
	 * Scores one box or input field on its own, and an index beyond the answers counts as wrong;
	 * numeric parsing works as in evaluate.
	 */
	public boolean isCorrectAnswered(int checkBox)
	{
		boolean correct = true;
		if (this.qType==TheoCore.QuestionType.Numeric|| this.qType==TheoCore.QuestionType.NumericPic)
			{
			if (checkBox>=this.answerValue.length)
				return false;
				float user=1;
				float ref = 2;
				try
				{
					user=Float.parseFloat(answerInput[checkBox].replace(",", "."));
					ref = Float.parseFloat(answerValue[checkBox].replace(",", "."));
				}
				catch (NumberFormatException e)
				{
					user=1;
				}
				correct= (user==ref);
			}
		else
			{
			if (checkBox>=this.isTrue.length)
				return false;
			else
				correct = (isChecked[checkBox]==this.isTrue[checkBox]);
			}
		return correct;
	}

	public String[] getVarPictures() {
		// Returns the internal array itself, so changes made by a caller show up in this question.
		return this.VarPictureID ;
	}

	public String[] getVarVideos() {
		return VarVideoID;
	}

	public boolean isBaseStuff() {
		return this.indexNode.isBaseStuff();
	}

	public boolean toggle_mark() {
		isMarked = !isMarked;
		return isMarked;
	}

	public int getTopic() 
		{		
		return indexNode.getTopic();
		}	
}
