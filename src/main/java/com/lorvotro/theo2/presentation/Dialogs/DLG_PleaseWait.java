/*
 * Non-cancelable waiting dialog with an optional icon and title, set up through chainable setters
 * that each return the dialog. It clears dlg_listener, so any click routed to the inherited
 * onClick only dismisses it.
 */
package com.lorvotro.theo2.presentation.Dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotro.theo2.R;

public class DLG_PleaseWait extends Custom_Dialog {
    public DLG_PleaseWait(Context context) {
        super(R.style.DLG_Custom_Light, DIALOGS.DLG_DEFAULT ,context);
        //Layout laden
        setContentView(R.layout.dlg_pleaswait);

        // The user cannot close it with back or by tapping outside, so code must dismiss it.
        setCancelable(false);

        dlg_listener = null;
    }


    /**
     * A resID of 0 hides the icon view instead of showing an empty image.
     */
    public DLG_PleaseWait set_Icon(int resID) {
        //Icon wird gesetzt
        ((ImageView) findViewById(R.id.dlg_pleasewait_icon)).setImageResource(resID);

        //Bei resID=0 wird kein Icon angezeigt
        if (resID != 0)
            findViewById(R.id.dlg_pleasewait_icon).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.dlg_pleasewait_icon).setVisibility(View.GONE);

        return this;
    }


    public DLG_PleaseWait set_Title(CharSequence title) {
        //Titel wird gesetzt
        ((TextView) findViewById(R.id.dlg_pleasewait_title)).setText(title);

        //Bei title=null wird der Titelbereich gar nicht angezeigt
        if (title != null) {
            // The title text goes into the pleasewait view, while the container and divider use
            // the dlg_alert ids, so the layout must contain those views too.
            findViewById(R.id.dlg_alert_titlecontainer).setVisibility(View.VISIBLE);
            findViewById(R.id.dlg_alert_divider).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dlg_alert_titlecontainer).setVisibility(View.GONE);
            findViewById(R.id.dlg_alert_divider).setVisibility(View.GONE);
        }
        return this;
    }


    /**
     * With resID 0 the title area is hidden but the previous title text is kept.
     */
    public DLG_PleaseWait set_Title(int resID) {
        //Bei resID=0 wird der Titelbereich gar nicht angezeigt
        if (resID != 0) {
            ((TextView) findViewById(R.id.dlg_pleasewait_title)).setText(resID);
            findViewById(R.id.dlg_alert_titlecontainer).setVisibility(View.VISIBLE);
            findViewById(R.id.dlg_alert_divider).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dlg_alert_titlecontainer).setVisibility(View.GONE);
            findViewById(R.id.dlg_alert_divider).setVisibility(View.GONE);
        }
        return this;
    }
}
