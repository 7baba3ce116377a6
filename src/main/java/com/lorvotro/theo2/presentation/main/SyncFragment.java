/*
 * Shows the last synchronisation time and offers a button that starts a sync. onClick calls
 * Http_Connection.synchronize with this fragment's handler, except in DEMO, where an alert
 * explains that sync is unavailable. The handler writes failure or warning text into the last-sync
 * label and, on REQUEST_OK, re-runs onUpdate to show the new date.
 */
package com.lorvotro.theo2.presentation.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.HTTPClient.Http_Connection;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Dialog;

public class SyncFragment extends MainFragment {

    /**
     * A failure or warning replaces the last-sync label with the HTML in msg.obj, and a null obj
     * leaves the label unchanged. Success reloads the date, and other codes are ignored.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            TheoLog.debug(Log_Channel.SERVER_CLIENT, "msg =" + msg.what);
            switch (msg.what) {
                case Http_Connection.CONNECTION_FAILED:
                case Http_Connection.REQUEST_FAILED:
                case Http_Connection.REQUEST_WARNING:
                    if (msg.obj != null)
                        ((TextView) findViewById(R.id.sync_lastsync)).setText(Html.fromHtml(msg.obj.toString()));
                    break;
                case Http_Connection.REQUEST_OK:
                    onUpdate();
                    break;
                default:
            }
        }

    };


    public SyncFragment(MainActivity _root) {
        super(_root, R.layout.sync_fragment);
    }

    @Override
    protected void on_create() {
        findViewById(R.id.sync_syncnow).setOnClickListener(this);
    }

    /**
     * Deliberately empty, so nothing is saved for this fragment.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }


    @Override
    public void onClick(View view) {
        TheoLog.debug(Log_Channel.CONTROL, "view =" + view);
        if (Theo.Activation != TheoCore.ActivationState.DEMO)
            Http_Connection.synchronize(handler, true);
        else
            new Custom_Alert(getContext()).set_Message(getResources().getString(R.string.sync_nosync)).show();
        // Runs right after the sync starts, so the label shows the stored date until the handler
        // reports back.
        onUpdate();
    }


    @Override
    protected void onUpdate() {
        super.onUpdate();
        ((TextView) findViewById(R.id.sync_lastsync)).setText(getResources().getString(R.string.mn_last_synchronisation, SYSTEM.formatDatetoLongReadable(Theo.LastSynchronisationDate)));
    }


    /**
     * Dialog callbacks are ignored here.
     */
    @Override
    public void on_Click(Custom_Dialog dialog, View v) {

    }

}
