/*
 * Builds a number pad whose keys share each row's width equally. It has three digit rows and a
 * bottom row holding a caller-supplied key, 0 and a backspace image key.
 */
package com.lorvotro.theo2.presentation.KeyPad;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvotro.theo2.R;

public class CTRL_NumPad extends Keypad {
    public CTRL_NumPad(Context context, KeypadListener listener, CharSequence cs_backspace_button) {
        super(context, listener,0,0);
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
            // Inserting each row at index 0 reverses their order, so the screen shows 7-9 on top,
            // then 4-6, then 1-3, with the bottom row appended below.
            this.addView(row,0);

            for (int c = 0;c<3;c++){
                create_Button(row,""+((r*3)+c+1),0,R.drawable.highlight_button);
            }
        }

        LinearLayout row = new LinearLayout(getContext());
        row.setId(cnt_line+1);
        LayoutParams params_row = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params_row.weight=1;
        row.setLayoutParams(params_row);
        addView(row);

        // A null label makes this left key invisible, but it keeps its slot, so 0 stays in the
        // middle.
        create_Button(row, cs_backspace_button, 0, R.drawable.highlight_button);
        create_Button(row, "0",0,R.drawable.highlight_button);
        create_ImageButton(row, R.drawable.question_input_del, KeypadListener.ID_BTN_BACKSPACE,R.drawable.highlight_button);
    }

    @Override
    protected void style_button(View v){
        // Zero width with weight 1 splits each row evenly among its three keys.
        LayoutParams params_btn = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        params_btn.weight = 1;
        v.setLayoutParams(params_btn);
    }

}
