/*
 * Non-cancelable dialog that lets the user pick between content valid before and after
 * Theo.ContentSwitchDate, with button labels showing the day before the switch and the switch day.
 * A click dismisses it, stores the selection through Theo.setContentSelection, queues a DBName
 * synchronisation and asks the parent MainFragment to update.
 */
package com.lorvotro.theo2.presentation.Dialogs;

import android.view.View;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.HTTPClient.Synchronisation;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.presentation.main.MainFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Content_Selektor extends Custom_Dialog {
    private MainFragment parent;
    public Content_Selektor(MainFragment parent) {
        // Uses the same dialog id as Connection_Selektor, so get_ID cannot tell the two apart.
        super(R.style.DLG_Custom_Light, DIALOGS.DLG_CONNECTIONSELEKTOR, parent.getContext());
        setContentView(R.layout.dlg_content_selektor);
        this.parent=parent;
        // Both formats use German month names, short for the buttons and full for the message.
        SimpleDateFormat d_m = new SimpleDateFormat("d.MMM",Locale.GERMANY);
        SimpleDateFormat d_mLong = new SimpleDateFormat("d.MMMM",Locale.GERMANY);

        // One day earlier: 1000*60*60*24 is 86,400,000 ms, which fits in an int.
        Date beforeSwitch = new Date(Theo.ContentSwitchDate.getTime()-1000*60*60*24);

        findViewById(R.id.content_selektor_before).setOnClickListener(this);
        findViewById(R.id.content_selektor_after).setOnClickListener(this);

        ((TextView)findViewById(R.id.content_selektor_message)).setText(getContext().getResources().getString(R.string.db_alD_newDB_text,d_mLong.format(Theo.ContentSwitchDate)));
        ((TextView)findViewById(R.id.content_selektor_before)).setText(getContext().getResources().getString(R.string.db_alD_newDB_btnbefore,d_m.format(beforeSwitch)));
        ((TextView)findViewById(R.id.content_selektor_after)).setText(getContext().getResources().getString(R.string.db_alD_newDB_btnafter,d_m.format(Theo.ContentSwitchDate)));

        setCancelable(false);

    }

    @Override
    public void onClick(View v) {
        dismiss();
        switch (v.getId()){
            case R.id.content_selektor_after:
                Theo.setContentSelection(TheoCore.ContentSelection.NEW);
                break;
            case R.id.content_selektor_before:
                Theo.setContentSelection(TheoCore.ContentSelection.OLD);
                break;
            default:
                Theo.setContentSelection(TheoCore.ContentSelection.UNKNOWN);
        }

        // The DBName sync is queued for every button, including the UNKNOWN fallback, and the
        // parent is refreshed afterwards.
        Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.DBName);
        parent.update();
    }
}
