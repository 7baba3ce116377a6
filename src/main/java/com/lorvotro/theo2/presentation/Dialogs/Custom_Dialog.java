package com.lorvotro.theo2.presentation.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Base dialog that registers itself as the current dialog when shown and turns button clicks into
 * DLG_Listener callbacks.
 */
public abstract class  Custom_Dialog extends Dialog implements View.OnClickListener {
    protected DLG_Listener dlg_listener;
    /**
     * The default -1 equals DIALOGS.DLG_DEFAULT.
     */
    protected int id = DIALOGS.DLG_DEFAULT;

    /**
     * Konstruktor ruft Konstruktor von Dialog auf
     * speichert die Id in id
     * @param context The context the dialog is to run in in
     * @param id ID des Dialogs
     */
    public Custom_Dialog(int style ,int id,Context context) {
        super(context,style);
        this.id= id;
    }

    /**
     * Konstruktor ruft Konstruktor von Dialog auf
     * speichert die Id in id
     * @param context The context the dialog is to run in in
     * @param id ID des Dialogs
     */
    public Custom_Dialog(int id,Context context) {
        super(context);
        this.id= id;
    }

    @Override
    public void show() {
        // The dialog is registered before it is shown, so getCurrent_dialog can see it as soon as
        // it is visible.
        DIALOGS.setCurrent_dialog(this);
        super.show();
    }

    public int get_ID(){
        return id;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs, so the listener may open another
        // dialog.
        dismiss();
        if(dlg_listener!=null)
            dlg_listener.on_Click(this,v);
    }
}
