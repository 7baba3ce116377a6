/*
 * Base for on-screen keypads: a vertical LinearLayout whose subclasses build rows of buttons
 * through the create helpers. Every created key passes through init_View, which makes this keypad
 * its click listener, records it for setEnabled and passes it to the subclass's style_button.
 * onClick then forwards the pressed key to the current KeypadListener.
 */
package com.lorvotro.theo2.presentation.KeyPad;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

public abstract class Keypad extends LinearLayout implements OnClickListener {

    /**
     * Must be set before any key is clicked, because onClick calls it without a check.
     */
    private KeypadListener listener;

    protected ArrayList<View> buttons=new ArrayList<View>();

    protected int btn_width;
    protected int btn_height;

    public Keypad(Context context, KeypadListener l,int w, int h){
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        listener=l;
        btn_width=w;
        btn_height=h;
    }

    @Override
    public void onClick(View v) {
        listener.onKeyPressed(v);
    }

    /**
     * Unlike the other helpers, this one adds the button to no row, so the caller must place it.
     */
    protected Button create_Button(CharSequence cs,int button_id){
        Button btn = new Button(getContext());
        btn.setId(button_id);
        init_View(btn);

        btn.setText(cs);
        // The tag mirrors the label, so a listener can read which key was pressed from the view.
        btn.setTag(cs);
        return btn;
    }

    protected Button create_Button(LinearLayout row,CharSequence cs){
        return create_Button(row,cs,0);
    }

    protected Button create_Button(LinearLayout row,CharSequence cs,int button_id){
        Button btn = new Button(getContext());
        btn.setId(button_id);
        init_View(btn);

        btn.setText(cs);
        btn.setTag(cs);
        // A null label keeps the button in the row but hides it.
        if (cs==null) btn.setVisibility(View.INVISIBLE);
        row.addView(btn);
        return btn;
    }

    protected Button create_Button(LinearLayout row, CharSequence cs,int button_id, int image_background){
        Button btn = create_Button(row,cs, button_id);
        btn.setBackgroundResource(image_background);
        return btn;
    }

    protected ImageButton create_ImageButton(LinearLayout row,int image_id,int button_id){
        ImageButton btn = new ImageButton(getContext());
        btn.setId(button_id);
        init_View(btn);
        row.addView(btn);
        btn.setImageResource(image_id);
        return btn;
    }

    protected ImageButton create_ImageButton(LinearLayout row,int image_id,int button_id,int image_background) {
        ImageButton btn = create_ImageButton(row, image_id, button_id);
        btn.setBackgroundResource(image_background);
        return btn;
    }

    /**
     * Callers set the id before this runs, so style_button can already branch on it.
     */
    private void init_View(View v){
        v.setOnClickListener(this);
        buttons.add(v);
        style_button(v);
    }

    protected abstract void style_button(View v);

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the layout alone does not disable its child buttons, so each recorded button
        // is switched as well.
        for (View v:buttons)
            v.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public KeypadListener getListener() {
        return listener;
    }

    public void setListener(KeypadListener listener) {
        this.listener = listener;
    }
}
