/*
 * Counts the current questions by topic, separating base questions (column 0) from the others
 * (column 1), and records the largest per-topic count.
 */
package com.lorvotro.theo2.Core;

public class ExamAttributes {


    private int cntMaxQuestioninTopic = 0;
    private int[][] cnttopics = new int[9][2];
    private int offset_extension = 0;
    private boolean isevaluated = false;

    public ExamAttributes() {

        // getTopic must return 0 to 8, or the array access throws.
        for (Question Q : Theo.getQS().Q) {
            final int index = Q.indexNode.getTopic();

            final int pos;

            if (Q.isBaseStuff()) {
                offset_extension++;
                pos = 0;
            } else {
                pos = 1;
            }


            cnttopics[index][pos]++;

            // Row 0 collects error points of evaluated wrong answers, so the maximum below scans
            // only rows 1 to 8.
            if (Q.isEvaluated && !Q.isCorrect)
                cnttopics[0][pos] += Q.errPoints;

            for (int i = 1; i < cnttopics.length; i++) {

                if (cnttopics[i][0] > cntMaxQuestioninTopic)
                    cntMaxQuestioninTopic = cnttopics[i][0];

                if (cnttopics[i][1] > cntMaxQuestioninTopic)
                    cntMaxQuestioninTopic = cnttopics[i][1];


            }


        }

    }

    public int[][] getCntTopics() {
        return cnttopics;
    }

    public int getCntMaxQuestionsInTopic() {
        return cntMaxQuestioninTopic;
    }

    /**
     * Recounts base questions on each call, independent of the instance field.
     */
    public static int getOffset_extension() {
        int count = 0;

        for (Question Q : Theo.getQS().Q)
            if (Q.isBaseStuff()) count++;

        return count;
    }


}
