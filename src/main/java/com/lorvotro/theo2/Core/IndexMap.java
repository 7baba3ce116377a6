/*
 * Builds and manages a sorted map from catalog number to IndexNode, which holds learning progress
 * for each driving-theory question. The constructor fills it from the FSKatalog table for the
 * selected licence classes. Three factories turn filtered subsets into QuestionSets: exercise
 * units sorted by a comparator chosen by learn mode, last-mile units, and exam-style test units
 * picked by error-point balancing. Other methods persist progress as text lines, apply server sync
 * data and targets, manage a 30-entry shortlist, and compute per-topic statistics. The block_index
 * flag serialises sorting against sync updates.
 */
package com.lorvotro.theo2.Core;

import android.database.Cursor;

import com.lorvotro.theo2.DAO.TheoSQLITE;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class IndexMap extends TreeMap<String, IndexNode> {

    /**
     * Set while exercise sorting or updateFromSync rewrites node state; other writers wait for it
     * via waitfor_unblock_index.
     */
    private boolean block_index = false;

    /**
     * Runs one grouped query under the database lock and puts one node per catalog number.
     * fsExtension is passed through to every node.
     */
    public IndexMap(List<LicenseClass> fsk, boolean fsExtension) {
        int contentSelection = Theo.getContentSelection();
        String fsk_sql = "select *,count(*) as VariantenAnzahl from FSKatalog where Sprache='DEU' and ";
        // A content selection of 0 falls back to the default; -1 selects rows with alt_neu <= 0,
        // any other value rows with alt_neu >= 0.
        int cs = contentSelection != 0 ? contentSelection : Theo.getDefaultContentSelection();
        fsk_sql += ((cs == -1) ? "alt_neu <= 0" : "alt_neu >= 0") + " and (";
        for (LicenseClass lc : fsk) {
            // Null or unnamed classes add no clause; if none is added the filter ends up as "(0 )"
            // and the query returns no rows.
            if (lc == null || lc.getName().length() <= 0) {
                continue;
            }
            if (lc.isMofa()) {
                fsk_sql += "(FSKlassen like '%,Mofa,%') or ";
            } else {
                // Patterns require the class to be enclosed in commas, so '%,C,%' does not match a
                // row listing only ",C1,"; every non-Mofa class also pulls in rows marked G.
                fsk_sql += "(FSKlassen like '%,G,%' or FSKlassen like '%," + lc + ",%') or ";
            }
        }
        // The trailing "0" ends the dangling "or" without matching anything. GROUP BY gives one
        // row per catalog number, with count(*) as the number of variant rows and the other
        // columns taken from one row of the group.
        fsk_sql = fsk_sql + "0 ) GROUP by KatalogNr ORDER by KatalogNr asc";
        TheoSQLITE.lock();
        Cursor q = TheoSQLITE.runSelect(fsk_sql);
        String lastKnr = "";
        try {
            while (q.moveToNext()) {
                String knr = TheoSQLITE.getString(q, "KatalogNr");
                String fsklassen = TheoSQLITE.getString(q, "FSKlassen");
                int points = TheoSQLITE.getInt(q, "Punkte");
                int segment_count = TheoSQLITE.getInt(q, "VariantenAnzahl");
                TheoCore.QuestionType qType = IndexNode.getType(
                        TheoSQLITE.getString(q, "FilmNr"),
                        TheoSQLITE.getString(q, "BildNr"),
                        TheoSQLITE.getString(q, "Wert1"));
                if (lastKnr != knr) {
                    put(knr, new IndexNode(knr, fsklassen, points, segment_count, qType, fsExtension));
                }
                lastKnr = knr;
            }
        } catch (Exception ex) {
            TheoLog.error(Log_Channel.DATABASE,"cursor =" + q);
        }
        q.close();
        TheoSQLITE.unlock();
    }

    /**
     * Polls every 10 ms for at most 100 rounds (about one second), then returns even if the flag
     * is still set; an interrupt is ignored and counts as a round.
     */
    private void waitfor_unblock_index() {
        int i=0;
        while (block_index && i<100) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            i++;
        }
    }

    /**
     * Replaces each fresh node whose ID also exists in oldIndex by the old node object itself, so
     * all of that node's fields come from the old index. Old IDs missing here are dropped, new IDs
     * keep their fresh nodes. Returns this for chaining.
     */
    public IndexMap mergeFromOldIndex(IndexMap oldIndex) {
        for (IndexNode on : oldIndex.values()){
            if (this.containsKey(on.ID)) {
                put(on.ID, on);
            }
        }
        return this;
    }

    /**
     * Writes a header line "TheoCoreVersion;timestamp" followed by whatever each node appends, in
     * ascending key order; the buffer is pre-sized at 30 characters per node.
     */
    public String serialize() {
        long t = System.nanoTime();
        StringBuffer sb = new StringBuffer(this.size()*30);
        sb.append(Theo.TheoCoreVersion + ";" + Theo.serializeDateTime(new Date()) + "\n");
        for (IndexNode n : this.values()) {
            this.get(n.ID).serialize(sb);
        }
        TheoLog.debug(Log_Channel.INIT,"duration =" + (System.nanoTime() - t) + " nanoseconds");
        return sb.toString();
    }

    /**
     * Reads text in the serialize layout: the header line is skipped, and each further line is
     * handed to the node whose key equals its first ';' field. Unknown keys are ignored, and input
     * with fewer than two lines changes nothing.
     */
    public void deserialize(String sIndex) {
        TheoLog.debug(Log_Channel.INIT,"");
        long t = System.currentTimeMillis();
        String[] sIndexLines = sIndex.split("\n");
        if (sIndexLines.length < 2) return;
        String version = sIndexLines[0].split(";")[0];
        for (int i = 1; i < sIndexLines.length; i++) {
            String q = sIndexLines[i].split(";")[0];
            if (this.containsKey(q)) {
                this.get(q).deserialize(sIndexLines[i]);
            }
        }
        TheoLog.debug(Log_Channel.INIT,"duration =" + (System.currentTimeMillis() - t) + " ms");
    }

    /**
     * Walks the nodes of Theo.Index, not necessarily this map, and passes the parameters to each
     * node unchanged.
     */
    public void createRandomHistory(int minCount, int maxCount, int pctRight, int deltafact) {
        for (IndexNode n : Theo.Index.values()) {
            n.createRandomHistory(minCount, maxCount, pctRight, deltafact);
        }
    }

    public List<IndexNode> createSubset(List<LicenseClass> fsk, int topic) {
        return createSubset(fsk, topic, Integer.MAX_VALUE);
    }

    /**
     * Returns nodes in key order that match the classes and the topic filter, stopping additions
     * once Size nodes are collected. A plain topic number is matched against the third ID
     * character, so topic 3 selects IDs like "1.3.xx"; the special constants select all nodes,
     * shortlisted ones, numeric answers (with or without picture) or videos.
     */
    public List<IndexNode> createSubset(List<LicenseClass> fsk, int topic, int Size) {
        List<IndexNode> SubIndex = new ArrayList<>();
        TheoLog.debug(Log_Channel.THEOCORE,"topic = " + topic);
        TheoLog.debug(Log_Channel.THEOCORE,"fsk = " + fsk);
        TheoLog.debug(Log_Channel.THEOCORE,"maxsize = " + Size);
        for (IndexNode n : this.values()) {
            if (
                    SubIndex.size() < Size &&
                            n.matchesFSK(fsk) && (topic == TheoCore.INSubset.AllTopics ||
                            n.ID.charAt(2) == (char) ((int) '0' + topic) ||
                            (topic == TheoCore.INSubset.Shortlist && n.isShortlisted) ||
                            (topic == TheoCore.INSubset.Numeric && (n.qType == TheoCore.QuestionType.Numeric || n.qType == TheoCore.QuestionType.NumericPic)) ||
                            (topic == TheoCore.INSubset.Video && n.qType == TheoCore.QuestionType.Video))) {
                SubIndex.add(n);
            }
        }
        return SubIndex;
    }

    /**
     * For topics other than 0, takes at most 15 matching nodes of that topic, 5 when Mofa is among
     * the classes, and 30 for topic 10 whatever the classes. Topic 10 also takes shortlisted
     * nodes, 11 numeric ones, 12 videos.
     */
    private List<IndexNode> createRestrictedSubset(List<LicenseClass> fsk, int topic) {
        List<IndexNode> SubIndex = new ArrayList<>();
        if (topic != 0) {
            int nr = 15;
            if (LicenseClass.containsMofa(fsk)) {
                nr = 5;
            }
            if (topic == 10) {
                nr = 30;
            }
            for (IndexNode n : this.values()) {
                if (n.matchesFSK(fsk) &&
                        SubIndex.size() < nr &&
                        (n.ID.charAt(2) == (char) ((int) '0' + topic) ||
                                (topic == 10 && n.isShortlisted) ||
                                (topic == 11 && (n.qType == TheoCore.QuestionType.Numeric || n.qType == TheoCore.QuestionType.NumericPic)) ||
                                (topic == 12 && n.qType == TheoCore.QuestionType.Video))) {
                    SubIndex.add(n);
                }
            }
        }
        // For topic 0, takes the first 50 matching nodes whose ID starts with '1' and sorts at or
        // after firstFrei, plus up to nrMax nodes starting with '2' (50, or none when Mofa is
        // included).
        if (topic == 0) {
            String firstFrei = "1.1.02-000";
            int nrMax = 50;
            if (LicenseClass.containsMofa(fsk)) {
                firstFrei = "1.1.01-000";
                nrMax = 0;
            }
            int nr1 = 0;
            int nr2 = 0;
            for (IndexNode n : this.values()) {
                if (n.matchesFSK(fsk)) {
                    if (n.ID.charAt(0) == '1' && n.ID.compareTo(firstFrei) >= 0 && nr1 < 50) {
                        SubIndex.add(n);
                        nr1++;
                    }
                    if (n.ID.charAt(0) == '2' && nr2 < nrMax) {
                        SubIndex.add(n);
                        nr2++;
                    }
                }
            }
        }
        return SubIndex;
    }

    /**
     * Holds the database lock for the whole build. With full activation the subset is unlimited;
     * otherwise a topic gives at most 5 nodes and topic 0 reuses the nodes of a freshly generated
     * test unit. The sorted list is cut to Length questions, e.g. Length 20 with 12 nodes yields
     * 12.
     */
    public QuestionSet createExerciseUnit(TheoCore.LearnMode learnMode, LicenseClass fsk, int topic, int Length) {
        TheoLog.debug(Log_Channel.THEOCORE,"start");
        long t = System.currentTimeMillis();
        TheoSQLITE.lock();
        List<LicenseClass> fsk_inc = Theo.addGrundstoff(fsk);
        List<IndexNode> SubIndex;
        if (Theo.Activation == TheoCore.ActivationState.FULL) {
            SubIndex = createSubset(fsk_inc, topic);
        } else {
            if (topic != 0) {
                SubIndex = createSubset(fsk_inc, topic, 5);
            } else {
                QuestionSet qE = createTestUnit(fsk, false);
                SubIndex = new ArrayList<>();
                for (Question q : qE.Q) {
                    SubIndex.add(q.indexNode);
                }
            }
        }
        TheoLog.debug(Log_Channel.THEOCORE,"SubIndex.size() = " + SubIndex.size());
        // Sorting reads node fields that updateFromSync rewrites, so the flag is taken around the
        // sort.
        waitfor_unblock_index();
        block_index = true;

        switch (learnMode) {
            case ErrorsFirst:
                Collections.sort(SubIndex, new error_first());
                break;
            default:
                Collections.sort(SubIndex, new autoMode());
                break;
        }

        block_index = false;
        int min = Math.min(Length, SubIndex.size());
        List<Question> Q = new ArrayList<>();
        for (int i = 0; i < min; i++) {
            Q.add(new Question(SubIndex.get(i)));
        }
        QuestionSet QS = new QuestionSet(Q);
        QS.Type = TheoCore.QSetType.Exercise;
        QS.FSK = fsk;
        QS.FSExtension = Theo.FSExtension;
        QS.DBVersion=Theo.getDatabaseVersion();
        TheoSQLITE.unlock();
        return QS;
    }


    /**
     * Without full activation this returns a normal test unit. Otherwise all matching nodes are
     * sorted by lastMile, and the leading run of unlearned or server-unit nodes forms the unit.
     */
    public QuestionSet createLastMileUnit(LicenseClass fsk) {
        if (Theo.Activation != TheoCore.ActivationState.FULL) {
            return createTestUnit(fsk, false);
        }
        TheoLog.debug(Log_Channel.QUESTIONSET,"create LASTMILE-Unit");
        TheoSQLITE.lock();
        List<LicenseClass> fsk_inc = Theo.addGrundstoff(fsk);
        List<IndexNode> SubIndex = createSubset(fsk_inc,0);
        long t = System.currentTimeMillis();
        // If the lastMile sort throws, the exception is logged and the list is sorted again with
        // autoMode, so a unit is still produced.
        try {
            Collections.sort(SubIndex, new lastMile());
        } catch (Exception ex) {
            TheoLog.exception(Log_Channel.THEOCORE,ex);
            Collections.sort(SubIndex, new autoMode());
        }
        TheoLog.debug(Log_Channel.THEOCORE," sort : " + (System.currentTimeMillis() - t) + " ms");

        // ermittle Umfang: führende ungelernte bzw. Server-Segmente, höchstens 30; gibt es keine, dann 30 (bzw. alle, wenn weniger)
        int umfang = 0;
        while (
                umfang < Theo.QSetStdSize && umfang < SubIndex.size() &&
                (SubIndex.get(umfang).pctComplete < 1 ||
                Theo.ServerUnit.contains(SubIndex.get(umfang).ID))
        ) {
            umfang++;
        }
        if (umfang == 0) {
            umfang = Math.min(Theo.QSetStdSize, SubIndex.size());
        }

        List<Question> Q = new ArrayList<>();
        for (int i = 0; i < umfang; i++){
            Question q_new = new Question(SubIndex.get(i));
            // The block time is reset to the epoch before the block state is recomputed.
            q_new.blockedTime = new Date(0);
            q_new.updateBlockState();
            Q.add(i,q_new);
        }
        QuestionSet QS = new QuestionSet(Q);
        QS.Type = TheoCore.QSetType.Exercise;
        QS.FSK = fsk;
        QS.FSExtension = Theo.FSExtension;
        QS.DBVersion=Theo.getDatabaseVersion();
        TheoSQLITE.unlock();
        return QS;
    }

    /**
     * Picks a base part and an extra part by error points. A full test takes 20 base questions
     * worth 77 points; an extension test (forced for upgrade classes) takes 10 worth 39. The extra
     * part defaults to 10 questions worth 33; C, D, C1/CE and D1 change its size and target, and
     * Mofa uses 15 base for 54 points and 5 extra for 15.
     */
    public QuestionSet createTestUnit(LicenseClass fsk, Boolean fse) {
        TheoLog.debug(Log_Channel.THEOCORE,"start ");
        long t = System.currentTimeMillis();
        if (fsk.isUpgrade()) {
            fse = true;
        }
        boolean fullTest = !fse;
        int QnLengthPHP = 10;
        int QnLength = fullTest ? 20 : 10;
        int MinPoints = fullTest ? 77 : 39;
        int MinPHP = 66;
        switch (fsk.getName().toUpperCase()) {
            case "C":
                QnLengthPHP = 27;
                MinPHP = 89;
                break;
            case "D":
                QnLengthPHP = 30;
                MinPHP = 99;
                break;
            case "C1":
            case "CE":
                QnLengthPHP = 20;
                break;
            case "D1":
                QnLengthPHP = 25;
                MinPHP = 82;
                break;
            case "MOFA":
                MinPoints = 54;
                QnLengthPHP = 5;
                QnLength = 15;
                MinPHP = 15;
                break;

            default:
                MinPHP = 33;
                break;
        }

        TheoLog.debug(Log_Channel.THEOCORE,"1.Schritt ");
        List<LicenseClass> fsk_inc = Theo.addGrundstoff(fsk);
        List<IndexNode> SubIndex = createSubset(fsk_inc, 0);
        boolean isRestricted = Theo.Activation != TheoCore.ActivationState.FULL;
        // Only with full activation are the candidates ordered new_first; otherwise they keep key
        // order.
        if (!isRestricted)Collections.sort(SubIndex, new new_first());
        int lBase = 0;
        int lExtra = 0;
        for (int i = 0; i < SubIndex.size(); i++) {
            if (SubIndex.get(i).isBaseStuff()) lBase++;
            else lExtra++;
        }
        TheoLog.debug(Log_Channel.THEOCORE,"2.Schritt ");
        // getTestSubIndex removes the nodes it takes from SubIndex, so the base call must run
        // before the extra call, and after both SubIndex is empty.
        IndexNode[] basePool = getTestSubIndex(SubIndex, isRestricted, lBase, true);
        IndexNode[] extraPool = getTestSubIndex(SubIndex, isRestricted, lExtra, false);


        TheoLog.debug(Log_Channel.THEOCORE,"3.Schritt ");
        ArrayList<IndexNode> baseSet = getTestSet(QnLength, MinPoints, basePool);
        List<IndexNode> extraSet = getTestSet(QnLengthPHP, MinPHP, extraPool);


        TheoLog.debug(Log_Channel.THEOCORE,"4.Schritt ");

        //Zusatzfragen für Mofa nicht erforderlich
        if (!fsk.isMofa()) {
            // Up to two video questions overall are swapped in, each replacing the first non-video
            // node with the same error points in its own part, at the same position, so point
            // totals stay unchanged. A video is used only if blocked for under 30 seconds.
            SubIndex = createSubset(fsk_inc, TheoCore.INSubset.Video);
            if (!isRestricted) Collections.sort(SubIndex, new new_first());
            int newPHP = 0;
            for (int i = 0; i < SubIndex.size(); i++) {
                IndexNode n = SubIndex.get(i);
                List<IndexNode> targetSet = extraSet;
                if (n.isBaseStuff()) targetSet = baseSet;
                for (int cnt = 0; cnt < targetSet.size(); cnt++) {
                    IndexNode v = targetSet.get(cnt);
                    if (v.errPoints == n.errPoints && v.qType != TheoCore.QuestionType.Video && n.blockedSecs() < 30) {
                        int index = targetSet.indexOf(v);
                        targetSet.add(index, n);
                        targetSet.remove(v);
                        newPHP++;
                        break;
                    }
                }
                if (newPHP >= 2) {
                    break;
                }
            }
        }

        // The final order is the base part, then the extra part; every question is unblocked.
        baseSet.addAll(extraSet);
        List<Question> questions = new ArrayList<>();
        for (int i = 0; i < baseSet.size(); i++) {
            TheoLog.debug(Log_Channel.THEOCORE,"id = " + baseSet.get(i));
            Question q_new = new Question(baseSet.get(i));
            q_new.blockedTime = new Date(0);
            q_new.isBlocked = false;
            questions.add(q_new);
        }
        QuestionSet QS = new QuestionSet(questions);
        QS.Type = TheoCore.QSetType.Test;
        QS.FSK = fsk;
        QS.FSExtension = fse;
        QS.DBVersion=Theo.getDatabaseVersion();
        TheoLog.log(Log_Channel.THEOCORE,"duration =" + (System.currentTimeMillis() - t) + " ms");
        return QS;
    }

    /**
     * Greedy selection over QField in pool order. The target average is MinPoints/QSize, e.g.
     * 77/20 = 3.85. For each slot, the first eligible node is taken: any node on the first slot,
     * otherwise one at or below the average while the running average is at or above it, or one at
     * or above the average while the running average is at or below it.
     */
    public ArrayList<IndexNode> getTestSet(int QSize, int MinPoints, IndexNode[] QField) {
        // für die wichtigsten rausfiltern
        ArrayList<IndexNode> picked = new ArrayList<IndexNode>(QSize);
        double durschnitt = (double) MinPoints / (double) QSize;
        int TopSUM = 0;
        int[] Topics = new int[10];
        for (int x = 0; x < QSize; x++) {
            double aktuellTopDurschnitt = 0;
            if (picked.size() > 0) {
                aktuellTopDurschnitt = ((double) TopSUM / (double) picked.size());
            }
            for (int i = 0; i < QField.length; i++) {
                IndexNode idx = QField[i];


                int topic = idx.getTopic();
                // Videos, nodes blocked 30 seconds or more, already picked nodes, and nodes whose
                // topic already has max(QSize/2, 5) picks are skipped; for QSize 20 that cap is 10
                // per topic.
                if (idx.qType == TheoCore.QuestionType.Video || idx.blockedSecs() >= 30|| picked.contains(idx) ||
                        Topics[topic] >= Math.max(QSize / 2, 5)) {
                    continue;}
                // On the last slot the exact-remainder rule applies, e.g. TopSUM 74 of 77 needs a
                // 3-point node. By operator precedence, the second clause below is not limited by
                // slot count, so on the last slot a node at or above the average can also be taken
                // when the running average is at or below it.
                boolean takeIt = picked.size() == 0 || picked.size() == (QSize - 1) && idx.errPoints == MinPoints - TopSUM;
                if (!takeIt) {
                    takeIt = picked.size() < (QSize - 1) && aktuellTopDurschnitt >= durschnitt && idx.errPoints <= durschnitt
                            || aktuellTopDurschnitt <= durschnitt && idx.errPoints >= durschnitt;
                }
                if (takeIt) {
                    picked.add(idx);
                    TopSUM = TopSUM + idx.errPoints;
                    Topics[topic]++;
                    break;
                }
            }
        }
        return picked;
    }

    /**
     * Collects length nodes whose base flag equals isBasisGrundstoff, in repeated passes over
     * SubIndex. Each pass takes the first such node and then only later nodes with a higher topic,
     * giving ascending topic runs that interleave topics. The loop relies on length equalling the
     * number of such nodes in SubIndex; each pass takes at least one and removes what it took.
     */
    public IndexNode[] getTestSubIndex(List<IndexNode> SubIndex, boolean isRestricted, int length, boolean isBasisGrundstoff) {
        TheoLog.debug(Log_Channel.THEOCORE,"start ");
        TheoLog.debug(Log_Channel.THEOCORE,"length = " + length);
        TheoLog.debug(Log_Channel.THEOCORE,"isRestricted = " + isRestricted);
        TheoLog.debug(Log_Channel.THEOCORE,"subIndex size= " + SubIndex.size());
        IndexNode[] QField = new IndexNode[length];
        List<IndexNode> toRemove = new ArrayList<IndexNode>();
        int QField_cnt = 0;
        while (QField_cnt < QField.length) {
            boolean firstIteration = true;
            for (int j = 0; j < SubIndex.size(); j++) {
                if (SubIndex.get(j).isBaseStuff() == isBasisGrundstoff) {
                    // A node with a topic not above the last one taken is skipped. Without
                    // restriction the pass ends early at such a node if it is further along than
                    // the last one taken.
                    if (!firstIteration && SubIndex.get(j).getTopic() <= QField[QField_cnt - 1].getTopic()) {
                        if (SubIndex.get(j).pctComplete > QField[QField_cnt - 1].pctComplete && !isRestricted)break;
                        else continue;
                    }
                    QField[QField_cnt] = SubIndex.get(j);
                    QField_cnt++;
                    firstIteration = false;
                    toRemove.add(SubIndex.get(j));
                }
            }
            SubIndex.removeAll(toRemove);
            toRemove.clear();
        }
        return QField;
    }


    /**
     * Builds an unsorted, untyped set from the given catalog numbers, silently skipping numbers
     * not in the map.
     */
    public QuestionSet createDebugUnit(List<String> Knr) {
        TheoSQLITE.lock();
        List<Question> Q = new ArrayList<>();
        for (String q : Knr) {
            if (get(q) != null) {
                Q.add(new Question(get(q)));
            }
        }
        TheoSQLITE.unlock();
        return new QuestionSet(Q);
    }

    public int shortlist_getSize() {
        int n = 0;
        for (IndexNode idx : this.values()) {
            if (idx.isShortlisted)
                n++;
        }
        return n;
    }

    /**
     * Refuses null or a shortlist already holding 30 nodes. An already shortlisted node returns
     * true without changing the count, except when the list is full.
     */
    public boolean shortlist_add(IndexNode idn) {
        if (idn == null) return false;
        if (shortlist_getSize() >= 30) return false;
        idn.isShortlisted = true;
        return true;
    }

    public boolean shortlist_remove(IndexNode idn) {
        if (idn == null) return false;
        if (!idn.isShortlisted) return false;
        idn.isShortlisted = false;
        return true;
    }

    public int[][] computeStats(LicenseClass fsk) {
        return computeStats(Theo.addGrundstoff(fsk));
    }

    /**
     * Fills a table with rows for the subsets (all topics, each topic digit, shortlist, numeric,
     * video) and columns for state counts, total and completion. A node whose history ends in F
     * counts as F whatever its progress. Other nodes are graded by pctComplete into 0, 33, 50, 66
     * or 100 percent states.
     */
    private int[][] computeStats(List<LicenseClass> fsk) {
        int[][] stats = new int[TheoCore.INSubset.Size][TheoCore.INState.Size];
        for (IndexNode idx : this.values()) {
            if (!idx.matchesFSK(fsk)) continue;
            int state = TheoCore.INState.P100;
            if (idx.history.endsWith("F")) {
                state = TheoCore.INState.F;
            } else {
                if (idx.pctComplete >= 1.0) {
                    // vollständig gelernt: state bleibt 6
                } else if (idx.pctComplete >= 0.666) {
                     state = TheoCore.INState.P66;
                } else if (idx.pctComplete >= 0.5) {
                    state = TheoCore.INState.P50;
                } else if (idx.pctComplete >= 0.333) {
                    state = TheoCore.INState.P33;
                } else {
                    state = TheoCore.INState.P0;
                }
            }
            stats[TheoCore.INSubset.AllTopics][TheoCore.INState.Total]++;
            stats[TheoCore.INSubset.AllTopics][state]++;

            // Subtracting 48, the code of '0', turns the topic digit of the ID into its row index.
            int xs = idx.ID.charAt(2) - 48;
            stats[xs][TheoCore.INState.Total]++;
            stats[xs][state]++;
            if (idx.isShortlisted) {
                stats[TheoCore.INSubset.Shortlist][TheoCore.INState.Total]++;
                stats[TheoCore.INSubset.Shortlist][state]++;
            }
            if (idx.qType == TheoCore.QuestionType.Numeric || idx.qType == TheoCore.QuestionType.NumericPic) {
                stats[TheoCore.INSubset.Numeric][TheoCore.INState.Total]++;
                stats[TheoCore.INSubset.Numeric][state]++;
            }
            if (idx.qType == TheoCore.QuestionType.Video) {
                stats[TheoCore.INSubset.Video][TheoCore.INState.Total]++;
                stats[TheoCore.INSubset.Video][state]++;
            }
        }
        for (int t = 0; t < TheoCore.INSubset.Size; t++) {
            if (stats[t][TheoCore.INState.Total] > 0) {
                // Completion weighs each node by its state percentage, with F and P0 counting 0.
                // For example, one P100, one P50 and one F node give (100 + 50) / 3 = 50.
                double percent = (stats[t][TheoCore.INState.P33] * 33.333333 + stats[t][TheoCore.INState.P50] * 50 + stats[t][TheoCore.INState.P66] * 66.666667 + stats[t][TheoCore.INState.P100] * 100) / (double) stats[t][TheoCore.INState.Total];
                // Values strictly between 99 and 100 are shown as 99, so 100 appears only when
                // rounding cannot lift a nearly complete set. For example, 299 P100 nodes and one
                // P66 node give 99.89, shown as 99.
                if(percent>99&&percent<100){stats[t][TheoCore.INState.Completion]=99;}
                else {stats[t][TheoCore.INState.Completion] = (int)Math.round(percent);}
            }
        }
        return stats;

    }

    /**
     * Takes "id;target" lines, with CRLF or LF endings. Short lines and unknown IDs are skipped,
     * and an unparsable number keeps the current target, so nothing changes. A changed target is
     * raised to at least 1, and progress is recomputed, e.g. 2 recent right answers against target
     * 3 give 0.667.
     */
    public void set_R_targets(String targets) {
        String[] zeile = targets.replace("\r\n", "\n").split("\n");
        for (String z : zeile) {
            String[] e = z.split(";");
            if (e.length < 2) {
                continue;
            }
            if (this.containsKey(e[0])) {
                IndexNode idx = this.get(e[0]);
                int t_Nr = idx.target;
                try {
                    t_Nr = Integer.parseInt(e[1]);
                } catch (Exception fe) {
                }
                ;
                if (t_Nr != idx.target) {
                    idx.target = Math.max(t_Nr, 1);
                    idx.pctComplete = (float) idx.cntLastRight / (float) idx.target;
                }
            }
        }

    }


    /**
     * Clears every node's history and counters, then rebuilds them from server lines
     * "id;…;target;date;history". Nodes absent from the data stay reset. The rewrite runs under
     * block_index so exercise sorting does not interleave with it.
     */
    public void updateFromSync(String eigene_Statistik) {
        waitfor_unblock_index();
        block_index = true;
        for (IndexNode idx : this.values()) {
            idx.history = "";
            idx.cntLastWrong = idx.cntLastRight = idx.cntWrong = idx.cntRight = idx.cntTotal = 0;
            idx.pctComplete = idx.pctWrong = 0;
        }
        String[] inhalt = eigene_Statistik.split("\n");
        for (String z : inhalt) {
            // The appended space keeps split from dropping trailing empty fields. "id;x;3;;" would
            // split into 3 elements, but "id;x;3;; " splits into 5 with e[4] = " ".
            String zeile = z + " ";
            String[] e = zeile.split(";");
            if (e.length < 5) {
                TheoLog.warning(Log_Channel.SERVER_CLIENT,"nicht lesbare Indexzeile (zu wenig Elemente) :" + zeile + " (" + e.length + " Elemente)");
                continue;
            }
            if (!this.containsKey(e[0])) {
                continue;
            }
            IndexNode idx = this.get(e[0]);
            // An unreadable target is logged, and the node keeps the value it had before the
            // reset.
            try {idx.target = Integer.parseInt(e[2]);} catch(NumberFormatException ex){TheoLog.warning(Log_Channel.SERVER_CLIENT,"nicht lesbare Indexzeile :" + zeile); }
            // The history is replayed one character at a time through updateHistory, so counters
            // and progress are derived as in normal answering; characters other than R and F, such
            // as the appended space, are ignored.
            for (int cnt = 0; cnt < e[4].length(); cnt++) {
                if(e[4].charAt(cnt)=='R' || e[4].charAt(cnt)=='F')idx.updateHistory(e[4].charAt(cnt)=='R');
            }
            if(e[3].length()>0){
                Date d = SYSTEM.parse_ServerDate(e[3]);
                if(d!=null)idx.lastAnswerTime=d;
            }

        }
        block_index = false;
    }

    /**
     * Sums history lengths as the answer count and classifies each node by the end of its history,
     * checking RRR, RR, R, F and empty in that order. A non-empty history ending in any other
     * character is counted only under Nodes.
     */
    public String getIndexCheckString() {
        int nodeCnt = 0;
        int answerCount = 0;
        int newCnt=0;
        int downCnt=0;
        int R1Cnt=0;
        int R2Cnt=0;
        int R3Cnt=0;
        for(IndexNode n : this.values()){
            nodeCnt++;
            answerCount+=n.history.length();
            if(n.history.endsWith("RRR")) R3Cnt++;
            else if(n.history.endsWith("RR")) R2Cnt++;
            else if(n.history.endsWith("R")) R1Cnt++;
            else if(n.history.endsWith("F")) downCnt++;
            else if(n.history.length()<1) newCnt++;
        }
        return "Nodes:"+nodeCnt+";Answers:"+answerCount+";New:"+newCnt+";F:"+downCnt
                +";R:"+R1Cnt+";RR:"+R2Cnt+";RRR:"+R3Cnt+"";
    }

   /**
    * Orders nodes with more recent wrong answers first, then a higher wrong rate, fewer total
    * answers, shorter remaining block, and finally IDX.
    */
   class error_first implements Comparator<IndexNode> {
        public int compare(IndexNode i1, IndexNode i2) {
            if (i1.cntLastWrong != i2.cntLastWrong) {
                return (i1.cntLastWrong<i2.cntLastWrong) ? 1 : -1;
            }
            if (i1.pctWrong!=i2.pctWrong) {
                return !(i1.pctWrong < i2.pctWrong) ? -1 : 1;
            }
            if (i1.cntTotal != i2.cntTotal) {
                return (i1.cntTotal < i2.cntTotal) ? -1 : 1;
            }
            if(i1.blockedSecs()!=i2.blockedSecs()){
                return (i1.blockedSecs()< i2.blockedSecs())? -1: 1;
            }
            return i1.IDX.compareTo(i2.IDX);
        }
    }

    //Neue Fragen zuerst beantworten
   class new_first implements Comparator<IndexNode> {
        public int compare(IndexNode i1, IndexNode i2) {
            if (i1.rankInServerUnit() != i2.rankInServerUnit()) {
                return i1.rankInServerUnit() < i2.rankInServerUnit() ? -1 : 1;
            }
            if (i1.pctComplete != i2.pctComplete) {
                return (i1.pctComplete < i2.pctComplete) ? -1 : 1;
            }
            if (i1.cntTotal != i2.cntTotal) {
                return (i1.cntTotal < i2.cntTotal) ? -1 : 1;
            }
            if(i1.blockedSecs()!=i2.blockedSecs()){
                return (i1.blockedSecs()< i2.blockedSecs())? -1: 1;
            }
            if(i1.lastAnswerTime.getTime() == i2.lastAnswerTime.getTime()) {
                return i1.IDX.compareTo(i2.IDX);
            }
            return (i1.lastAnswerTime.before(i2.lastAnswerTime)) ? -1: 1;
        }
    }

   /**
    * Unlike new_first, two unlearned nodes are ordered by earliest last answer before progress is
    * compared; after progress come more recent wrong answers, earlier last answer and IDX.
    */
   class lastMile implements Comparator<IndexNode> {
        public int compare(IndexNode first1, IndexNode first2) {
            //zuerst nach Rang in der Server-Einheit
            if (first1.rankInServerUnit() != first2.rankInServerUnit()) {
                return (first1.rankInServerUnit() < first2.rankInServerUnit()) ? -1 : 1;
            }
            //falls beide ungelernt: zeitlich früheste zuerst
            if (first1.pctComplete < 1 && first2.pctComplete< 1&& first1.lastAnswerTime.getTime() != first2.lastAnswerTime.getTime()){
                return (first1.lastAnswerTime.before(first2.lastAnswerTime)) ? -1 : 1;
            }
            //sonst nach Lernfortschritt
            if (first1.pctComplete != first2.pctComplete) {
                return !(first1.pctComplete < first2.pctComplete) ? 1 : -1;
            }
            if (first1.cntLastWrong != first2.cntLastWrong) {
                return (first1.cntLastWrong < first2.cntLastWrong) ? 1 : -1;
            }
            if (first1.lastAnswerTime.getTime() != first2.lastAnswerTime.getTime()) {
                return (first1.lastAnswerTime.before(first2.lastAnswerTime)) ? -1 : 1;
            }
            return first1.IDX.compareTo(first2.IDX);
        }
    }

    /**
     * Puts the shortest block first. After that it orders by ascending server-unit rank, lower
     * progress, more recent wrong answers, earlier last answer and IDX; the >= in the rank test
     * only runs on unequal ranks.
     */
    class autoMode implements Comparator<IndexNode> {
        public int compare(IndexNode i1, IndexNode i2) {
            if(i1.blockedSecs()!=i2.blockedSecs()){
                return (i1.blockedSecs()< i2.blockedSecs())? -1: 1;
            }
            if (i1.rankInServerUnit() != i2.rankInServerUnit()) {
                return (i1.rankInServerUnit() >= i2.rankInServerUnit()) ? 1 : -1;
            }
            if (i1.pctComplete != i2.pctComplete) {
                return !(i1.pctComplete < i2.pctComplete) ? 1 : -1;
            }
            if (i1.cntLastWrong != i2.cntLastWrong) {
                return (i1.cntLastWrong < i2.cntLastWrong) ? 1 : -1;
            }
            if(i1.lastAnswerTime.getTime() != i2.lastAnswerTime.getTime()) {
                return (i1.lastAnswerTime.before(i2.lastAnswerTime)) ? -1: 1;
            }
            return i1.IDX.compareTo(i2.IDX);
        }
    }
}
