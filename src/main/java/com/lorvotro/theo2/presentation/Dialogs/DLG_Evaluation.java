/*
 * Shows a rating request with three buttons and passes the choice to the Reminder_Evaluation it
 * was given. The dialog listens for clicks on all three buttons itself. It cannot be closed with
 * back or an outside touch, and it closes before acting on a click.
 */
package com.lorvotro.theo2.presentation.Dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Reminder.Reminder_Evaluation;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

/**
 * Non-cancelable dialog that asks for a rating of the app. "Später" reminds again after the next
 * questions; rating and "Nie" end the reminder.
 */
public class DLG_Evaluation extends Custom_Dialog {

    private Reminder_Evaluation reminder;

    public DLG_Evaluation(Reminder_Evaluation reminder, Context context) {
        super(R.style.DLG_Custom_Light, DIALOGS.DLG_EVALREMINDER, context);
        setContentView(R.layout.dlg_evaluation);
        this.reminder = reminder;

        findViewById(R.id.dlg_evaluation_rate).setOnClickListener(this);
        findViewById(R.id.dlg_evaluation_later).setOnClickListener(this);
        findViewById(R.id.dlg_evaluation_never).setOnClickListener(this);

        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, so it is gone whichever branch runs, even when the store
        // cannot be opened.
        dismiss();
        switch (v.getId()) {
            case R.id.dlg_evaluation_rate:
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // If no app handles the store link, the error is only logged and the reminder
                    // still ends below.
                    TheoLog.exception(Log_Channel.CONTROL, e);
                }
                reminder.no_remind();
                break;
            case R.id.dlg_evaluation_never:
                reminder.no_remind();
                break;
            // Only the later button reaches this case, since it is the one other view with this
            // listener.
            default:
                reminder.next();
        }
    }
}
