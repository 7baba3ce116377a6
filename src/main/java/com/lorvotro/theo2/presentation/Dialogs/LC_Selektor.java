/*
 * Builds a dialog of clickable text rows, one per license class, optionally led by an all-classes
 * row; each row reports clicks to this dialog, and the parent fragment is set as its listener.
 */
package com.lorvotro.theo2.presentation.Dialogs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.presentation.main.MainFragment;

public class LC_Selektor extends Custom_Dialog {

    private MainFragment parent;

    public LC_Selektor(Context context, MainFragment parent, boolean addAll) {
        super(R.style.DLG_Custom_Light, DIALOGS.DLG_LICENSECLASSSELECTOR, context);
        setContentView(R.layout.lc_selektor);

        this.parent = parent;

        LinearLayout container = (LinearLayout) findViewById(R.id.lc_lclist);
        // The all-classes row shows getName, while the other rows show getCaption.
        if (addAll) {
            container.addView(createButton(LicenseClass.ALLCLASS, LicenseClass.ALLCLASS.getName()));
        }
        for(LicenseClass fsk : Theo.getFSK()) {
            container.addView(createButton(fsk, fsk.getCaption()));
        }

        dlg_listener = parent;
    }

    private TextView createButton(LicenseClass fsk, String title) {
        TextView button = new TextView(getContext());
        // The tag stores the row's class on the view itself, so a click handler can read it back
        // from the clicked view.
        button.setTag(fsk);
        button.setText(title);
        button.setOnClickListener(this);

        button.setBackgroundResource(R.drawable.highlight_lc_button);
        button.setTextSize(SYSTEM.dpFromPx(getContext(), getContext().getResources().getDimension(R.dimen.dlg_btn)));
        button.setPadding(20, 15, 0, 15);

        return button;
    }
}
