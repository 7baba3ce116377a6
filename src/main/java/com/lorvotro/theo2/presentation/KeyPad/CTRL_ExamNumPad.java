/*
 * Builds the exam number pad as five stacked rows: digits 1 to 9 in three rows, then 0, a comma
 * and a "C" key, then one full-width clear key. Each button is made through the Keypad helpers,
 * which call style_button on it, so every key gets its size and shared background there and its
 * clicks reach the KeypadListener.
 */
package com.lorvotro.theo2.presentation.KeyPad;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

public class CTRL_ExamNumPad extends Keypad {

    public CTRL_ExamNumPad(Context context, KeypadListener listener, CharSequence cs_backspace_button){
        super(context,listener,0,0);
        create_layout(cs_backspace_button);
    }

    private void create_layout(CharSequence cs_backspace_button){
        int cnt_line=0;
        for (int r = 0;r<3;r++){
            LinearLayout row = new LinearLayout(getContext());
            row.setId(++cnt_line);
            LayoutParams params_row = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            params_row.weight=1;
            row.setLayoutParams(params_row);
            addView(row);

            for (int c = 0;c<3;c++){
                // The label for row r and column c is r*3+c+1. For example, r=1 and c=2 gives "6".
                // Because each row is appended, the rows read 1-3, 4-6, 7-9 from top to bottom.
                create_Button(row,""+((r*3)+c+1));
            }
        }

        LinearLayout row = new LinearLayout(getContext());
        row.setId(++cnt_line);
        LayoutParams params_row = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params_row.weight=1;
        row.setLayoutParams(params_row);
        addView(row);

        create_Button(row, "0");
        create_Button(row, ",");
        // Only this key carries ID_BTN_BACKSPACE, so the listener can pick it out by view id. The
        // other keys keep id 0 and are told apart by their text tag.
        create_Button(row, "C", KeypadListener.ID_BTN_BACKSPACE);

        row = new LinearLayout(getContext());
        // The last row gets id 5, one past the four rows counted before it.
        row.setId(cnt_line+1);
        params_row = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params_row.weight=1;
        row.setLayoutParams(params_row);
        addView(row);

        //löschen button
        Button b = create_Button(row, getResources().getString(R.string.exam_numpad_clear),R.id.exam_numpad_clear);
        TheoLog.debug(Log_Channel.CONTROL,"löschen id ="+b.getId()+" <->"+R.id.exam_numpad_clear);

    }

    @Override
    protected void style_button(View v) {
        TheoLog.debug(Log_Channel.CONTROL,v.getId()+" <->"+R.id.exam_numpad_clear);
        // The id check works because Keypad sets the id before it calls style_button. Ordinary
        // keys get a fixed 60 by 40 dp size with 10 dp gaps to the right and below.
        if (v.getId() != R.id.exam_numpad_clear) {
            float tmp_width = SYSTEM.pxFromDp(getContext(), 60);
            float tmp_height = SYSTEM.pxFromDp(getContext(), 40);
            LayoutParams params = new LayoutParams((int) tmp_width, (int) tmp_height);
            params.rightMargin = (int) SYSTEM.pxFromDp(getContext(), 10);
            params.bottomMargin = (int) SYSTEM.pxFromDp(getContext(), 10);
            v.setLayoutParams(params);
        } else { //löschen button volle breite
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(params);
        }
            v.setBackgroundResource(R.drawable.highlight_examwhite_button);
    }
}
