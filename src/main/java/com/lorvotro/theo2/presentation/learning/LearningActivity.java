/*
 * Base screen for question training. It restores overlay flags and keeps a training timer,
 * optional German text-to-speech and an in-screen toast. It also listens to media downloads for
 * the current LearningFragment. The lifecycle drives it: onCreate restores state, binds the
 * subclass views and may show a demo notice; onResume starts speech and a download handler and
 * then calls update; onPause pauses the timer and releases both. Subclasses supply the views, the
 * summary values and the fragment through the abstract methods.
 */
package com.lorvotro.theo2.presentation.learning;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.Core.Training_Timer;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.OnMediaListener;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;

import java.util.Locale;

public abstract class LearningActivity extends Activity implements OnMediaListener, View.OnClickListener {
    /**
     * Whether the summary panel is shown. It is saved and restored across recreation, so update
     * can reapply it.
     */
    protected boolean inSummary;
    protected static final String SUMMARY_VSIBLE= "SUMMARY_VSIBLE";

    protected boolean summary_validated=false;

    /**
     * Like inSummary, these overlay flags and help_text_id are saved to and restored from the
     * instance state under the keys below.
     */
    protected boolean inMediaOverlay;
    protected static final String MEDIA_OVERLAY = "MEDIA_OVERLAY";

    protected boolean inHelpOverlay;
    protected boolean inVariantInfo;
    protected static final String HELP_OVERLAY = "HELP_OVERLAY";
    protected static final String VARIANTINFO_OVERLAY ="VARIANTINFO_OVERLAY";
    protected static final String HELP_TEXT_ID="HELP_TEXT_ID";
    protected int help_text_id; //id der Controlleransicht für die Hilfe

    protected QuestionSet questionSet;
    protected static final float PAGERBLOCKOFFSET =0.3F;
    protected static final long CLICK_BLOCK_DEFAULT =20; //wartezeit für neue Klicks nach einem Klick
    /**
     * Created only in onResume while a media download runs, and then registered with
     * ContentManager.
     */
    protected Handler handler;


    protected Training_Timer trainingTimer;
    protected static final long TOAST_SHOWTIME =1500;           //toast_showtime in millisekunden
    protected static final long TOAST_GZG_SHOWTIME =2500;       //toast für vereinfachten nur gzg showtime in millisekunden
    /**
     * Counts toasts still on screen; the toast view is hidden only when the count drops back to
     * zero.
     */
    protected int toastcounter=0;

    /** TTS **/
    protected TextToSpeech tts = null;


    protected LearningFragment content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN        //Vollbild
        );

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        // Phones are locked to portrait; other devices keep the default orientation handling.
        boolean phone = getResources().getBoolean(R.bool.isphone);
        if(phone){
            //für Smartphones im Portraitmode nutzen:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // After recreation the flags come back from the bundle. On a fresh start they stay false
        // and help_text_id stays 0.
        if (savedInstanceState!=null){
            inSummary=savedInstanceState.getBoolean(SUMMARY_VSIBLE);
            inMediaOverlay=savedInstanceState.getBoolean(MEDIA_OVERLAY);
            inHelpOverlay=savedInstanceState.getBoolean(HELP_OVERLAY);
            inVariantInfo =savedInstanceState.getBoolean(VARIANTINFO_OVERLAY);
            help_text_id=savedInstanceState.getInt(HELP_TEXT_ID);
        }
        trainingTimer=new Training_Timer();

        TheoLog.debug(Log_Channel.CONTROL_MEDIA_INIT, " before bindViews ");
        // Subclass views are bound here, before any update; update itself runs later from
        // onResume.
        bindViews();  //bind xml views to controller Fields
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_INIT, " after bindViews ");
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_INIT, " after onUpdate ");

        checkAndShowDemoWarning();

    }



    protected void checkAndShowDemoWarning() {
        // The notice appears only in demo mode, once 20 or more questions are counted and a set
        // exists. Its text depends on the set type, and an unknown type shows nothing.
        if (Theo.Activation == TheoCore.ActivationState.DEMO && Theo.cntTotalQuestions>=20){
            String message = "";

            if (Theo.QS!=null) {
                switch (Theo.QS.getType()) {
                    case 0:
                        message = "Die App ist noch im DEMO-MODUS, deshalb "
                                + "wird hier immer die gleiche Lerneinheit mit den gleichen 30 Fragen erzeugt.";
                        break;
                    case 1:
                        message = "Die App ist noch im DEMO-MODUS, deshalb " +
                                "wird immer die gleiche Probeprüfung mit den gleichen Fragen erzeugt.";
                        break;
                    case 2:
                        message = "Die App ist noch im DEMO-MODUS, deshalb "
                                + "werden hier immer die gleichen 5 Fragen ausgewählt.";
                        break;
                    default:
                        return;
                }
                // The activation hint is appended after <br/> breaks and shown under an ACHTUNG
                // title.
                message += "" +
                        "<br/><br/>Um alle amtlichen Theoriefragen freizuschalten, benötigst Du einen AKTIVIERUNGSCODE aus deiner Fahrschule. Gib diesen Code bei 'Einstellung & Aktivierung' ein.";
                new Custom_Alert(this).set_Message(message).set_Title("ACHTUNG").show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the same keys that onCreate reads back.
        outState.putBoolean(SUMMARY_VSIBLE,inSummary);
        outState.putBoolean(MEDIA_OVERLAY, inMediaOverlay);
        outState.putBoolean(HELP_OVERLAY, inHelpOverlay);
        outState.putBoolean(VARIANTINFO_OVERLAY, inVariantInfo);
        outState.putInt(HELP_TEXT_ID, help_text_id);
        TheoLog.debug(Log_Channel.CONTROL, "outState = "+outState);
        super.onSaveInstanceState(outState);
    }

    protected void setQS() {
        if (Theo.getQS()!=null && Theo.QS.size()>0){
            // An evaluated set with at least one error is narrowed through Filter, unless it is of
            // type Test, which keeps all its questions.
            if (Theo.getQS().isEvaluated() && Theo.getQS().getCntError()>0 && Theo.getQS().getType()!=TheoCore.QSetType.Test){
                      /* wenn Fragensuite bereits ausgewertet ist, dann benutze nur die mit Fehler */
                      /* außer es handelt sich um Prüfungsvorbereitung! */
                this.questionSet = Theo.getQS().Filter(true, true,true );
            } else this.questionSet=Theo.getQS();
        } else {
                      /* wenn diese Bedingung nicht zutrifft ist was schiefgelaufen! */
            TheoLog.error("keine Questionsuite mehr vorhanden : " + Theo.getinfo());
            // finish does not return early, so the empty-set check below still runs and logs, and
            // questionSet keeps its previous value.
            finish();
        }

        // This check only logs: it tells a missing set from an empty one and changes no state.
        if (questionSet==null || questionSet.size()< 1){
            TheoLog.error(Log_Channel.CONTROL_COACHCTRL, "questionsuite ist leer : " + questionSet);
            if (questionSet!=null){
                TheoLog.error(Log_Channel.CONTROL_COACHCTRL, "questionsuite ist leer : " + questionSet.isEvaluated());
                TheoLog.error(Log_Channel.CONTROL_COACHCTRL,"questionsuite ist leer : " + questionSet.isEmpty());
            } else {
                TheoLog.error(Log_Channel.CONTROL_COACHCTRL,"wo ist die questionsuite ist geblieben  ");
            }
        }
    }

    protected abstract void bindViews();

    //call update in all dynamic views
    public void update(){
        // The timer resumes on each redraw, and any ongoing speech is stopped so it does not run
        // over the new content.
        trainingTimer.resume();
        update_top();
        if(content != null){
            content.update();
        }
        if(tts != null) {
            if (tts.isSpeaking()) tts.stop();
        }
        // Reapplies the restored or current summary state, so a recreated screen reopens the
        // summary.
        if (inSummary) showSummary();
        else hideSummary();
    }

    protected abstract void update_top();
    protected abstract void update_ctrlbar();

    /**
     * this method set the summary graphics and values
     */
    protected abstract void update_summary();

    public void showSummary() {
        // Values are filled in before the panel becomes visible.
        update_summary();
        inSummary = true;
        findViewById(R.id.qs_summary).setVisibility(View.VISIBLE);
    }

    public void hideSummary() {
        inSummary = false;
        findViewById(R.id.qs_summary).setVisibility(View.GONE);
    }


    protected void showMediaOverlay(MediaOverlayActivity.MEDIACONTEXT mediaContext){
        Intent i = new Intent(this,MediaOverlayActivity.class);
        // The overlay starts with NEW_TASK and receives the media context under MEDIACONTEXT_KEY.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(MediaOverlayActivity.MEDIACONTEXT_KEY, mediaContext);
        startActivity(i);
    }

    @Override
    public void finish() {
        TheoLog.debug(Log_Channel.CONTROL, "");
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The speech engine exists only while the screen is resumed with audio on. The German
        // locale is applied in the init callback, whatever status that callback reports.
        if (Theo.Audio){
            tts = new TextToSpeech(this,new TextToSpeech.OnInitListener(){
                @Override
                public void onInit(int status) {
                    tts.setLanguage(Locale.GERMANY);
                }
            });

        }

        // A download handler is created and registered only if a media download is running at
        // resume time.
        if (ContentManager.isMediaDownloadRunning()){

            handler= new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    handleDownloadMessage(msg);
                }
            };

            ContentManager.addHandler(handler);
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "handler ="+handler);
        }

        TheoLog.debug(Log_Channel.CONTROL, "");
        // update runs last, so the timer resumes and the views redraw with speech and the handler
        // already in place.
        update();
    }

    protected void handleDownloadMessage(final Message msg){
        // The work is posted to the UI thread before it touches any views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                    // Only progress and finished messages count, and only while the shown fragment
                    // still waits for media. For example, a finished message for a fragment whose
                    // header was already refreshed is ignored.
                    if ((msg.what == ContentManager.MESSAGES.ON_DOWNLOAD_PROGRESS ||
                            msg.what == ContentManager.MESSAGES.ON_DOWNLOAD_FINISHED)
                            && getContent()!=null && getContent().listentomediadownload){
                        TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "msg.what =" + msg.what);
                        TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "msg.obj =" + msg.obj);
                        if ( ContentManager.isMediaReady(getContent().question)){
                            getContent().update_header();

                        /* damit das update_header nur genau einmal pro Frage gemacht wird , wird
                           hier bereits überschrieben, damit die update() auf dem erstbesten msg nicht mehrfach aufgerufen wird
                         */
                            getContent().listentomediadownload=false;
                        }
                    }

            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        trainingTimer.pause();
        // Speech is stopped, shut down and cleared, so speak does nothing until onResume creates a
        // new engine.
        if(tts != null) {
            if (tts.isSpeaking()) tts.stop();
            tts.shutdown();
            tts=null;
        }
        // Unregisters the handler so ContentManager no longer sends download messages here.
        if (handler!=null) ContentManager.removeHandler(handler);
    }

    public void speak(CharSequence cs){
        // Does nothing without an engine, for example when audio is off or while the screen is
        // paused.
        if(tts != null) {
            if (tts.isSpeaking())
                tts.stop();
            tts.speak(cs.toString(), TextToSpeech.QUEUE_FLUSH, null); //wichtig: queue_flush sonst stapelt es zu langen Text
        }
    }

    public void showToast(String toast) {
        showToast(toast,TOAST_SHOWTIME);
    }

    public void showToast(String toast, long showtime) {
        // Example: toast A at 0 ms raises the counter to 1. Toast B at 1000 ms raises it to 2 and
        // replaces the text. A's runnable at 1500 ms lowers it to 1, so B stays visible. B's
        // runnable at 2500 ms lowers it to 0 and hides the view.
        toastcounter++;
        final TextView tv = (TextView) findViewById(R.id.coach_toast);
        tv.setVisibility(View.VISIBLE);
        tv.bringToFront();
        tv.setText(toast);
        Handler handler= new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toastcounter--;
                if (toastcounter<=0){
                    toastcounter=0;
                    tv.setVisibility(View.GONE);
                }
            }
        }, showtime);

    }

    /**
     * Current question view used by the download handler. It may return null, which is checked
     * before use.
     */
    protected abstract LearningFragment getContent();
}
