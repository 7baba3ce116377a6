/*
 * Tracks a learner's error rate over time from signed per-question points and fits a straight line
 * to it. Points come from answered question sets via add, from a ';'-separated string written by
 * serialise, or from a '-'-separated list of percentages via fillInData. Every path trims the
 * history to its last 300 entries, recomputes one error percentage per 30-entry block, and then
 * refits slope and intercept by least squares. interpretTrend reads the slope and the highest
 * percentage to classify the trend as -1, 0 or 1.
 */
package com.lorvotro.theo2.Core;

import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.util.ArrayList;
import java.util.List;

public class ErrorTrend {

    public static final int ERR_HIST_SIZE = 10;
    /**
     * Upper limit on kept point entries; clean drops the oldest entries beyond it.
     */
    public static final int POINT_HIST_SIZE = 300;
    double slope = 0.0d;
    double intercept = 0.0d;
    /**
     * Positive values are points of correctly answered questions and negative values are points of
     * wrong ones; entries equal to 0 are ignored when percentages are computed.
     */
    private List<Integer> PointHistory = new ArrayList<>();
    /**
     * One rounded error percentage per block of 30 point entries, oldest first.
     */
    private List<Integer> ErrPercent = new ArrayList<>();


    public ErrorTrend() {
        intercept = 0.0d;
        slope = 0.0d;
    }

    public int getInterpretation() {
        return interpretTrend();
    }

    public double getSlope() {
        return slope;
    }

    public double getIntercept() {
        return intercept;
    }

    public int getLength() {
        return ErrPercent.size();
    }

    public int getQuestionCount() {
        return PointHistory.size();
    }

    /**
     * Reads the format written by serialise; empty or non-integer entries are skipped, so "5;x;-3"
     * yields [5, -3].
     */
    public ErrorTrend(String histin) {
        this();
        List<Integer> history = new ArrayList<>();

        String[] hist_entries = histin.split(";");

        String s;
        int value;

        for (String hist_entry : hist_entries) {
            s = hist_entry;
            if (s != null && s.length() > 0) {
                try {
                    value = Integer.parseInt(s);
                    history.add(value);
                } catch (Exception ignored) {

                }
            }
        }
        clean(history);
        updatePercentIntervals();
        this.updateSlopeAndIntersect();
    }

    /**
     * Keeps the last POINT_HIST_SIZE entries in their original order and builds a fresh list
     * first, so add can pass PointHistory itself.
     */
    private void clean(List<Integer> list) {
        PointHistory = new ArrayList<>();
        int currentIndex = Math.max(list.size() - POINT_HIST_SIZE, 0);
        for (int i = list.size() - 1; i >= currentIndex; i--) {
            PointHistory.add(0, list.get(i));
        }
    }

    /**
     * Builds a synthetic history in which each '-'-separated value becomes one block whose error
     * percentage equals that value.
     */
    public void fillInData(String testdata) {
        int value;
        List<Integer> dummyHistory = new ArrayList<>();
        String[] data_hist_entries = testdata.split("-");

        String s;

        for (String data_hist_entry : data_hist_entries) {
            s = data_hist_entry;
            if (s != null && s.length() > 0) {
                try {
                    value = Integer.parseInt(s);

                    // Each value v becomes a 30-entry block: 28 zeros, then -v and 100 - v, so the
                    // block ends at position 29 with v percent.
                    for (int j = 2; j < 30; j++) {
                        dummyHistory.add(0);
                    }

                    dummyHistory.add(-value);
                    dummyHistory.add(100 - value);
                } catch (Exception ignored) {

                }
            }
        }

        clean(dummyHistory);
        updatePercentIntervals();
        this.updateSlopeAndIntersect();

    }


    /**
     * Joins the entries with ';' and trims the trailing separator, so [5, -3, 4] becomes "5;-3;4",
     * while an empty history gives "".
     */
    public String serialise() {
        String retval = "";
        if (PointHistory != null && PointHistory.size() > 0) {
            StringBuilder sb = new StringBuilder(
                    POINT_HIST_SIZE * 3);

            for (int i = 0; i < PointHistory.size(); i++)
                sb.append(String.valueOf(PointHistory.get(i)) + ";");

            retval = sb.toString();
            retval = retval.substring(0, retval.length() - 1);
        }

        return retval;
    }


    /**
     * Only touched questions of an evaluated, non-empty set are recorded.
     */
    public void add(QuestionSet questionSet) {
        if (questionSet.isEvaluated() && !questionSet.isEmpty()) {
            if (PointHistory == null) {
                PointHistory = new ArrayList<>();
            }
            for (int i = 0; i < questionSet.size(); i++)
                if (questionSet.get(i).isTouched())
                    PointHistory.add(questionSet.get(i).isCorrect ? questionSet.get(i).errPoints : -questionSet.get(i).errPoints);

            TheoLog.debug(Log_Channel.ERRORTREND, PointHistory.toString());
            clean(PointHistory);

            updatePercentIntervals();
            this.updateSlopeAndIntersect();
        }
    }


    /**
     * An empty history gives Max() = -1 and slope 0, so it reads as -1.
     */
    private int interpretTrend() {
        int retval = 0;

        if (slope <= -.25d || (Max() <= 9 && slope <= 0.125d))
            retval = -1;
        else if (slope >= .25d)
            retval = 1;

        return retval;
    }

    /**
     * Returns -1 for any index outside the percentage list.
     */
    public int get(int i) {
        int retval = -1;
        if (i >= 0 && i < ErrPercent.size())
            retval = ErrPercent.get(i);

        return retval;
    }

    public int Last() {
        int retval = -1;
        if (ErrPercent != null && ErrPercent.size() > 0)
            retval = ErrPercent.get(ErrPercent.size() - 1);

        return retval;
    }


    public int Min() {
        return errMin;
    }

    public int Max() {
        return errMax;
    }


    int errMin = -1;
    int errMax = -1;

    /**
     * Sums defect points and total points over each 30-entry block and records one percentage when
     * the block's last index, or the history's last entry, holds a non-zero value.
     */
    void updatePercentIntervals() {
        ErrPercent = new ArrayList<>();

        errMin = Integer.MAX_VALUE;
        errMax = -1;
        int defectCount = 0;
        int total = 0;
        int val;
        for (int i = 0; i < PointHistory.size(); i++) {

            val = PointHistory.get(i);
            if (val != 0) {

                if (val < 0) {
                    defectCount -= val;
                    total -= val;
                } else {
                    total += val;
                }

                // A block whose last index holds 0 records nothing, and its sums carry into the
                // next block; a trailing partial block counts only if its last entry lies at
                // offset 5 or more.
                if (total > 0 && i % 30 >= 5 && (i % 30 == 29 || i == PointHistory.size() - 1)) {

                    // Rounds to the nearest percent: with 3 defect points out of 10, (300 + 5) /
                    // 10 = 30.
                    int newPercent = (defectCount * 100 + total / 2) / total;
                    ErrPercent.add(newPercent);
                    errMin = Math.min(newPercent, errMin);
                    errMax = Math.max(newPercent, errMax);
                    defectCount = 0;
                    total = 0;
                }
            }
        }
        // errMin and errMax both end at -1 when no block produced a percentage.
        if (errMin == Integer.MAX_VALUE)
            errMin = -1;

    }


    /**
     * Fits the percentages against their index by least squares: [10, 20, 30] gives mean x 1, mean
     * y 20, Sxx 2 and Sxy 20, so slope 10 and intercept 10; a single point keeps slope 0 and sets
     * intercept to its value.
     */
    void updateSlopeAndIntersect() {
        double xMean = 0.0d;
        double yMean = 0.0d;
        double Sxx = 0.0d;
        double Sxy = 0.0d;

        slope = 0.0d;
        intercept = 0.0d;

        if (ErrPercent == null || ErrPercent.size() == 0)
            return;


        for (int i = 0; i < ErrPercent.size(); i++) {
            xMean += i;
            yMean += ErrPercent.get(i);
        }

        xMean = xMean / ErrPercent.size();
        yMean = yMean / ErrPercent.size();


        for (int i = 0; i < ErrPercent.size(); i++) {
            Sxx += (i - xMean) * (i - xMean);
            Sxy += (i - xMean) * (ErrPercent.get(i) - yMean);
        }

        if (Sxx > 0d)
            slope = Sxy / Sxx;

        intercept = yMean - slope * xMean;


    }

}
