/*
 * Non-cancelable dialog that asks whether downloads may use mobile data or only WLAN, showing the
 * expected download size from ContentManager.assumedDownloadSpaces in MB or GB. Either button
 * dismisses it and stores the choice through ContentManager.setAllowMobileData.
 */
package com.lorvotro.theo2.presentation.Dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.R;

public class Connection_Selektor extends Custom_Dialog {

    /**
     * Binary units: GIGA is 1073741824 bytes and MEGA is 1048576.
     */
    private static long GIGA = 1024l*1024*1024;
    private static long MEGA = 1024l*1024;

    public Connection_Selektor(Context context) {
        super(R.style.DLG_Custom_Light, DIALOGS.DLG_CONNECTIONSELEKTOR, context);

        setContentView(R.layout.dlg_connection_selektor);

        findViewById(R.id.connection_selektor_mobile).setOnClickListener(this);
        findViewById(R.id.connection_selektor_wlan).setOnClickListener(this);

        long space = ContentManager.assumedDownloadSpaces();
        String spaceStr;
        // Above 1 GB, the size is shown with one decimal. For example, 1536 MB plus 52 MB is 1588
        // MB, which gives 1 and (1588 % 1024) * 10 / 1024 = 5, so the text is "1,5 GB".
        if(space > GIGA){
            // 52 MB is just over half of a tenth of a GB (51.2 MB), so truncating to one decimal
            // rounds to the nearest tenth.
            space += 52*MEGA;
            spaceStr = space/GIGA+ "," + (space%GIGA)*10/GIGA +" GB";
        }else{
            // Half a MB is added so the integer division rounds to the nearest MB. For example,
            // 2,700,000 bytes become 3,224,288 and show as 3 MB. A size of exactly 1 GB falls into
            // this branch and shows as 1024 MB.
            space += (MEGA*0.5);
            spaceStr = space/MEGA+ " MB";
        }
        ((TextView)findViewById(R.id.connection_selektor_msg)).setText(getContext().getResources().getString(R.string.connection_selektor_msg,spaceStr));

        setCancelable(false);

    }

    @Override
    public void onClick(View v) {
        dismiss();
        switch (v.getId()){
            case R.id.connection_selektor_mobile:
                ContentManager.setAllowMobileData(ContentManager.DOWNLOADCONECCTIONTYPE.MOBILE);
                break;

            case R.id.connection_selektor_wlan:
                ContentManager.setAllowMobileData(ContentManager.DOWNLOADCONECCTIONTYPE.WLAN);

                break;
            default:
                // Reached only for views other than the two buttons, since only they have this
                // listener.
                ContentManager.setAllowMobileData(ContentManager.DOWNLOADCONECCTIONTYPE.UNKNOWN);
        }
    }
}
