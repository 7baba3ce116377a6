/*
 * Lists length questions of the current question set as buttons, starting at offset. Tapping an
 * item moves the set to that question and asks the exam activity to show it.
 */
package com.lorvotro.theo2.presentation.learning.examination;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

public class OverviewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private ExamActivity context;
    private int length;
    private int offset;

    public OverviewAdapter(ExamActivity root,int offset,int length) {
        this.context = root;
        this.length = length;
        this.offset = offset;
    }

    @Override
    public int getCount() {
        return length;
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * Recycled views are cast to CTRL_Overview_Button, so this list must hold only those buttons.
     */
    @Override
    public View getView(int position, View child, ViewGroup viewGroup) {
        // A passed-in button is reused only for its own position; otherwise a button is built.
        if (child == null || ((CTRL_Overview_Button) child).getPosition() != position)
            child = new CTRL_Overview_Button(context, Theo.getQS().get(offset+position),position);
        return child;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        TheoLog.debug(Log_Channel.CONTROL,"position" + i );
        // List positions are relative to the window: with offset 10, tapping item 3 selects
        // question 13 before nextQuestion runs.
        Theo.getQS().setPosition(offset+i);
        context.nextQuestion();
    }
}
