/*
 * Shows a dialog that names the chosen license class and gives its reference text. The constructor
 * applies the custom light style, inflates the layout and routes the OK button's clicks to this
 * dialog. show(LicenseClass) fills the header and the content, and only then opens the dialog.
 */
package com.lorvotro.theo2.presentation.Dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

/**
 * Dialog mit dem Verweis zur gewählten Führerscheinklasse
 */
public class DLG_Reference extends Custom_Dialog {

    public DLG_Reference(Context context){
        super(R.style.DLG_Custom_Light, DIALOGS.DLG_REFERENCE, context); //use custom style
        setContentView(R.layout.dlg_reference);
        findViewById(R.id.dlg_reference_OK).setOnClickListener(this);
    }

    public void show(LicenseClass lc){
        TheoLog.debug(Log_Channel.CONTROL, "Show Reference Dialog");
        Resources r = getContext().getResources();
        String title;
        String text;
        // The base class uses one fixed text. Every other class takes its text from a string array
        // at index getReferenceID(), so that ID must be a valid index into the array.
        if (lc.equals(LicenseClass.BASECLASS)){
            title = r.getString(R.string.dlg_reference_base, lc.getName());
            text = r.getString(R.string.reference_base);
        } else {
            title = r.getString(R.string.dlg_reference_extension, lc.getName());
            text = getContext().getResources().getStringArray(R.array.reference_extension)[lc.getReferenceID()];
        }

        ((TextView)findViewById(R.id.dlg_reference_header)).setText(title);
        ((TextView)findViewById(R.id.dlg_reference_content)).setText(text);
        super.show();
    }
}
