package com.lorvotro.theo2.presentation.Dialogs;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotro.theo2.R;

/**
 * Generic alert with an optional icon, title, HTML message, custom view and up to three buttons.
 * The setters return this so calls can be chained.
 */
public class Custom_Alert extends Custom_Dialog {


    /**
     * These constants are the button view ids themselves, so they go straight into findViewById
     * and can be compared with the clicked view's id.
     */
    public static final int BTN_RIGHT = R.id.dlg_alert_btn1;
    public static final int BTN_MIDDLE = R.id.dlg_alert_btn2;
    public static final int BTN_LEFT = R.id.dlg_alert_btn3;

    /**
     * Konstruktor ruft nur den Standartkonstruktor von Dialog auf
     * und initialisiert den Dialog dann
     *
     * @param context
     */
    public Custom_Alert(Context context) {
        super(R.style.DLG_Custom_Light ,DIALOGS.DLG_DEFAULT,context);
        //Layout laden
        setContentView(R.layout.dlg_custom_alert);

        //Rechter Button wird standartmäßig angezeigt, kann aber durch setButton verborgen werden
        TextView btn = (TextView) findViewById(BTN_RIGHT);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this);

        // With no listener, a button click only dismisses the dialog.
        dlg_listener = null;
    }

    /**
     * With a listener, the alert cannot be cancelled by back or outside touch, so it closes only
     * through a button that reports to the listener.
     */
    public Custom_Alert(DLG_Listener dlg_listener,Context context) {
        this(context);
        this.setCancelable(false);
        this.dlg_listener= dlg_listener;
    }

    /**
     * Setzt das Icon
     *
     * @param resID Id der Resource
     * @return Dialog für verkettete funktionen
     */
    public Custom_Alert set_Icon(int resID) {
        //Icon wird gesetzt
        ((ImageView) findViewById(R.id.dlg_alert_icon)).setImageResource(resID);

        //Bei resID=0 wird kein Icon angezeigt
        if (resID != 0)
            findViewById(R.id.dlg_alert_icon).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.dlg_alert_icon).setVisibility(View.GONE);

        return this;
    }

    /**
     * Setzt den Titel des Dialogs
     *
     * @param title Text der Anzeigte werden soll
     * @return Dialog für verkettete funktionen
     */
    public Custom_Alert set_Title(CharSequence title) {
        //Titel wird gesetzt
        ((TextView) findViewById(R.id.dlg_alert_title)).setText(title);

        //Bei title=null wird der Titelbereich gar nicht angezeigt
        if (title != null) {
            findViewById(R.id.dlg_alert_titlecontainer).setVisibility(View.VISIBLE);
            findViewById(R.id.dlg_alert_divider).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dlg_alert_titlecontainer).setVisibility(View.GONE);
            findViewById(R.id.dlg_alert_divider).setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Setzt den Titel des Dialogs
     *
     * @param resID Resource des Textes der Anzeigte werden soll
     * @return Dialog für verkettete funktionen
     */
    public Custom_Alert set_Title(int resID) {
        //Bei resID=0 wird der Titelbereich gar nicht angezeigt
        if (resID != 0) {
            ((TextView) findViewById(R.id.dlg_alert_title)).setText(resID);
            findViewById(R.id.dlg_alert_titlecontainer).setVisibility(View.VISIBLE);
            findViewById(R.id.dlg_alert_divider).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dlg_alert_titlecontainer).setVisibility(View.GONE);
            findViewById(R.id.dlg_alert_divider).setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Setzt die Dialognachricht
     *
     * @param msg Text der Anzeigte werden soll
     * @return Dialog für verkettete funktionen
     */
    public Custom_Alert set_Message(String msg) {
        ((TextView) findViewById(R.id.dlg_alert_message)).setText(Html.fromHtml(msg));
        return this;
    }

    /**
     * Setzt die Dialognachricht
     *
     * @param resID Resource des Textes der Anzeigte werden soll
     * @return Dialog für verkettete funktionen
     */
    public Custom_Alert set_Message(int resID) {
        String msg = getContext().getResources().getString(resID);
        ((TextView) findViewById(R.id.dlg_alert_message)).setText(Html.fromHtml(msg));
        return this;
    }

    /**
     * Setzt einen Benutzungsinput Button
     * @param id gibt an welcher Knopf gesetzt werden soll
     *           BTN_LEFT
     *           BTN_MIDDLE
     *           BTN_RIGHT
     * @param resID gibt den Label für den Knopf an
     * @return Dialog für verkettete funktionen
     */
    public Custom_Alert set_Button(int id,int resID) {
        return set_Button(id,getContext().getResources().getString(resID));
    }

    /**
     * Setzt einen Benutzungsinput Button
     * @param id gibt an welcher Knopf gesetzt werden soll
     *           BTN_LEFT
     *           BTN_MIDDLE
     *           BTN_RIGHT
     * @param text gibt den Text für den Knopf an.
     *                   kann null sein dann wird der Knopf aus
     * @return Dialog für verkettete funktionen
     */

    public Custom_Alert set_Button(int id,CharSequence text) {
        TextView btn = (TextView) findViewById(id);
        if (text != null) {
            //wenn text gesetzt wird der Knopf angezeigt
            btn.setVisibility(View.VISIBLE);
            btn.setText(text);
        } else
            btn.setVisibility(View.GONE);

        // der Dialog wird als onClickListener gesetzt
        btn.setOnClickListener(this);
        return this;
    }

    /**
     * Setzt die Blase des Dialogs
     *
     * @param view Ansicht die in die Blase gesetzt werden soll
     * @return Dialog für verkettete funktionen
     */
    public Custom_Alert set_View(View view) {
        ViewGroup vw = ((ViewGroup) findViewById(R.id.dlg_alert_scroll));

        //Alle alten Elemente werden entfernt
        vw.removeAllViews();

        //das neue wird eingefügt
        vw.addView(view);

        return this;
    }

    /**
     * Setzt die ID mit der der Dialog identifiziert werden kann
     *
     * @param id ID
     * @return Dialog für verkettete funktionen
     */
    public Custom_Alert set_ID(int id){
        this.id= id;
        return this;
    }
}
