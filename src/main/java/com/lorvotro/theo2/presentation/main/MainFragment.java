/*
 * Abstract full-size base view for the main screen pages: the constructor inflates the given
 * layout into itself and then lets the subclass finish setup in on_create. onResume checks the
 * database and the content choice, wires the license-class button, registers with the app sync
 * handler, starts a sync when the last one is over a minute old, and refreshes through onUpdate.
 * onPause undoes the registration. Sync messages and messages to the local handler both end in
 * onUpdate. The overlay state (currentOverlay, overlaytext) is saved in onSaveInstanceState and
 * read back in resume; showTutorial renders overlaytext as HTML and passes the view to the
 * activity.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.HTTPClient.Http_Connection;
import com.lorvotro.theo2.HTTPClient.Synchronisation;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Theo_APP;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.Dialogs.Content_Selektor;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Dialog;
import com.lorvotro.theo2.presentation.Dialogs.DIALOGS;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Listener;

import java.util.Calendar;
import java.util.Date;

import org.xml.sax.XMLReader;

public abstract class MainFragment extends LinearLayout implements View.OnClickListener,DLG_Listener,SyncListener {
    private static final String OVERLAYTOPIC = "OVERLAYTOPIC";
    private static final String INFOTEXT = "INFOTEXT";

    /**
     * Marker for the info/tutorial overlay; also the fallback for currentOverlay when restored
     * state lacks the key.
     */
    protected static final int OVERLAY_INFO = -1;

    protected  MainActivity root;

    private Content_Selektor contentSelektor;

    protected String overlaytext;
    int currentOverlay =0;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view; any message
     * it gets, such as one passed to Http_Connection.synchronize, only triggers update().
     */
    protected Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg){ update();}
    };
    /**
     * id is a layout resource, inflated and attached to this view before on_create runs, so
     * subclasses can already call findViewById there. Field initializers such as handler run
     * before this body.
     */
    protected MainFragment(MainActivity root, int id) {
        super(root);
        this.root = root;

        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inflate(id,this,-1);

        on_create();
    }
    public void update(){
        onUpdate();
    }

    @Override
    public void handleSync(Message msg) {
        update();
    }

    /**
     * Must pair with the register call in onResume, so a paused page no longer gets sync
     * callbacks.
     */
    protected void onPause(){
        Theo_APP.syncHandler.unregister(this);
    }
    protected void onResume(){
        checkDB();

        View lcButton = findViewById(R.id.lc_button);
        if(lcButton!=null){

            // The button only reacts when Theo.isFSKExtendend() is true; otherwise clicks are
            // turned off.
            if(Theo.isFSKExtendend()) {
                lcButton.setClickable(true);
                lcButton.setOnClickListener(this);
            }
            else
                lcButton.setClickable(false);
        }



        Theo_APP.syncHandler.register(this);
        // Milliseconds since the last sync. For example, a last sync 90,000 ms ago exceeds 60,000,
        // so a new sync starts; at 30,000 ms none starts.
        long since_last_sync = Calendar.getInstance().getTimeInMillis() - Theo.LastSynchronisationDate.getTime();

        if(since_last_sync > 60_000)
            Http_Connection.synchronize(handler,false);
        // Runs whether or not a sync was started, so the page shows current data at once.
        onUpdate();


    }

    /**
     * Default hook does nothing; subclasses override it to refresh their views.
     */
    protected void onUpdate(){

    }

    protected abstract void on_create();

    /**
     * Keys match those read back in resume.
     */
    protected void onSaveInstanceState(Bundle instanceState) {
        instanceState.putInt(OVERLAYTOPIC, currentOverlay);
        instanceState.putString(INFOTEXT, overlaytext);
    }

    /**
     * Needs R.id.lc_text in the layout. The name is always set, but the view is shown only when
     * more than one entry exists; Mofa names are squeezed to 60 % width.
     */
    protected void updateLCSelector(){
        TextView lctv = findViewById(R.id.lc_text);
        lctv.setText(Theo.getFSSelected().getName());
        if(Theo.getFSK().size()>1){
            lctv.setVisibility(VISIBLE);
            if(Theo.getFSSelected().isMofa())
                lctv.setTextScaleX(0.6f);
            else
                lctv.setTextScaleX(1.0f);
        }else{

            lctv.setVisibility(GONE);
        }
    }


    /**
     * savedInstanceState must be non-null; missing keys give OVERLAY_INFO and a null text.
     */
    protected void resume(Bundle savedInstanceState, boolean showOverlay) {
        TheoLog.debug(Log_Channel.CONTROL,"");
        currentOverlay = savedInstanceState.getInt(OVERLAYTOPIC, OVERLAY_INFO);
        overlaytext = savedInstanceState.getString(INFOTEXT, null);
        if(showOverlay)
            showOverlay();
    }
    /**
     * Inflates with attachToRoot false and then adds the view by hand; with a null root the view
     * comes back detached, as showTutorial needs. The third parameter is not read.
     */
    protected View inflate(@LayoutRes int layout, @Nullable ViewGroup root,int i1) {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View result = inflater.inflate(layout,root, false);
        if (root != null) {
            root.addView(result);
        }
        TheoLog.debug(Log_Channel.CONTROL,"result ="+result);
        return result;
    }
    protected void showOverlay() {
    }


    protected void activatetab(TextView view, boolean active) {
        if(active){
            view.setBackgroundResource(R.drawable.question_variant_active_background);
            view.setTextColor(getResources().getColor(R.color.black));
        }else {
            view.setBackgroundResource(R.drawable.question_variant_inactive_background);
            view.setTextColor(getResources().getColor(R.color.middle_grey));
        }
    }

    public void setOverlaytext(@Nullable String overlaytext) {
        this.overlaytext = overlaytext;
    }


    public void showTutorial() {
        if(overlaytext!= null) {
            View content = inflate(R.layout.help_overlay, null,0);
            content.findViewById(R.id.help_text).setBackgroundColor(Color.TRANSPARENT);
            WebView myWebView = (WebView)content.findViewById(R.id.help_text);

            myWebView.loadDataWithBaseURL("file:///android_asset/", overlaytext, "text/html", "UTF-8", null);

            TheoLog.debug(Log_Channel.CONTROL,"text = "+overlaytext);
            TheoLog.debug(Log_Channel.CONTROL,"content = "+content);

            root.showOverlay(content);

            // Records the shown overlay so onSaveInstanceState keeps it.
            currentOverlay = OVERLAY_INFO;

        }
    }
    /**
     * Html.TagHandler for tags Html.fromHtml does not handle: "<ul><li>A</li><li>B</li></ul>"
     * becomes "\n\t•A\n\t•B\n".
     */
    public  class UlTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {
            if (tag.equals("ul") && !opening) output.append("\n");
            if(tag.equals("li") && opening) output.append("\n\t•");
        }
    }

    @Override
    public void on_Click(Custom_Dialog dialog, View v) {
        TheoLog.debug(Log_Channel.CONTROL,"tag = "+v.getTag());
        // Refreshes only when the license-class selector dialog reports a click on a view tagged
        // with a LicenseClass.
        if(dialog.get_ID()==DIALOGS.DLG_LICENSECLASSSELECTOR)
            if(v.getTag() instanceof LicenseClass)
                onUpdate();

    }


    /**
     * Media for the current question set is provided before the activity starts.
     * FLAG_ACTIVITY_NEW_TASK is set because the view's context need not be an Activity.
     */
    protected void startLearningActivity(Class customClass) {

        QuestionSet qs = Theo.getQS();
        ContentManager.provideMedia(qs);
        for(int i = 0;i<qs.size();i++){
            TheoLog.debug(Log_Channel.CONTROL,qs.get(i).getKatalogNr());
            TheoLog.debug(Log_Channel.CONTROL,qs.get(i).getQuestionText());
        }
        TheoLog.log(Log_Channel.CONTROL,"Starting "+customClass.getName()+ " with "+qs.size()+" Questions");
        Intent practice = new Intent(getContext(), customClass);
        practice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(practice);
    }
    /**
     * When installDB returns true, an alert is shown and confirming it restarts the app.
     * Otherwise, after ContentSwitchDate the new content is forced and a DBName sync is queued.
     * Before that date an UNKNOWN choice opens the selector.
     */
    private void checkDB(){
        if (ContentManager.installDB()) {
            new Custom_Alert(new DLG_Listener() {
                @Override
                public void on_Click(Custom_Dialog dlg, View v) {
                    TheoLog.log(Log_Channel.DATABASE,"Neustart nach DB-Update");
                    SYSTEM.restart(getContext());
                }
            }, getContext()).set_Message(R.string.db_updated).set_Button(R.id.dlg_alert_btn1, R.string.DEFAULT_CONFRM).show();
        }else{
            Date currentTime = Calendar.getInstance().getTime();
            TheoLog.debug(Log_Channel.INIT,"contentSelection ="+ Theo.getContentSelection());
            if(currentTime.after(Theo.ContentSwitchDate) ){
                // after the switch date the new content is selected automatically
                Theo.setContentSelection(TheoCore.ContentSelection.NEW);
                Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.DBName);
            }
            else{
                // no content chosen yet: ask the user
                if(Theo.getContentSelection()==TheoCore.ContentSelection.UNKNOWN){
                    // Keeps repeated resumes from stacking a second selector over one still
                    // showing.
                    if(contentSelektor==null || !contentSelektor.isShowing() ){
                        TheoLog.debug(Log_Channel.INIT,"nach DB fragen");
                        contentSelektor = new Content_Selektor(this);
                        contentSelektor.show();
                    }

                }
            }
        }
    }


 }
