/*
 * Builds and runs the settings screen: learner name, language, licence classes, first-licence
 * versus extension, activation code, content edition, media resolution, download connection,
 * speech output, vibration and beeper. Each view callback writes the choice into the shared Theo
 * state or a SYSTEM or ContentManager setting and then calls onUpdate, which redraws every option
 * from that state. Name, language, extension and class choices are only committed in update_user,
 * which queues sync items and sets needsync. Detaching from the window commits them, syncs when
 * fully activated, applies any pending resolution change and persists Theo. Activation runs
 * through Http_Connection and returns its result to handler as a Message.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.Language;
import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.HTTPClient.Http_Connection;
import com.lorvotro.theo2.HTTPClient.Synchronisation;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Reminder.Remind;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Dialog;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Listener;
import com.lorvotro.theo2.presentation.Dialogs.DLG_PleaseWait;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click, spinner-selection, activation-code text-change and focus listener for its own
 * views, so each callback dispatches on the view's id.
 */
public class SettingsFragment extends MainFragment implements AdapterView.OnItemSelectedListener, TextWatcher, View.OnFocusChangeListener {
    /**
     * Longer names are cut to this length while typing, with a warning.
     */
    private static final int MAXNAMELENGTH = 50;
    /**
     * Names shorter than this block activation.
     */
    private static final int MINNAMELENGTH = 3;
    private static final int MAXCODELENGTH = 12;
    /**
     * Number of taps needed in the hidden reset sequence before the final header-logo tap triggers
     * the reset dialog.
     */
    private static final int RESETCOUNT = 4;
    /**
     * Maximum gap in milliseconds between consecutive taps of the reset sequence; the timer
     * restarts on every counted tap.
     */
    private final static long MAX_RESET_DELAY = 3 * 1000;
    /**
     * Size of each dash-separated group shown in the activation-code field.
     */
    private static final int CODEPARTLENGTH = 4;
    /**
     * Usernames containing this text in upper case keep the extension spinner editable even when
     * the account is locked.
     */
    private static final CharSequence FAHRSCHULE = "FAHRSCHUL";
    /**
     * Index 0 is shown for spinner position 0 (first licence), index 1 for position 1 (extension);
     * the '#' in index 1 is replaced with the chosen class names in onUpdate.
     */
    private static final String[] ErwerbInfo = {
            "Dies wird mein erster F\u00fchrerschein. Ich habe noch keine andere Fahrerlaubnis oder nur die Mofa-Fahrerlaubnis.",
            "Ich habe schon einen F\u00fchrerschein der Klassen A*/B/C*/D*/L/T und erweitere ihn um die Klasse#.",
    };
    private Spinner languageSpinner, extensionSpinner;
    private LicenseClassSpinner licenceClassSpinner1, licenceClassSpinner2;
    private EditText editName, edtCode;
    private TextView txtExtensionInfo;
    private TextView txtconnmobile, txtconnwlan, txtttson, txtttsoff, txtvibrateon, txtvibrateoff, txtbeeperon, txtbeeperoff;
    private View contentSelectionContainer;
    private TextView btn_activate;
    private Custom_Dialog dlg_activationidle;
    private TextView txtContentAfter, txtContentBefore, txtHires, txtLores, txtdiskspace;
    private TextView txtfsextension, txtfsfirst;
    private List<Language> availableLanguages;
    /**
     * Set when a change must be pushed to the server; read in onDetachedFromWindow.
     */
    private boolean needsync = false;
    /**
     * inActivation keeps the activate button hidden while a request is running; inSplit stops the
     * code field's own setText from re-entering onTextChanged.
     */
    private boolean inActivation = false, inSplit = false;
    /**
     * Pending resolution chosen on this screen, or -1 for no pending change; it is applied only
     * when the screen detaches.
     */
    private int changeResolution = -1;
    /**
     * activationCode holds the entered code in upper case with separators stripped, at most 12
     * characters.
     */
    private String activationCode = "", mcode;
    /**
     * Spinner adapters are filled lazily on the first onUpdate, and this flag stops them being
     * rebuilt on later updates.
     */
    private boolean isListInit = false;

    /**
     * reset_counter and reset_timer track the hidden reset tap sequence handled in onClick.
     */
    private int reset_counter = 0;
    private long reset_timer = 0;
    private EditText focused_edt = null;

    /**
     * Created in onAttachedToWindow and shut down and cleared in onDetachedFromWindow, so it is
     * null while the screen is detached.
     */
    protected TextToSpeech tts;
    public SettingsFragment(MainActivity activity) {
        super(activity, R.layout.fragment_settings);
    }
    /**
     * Receives the activation result posted back by Http_Connection.activate; the no-argument
     * Handler binds to the Looper of the thread creating the fragment.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            on_ActivationFinish(msg);
        }
    };

    /**
     * msg.obj, if present, is the text shown to the user; what == -2 without text falls back to
     * the generic activation error. It then clears inActivation, redraws, reloads the class
     * spinners from stored state (activation may have changed it) and closes the wait dialog.
     */
    private void on_ActivationFinish(Message msg) {
        String message = null;
        if (msg.obj != null) {
            message = msg.obj.toString();
        }
        if (msg.what == -2 && message == null) {
            message = getResources().getString(R.string.settings_unknownerroronactivation);
        }
        if (message != null) new Custom_Alert(getContext()).set_Message(message).show();

        inActivation = false;
        onUpdate();
        licenceClassSpinner1.setSelection(Theo.getFSK(0));
        if (Theo.getFSK().size() > 1) {
            licenceClassSpinner2.setSelection(Theo.getFSK(1));
        }
        if (dlg_activationidle != null) {
            dlg_activationidle.dismiss();
            dlg_activationidle = null;
        }
    }

    @Override
    protected void on_create() {
        languageSpinner = (Spinner) findViewById(R.id.settings_languageSspinner);
        extensionSpinner = (Spinner) findViewById(R.id.settings_extensionSpinner);
        licenceClassSpinner1 = (LicenseClassSpinner) findViewById(R.id.licence_class_spinner_1);
        licenceClassSpinner2 = (LicenseClassSpinner) findViewById(R.id.licence_class_spinner_2);
        txtExtensionInfo = (TextView) findViewById(R.id.settings_extend_info);

        txtconnmobile = (TextView) findViewById(R.id.settings_connection_mobile);
        txtconnwlan = (TextView) findViewById(R.id.settings_connection_wlan);
        txtconnmobile.setOnClickListener(this);
        txtconnwlan.setOnClickListener(this);
        txtttson = (TextView) findViewById(R.id.settings_tts_on);
        txtttsoff = (TextView) findViewById(R.id.settings_tts_off);
        txtttson.setOnClickListener(this);
        txtttsoff.setOnClickListener(this);
        txtvibrateon = (TextView) findViewById(R.id.settings_vibration_on);
        txtvibrateoff = (TextView) findViewById(R.id.settings_vibration_off);
        txtvibrateon.setOnClickListener(this);
        txtvibrateoff.setOnClickListener(this);

        txtbeeperon = (TextView) findViewById(R.id.settings_beeper_on);
        txtbeeperoff = (TextView) findViewById(R.id.settings_beeper_off);
        txtbeeperon.setOnClickListener(this);
        txtbeeperoff.setOnClickListener(this);

        editName = (EditText) findViewById(R.id.edt_name);
        editName.setHint("Max Mustersch\u00fcler");
        editName.setOnFocusChangeListener(this);
        // Writes the name to Theo on every keystroke.
        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString();

                // Truncating with setText fires this watcher again with the shortened text, which
                // is within the limit, so the warning shows once per overflow.
                if (name.length() > MAXNAMELENGTH) {
                    name = name.substring(0, MAXNAMELENGTH);
                    editName.setText(name);
                    new Custom_Alert(getContext()).set_Title(getResources().getString(R.string.settings_dlg_warning_title)).set_Message(getResources().getString(R.string.settings_longname, MAXNAMELENGTH)).show();
                }

                Theo.setUsername(name);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        languageSpinner.setOnItemSelectedListener(this);
        extensionSpinner.setOnItemSelectedListener(this);

        // The first argument tells each spinner whether it is the secondary class slot; each also
        // receives the other spinner and this fragment.
        licenceClassSpinner1.init(false, licenceClassSpinner2, this);
        licenceClassSpinner2.init(true, licenceClassSpinner1, this);

        edtCode = (EditText) findViewById(R.id.settings_activation_code);
        edtCode.addTextChangedListener(this);
        edtCode.setOnFocusChangeListener(this);

        btn_activate = (TextView) findViewById(R.id.settings_activate);
        btn_activate.setOnClickListener(this);

        contentSelectionContainer = findViewById(R.id.settings_content_container);
        txtContentAfter = (TextView) findViewById(R.id.settings_contentafter);
        txtContentBefore = (TextView) findViewById(R.id.settings_contentbefore);
        txtContentAfter.setOnClickListener(this);
        txtContentBefore.setOnClickListener(this);
        txtHires = (TextView) findViewById(R.id.settings_hires);
        txtLores = (TextView) findViewById(R.id.settings_lores);
        txtdiskspace = (TextView) findViewById(R.id.settings_diskspace);
        txtHires.setOnClickListener(this);
        txtLores.setOnClickListener(this);

        root.findViewById(R.id.main_header_logo).setOnClickListener(this);
        this.findViewById(R.id.settings_reset).setOnClickListener(this);
        findViewById(R.id.tutorial_button).setOnClickListener(root);

        // Forces initList to run on the next onUpdate so the spinners are filled with current
        // state.
        isListInit = false;
        overlaytext = getResources().getString(R.string.help_settings);
    }

    @Override
    public void onClick(View v) {
        TheoLog.debug(Log_Channel.CONTROL, "reset_counter"+reset_counter);
        // Any tap more than 3 s after the last counted reset tap starts the sequence over; with
        // reset_timer at 0 the gap is always large, so the counter is cleared too.
        if ( (System.currentTimeMillis() - reset_timer) > MAX_RESET_DELAY) {
            reset_counter = 0;
            reset_timer = 0;
        }

        switch (v.getId()) {

            // Trace: logo tap sets counter 1 and starts the timer; three taps on the reset view,
            // each within 3 s, raise it to 2, 3 and 4; a further logo tap within 3 s finds 4 and
            // opens the reset dialog.
            case R.id.main_header_logo:
                if ((reset_timer == 0 && reset_counter == 0)) {
                    reset_timer = System.currentTimeMillis();
                    reset_counter++;
                }
                if ((System.currentTimeMillis() - reset_timer) < MAX_RESET_DELAY) {
                    if (reset_counter == RESETCOUNT) {
                        reset();
                        reset_counter = 0;
                        reset_timer = 0;
                    }
                }
                break;
            case R.id.settings_reset:
                // Only counts when a sequence is already under way (counter 1 to 3); a tap with
                // counter 0 or 4 changes nothing.
                if ((System.currentTimeMillis() - reset_timer) < MAX_RESET_DELAY) {
                    if (reset_counter > 0 && reset_counter < RESETCOUNT) {
                        reset_timer = System.currentTimeMillis();
                        reset_counter++;
                    }
                }
                break;
            case R.id.settings_activate:
                boolean readytoactivate = isreadytoActivate();
                // In DEMO state the user must confirm the licence settings in a dialog before
                // activation; button 1 starts it and button 3 cancels.
                if (readytoactivate) {
                    update_user();
                    if (Theo.Activation == TheoCore.ActivationState.DEMO) {
                        new Custom_Alert(new DLG_Listener() {
                            @Override
                            public void on_Click(Custom_Dialog dlg, View b) {
                                if (b.getId() == R.id.dlg_alert_btn1) {
                                    activate();
                                }
                            }
                        }, getContext()).set_Button(R.id.dlg_alert_btn3, getResources().getString(R.string.DEFAULT_CANCEL)).set_Button(R.id.dlg_alert_btn1, getResources().getString(R.string.settings_activate))
                                .set_Title(getResources().getString(R.string.settings_dlg_warning_title)).set_Message(getActivationConfirmationText()).show();
                    } else {
                        activate();
                    }
                } else {
                    if (Theo.getUsername().equals("Max Mustersch\u00fcler")) {
                        new Custom_Alert(getContext()).set_Title(getResources().getString(R.string.settings_dlg_warning_title)).set_Message(getResources().getString(R.string.settings_defaultname)).show();
                    } else if (Theo.getUsername().length() < MINNAMELENGTH) {
                        new Custom_Alert(getContext()).set_Title(getResources().getString(R.string.settings_dlg_warning_title)).set_Message(getResources().getString(R.string.settings_shortname, MINNAMELENGTH)).show();
                    } else if (activationCode.length() != 12) {
                        new Custom_Alert(getContext()).set_Title(getResources().getString(R.string.settings_dlg_warning_title)).set_Message(getResources().getString(R.string.settings_codelength)).show();
                    } else if (!newCode()) {
                        new Custom_Alert(getContext()).set_Message(getResources().getString(R.string.settings_neednewcode)).show();
                    } else if (Theo.Activation == TheoCore.ActivationState.FULL) {
                        new Custom_Alert(getContext()).set_Message(getResources().getString(R.string.settings_activated)).show();
                    }
                }
                break;
            case R.id.settings_hires:
                // Ignored unless the current or pending resolution is the other one, so tapping
                // the already selected option does nothing.
                if (Theo.getResolution() != TheoCore.Resolution.lores && changeResolution != TheoCore.Resolution.lores) break;
                changeResolution(TheoCore.Resolution.hires);
                break;
            case R.id.settings_lores:
                if (Theo.getResolution() != TheoCore.Resolution.hires && changeResolution != TheoCore.Resolution.hires) break;
                changeResolution(TheoCore.Resolution.lores);
                break;
            // Choosing a content edition marks the screen for sync and queues the DBName sync
            // item.
            case R.id.settings_contentafter:
                Theo.setContentSelection(TheoCore.ContentSelection.NEW);
                needsync = true;
                Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.DBName);
                break;
            case R.id.settings_contentbefore:
                Theo.setContentSelection(TheoCore.ContentSelection.OLD);
                needsync = true;
                Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.DBName);
                break;
            case R.id.settings_connection_mobile:
                ContentManager.setAllowMobileData(ContentManager.DOWNLOADCONECCTIONTYPE.MOBILE);
                break;
            case R.id.settings_connection_wlan:
                ContentManager.setAllowMobileData(ContentManager.DOWNLOADCONECCTIONTYPE.WLAN);
                break;
            case R.id.settings_tts_on:
                // The explanation dialog appears only when switching audio on from off; its button
                // stops any speech still running.
                if (!Theo.Audio) {
                    new Custom_Alert(new DLG_Listener() {
                        @Override
                        public void on_Click(Custom_Dialog dlg, View view) {
                            if (tts != null) {
                                if (tts.isSpeaking()) tts.stop();
                            }
                        }
                    }, getContext()).set_Title(R.string.settings_tts_label).set_Message(R.string.settings_tts_explain).show();
                }
                // Speaks the same explanation immediately; QUEUE_FLUSH drops anything already
                // queued.
                if (tts != null) {
                    tts.speak(getResources().getString(R.string.settings_tts_explain), TextToSpeech.QUEUE_FLUSH, null);
                }
                Theo.Audio = true;
                Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.Audio);
                break;
            case R.id.settings_tts_off:
                Theo.Audio = false;
                Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.Audio);
                break;
            case R.id.settings_vibration_on:
                SYSTEM.setAllowVibration(true);
                break;
            case R.id.settings_vibration_off:
                SYSTEM.setAllowVibration(false);
                break;
            case R.id.settings_beeper_on:
                SYSTEM.setBeeper(true);
                break;
            case R.id.settings_beeper_off:
                SYSTEM.setBeeper(false);

                break;
        }

        onUpdate();
    }

    /**
     * Builds the HTML-formatted confirmation text from the stored name, classes and extension
     * flag, using <br/> as line breaks. A single class whose name starts with "Mofa" gets its own
     * sentence; otherwise the extension flag picks the extension or first-licence wording, each
     * phrased for one or two classes.
     */
    private String getActivationConfirmationText() {
        boolean doubleclass = Theo.getFSK().size() > 1;
        String class1 = Theo.getFSK(0).getName();
        String class2 = doubleclass ? Theo.getFSK(1).getName() : "";
        String alertText = "Liebe/r " + Theo.getUsername() + "," + "<br/><br/>" +
                "bitte pr\u00fcfe und best\u00e4tige nochmals diese Einstellungen, bevor du die App aktivierst. Sie bestimmen, welche der amtlichen Theoriefragen du lernen wirst:" + "<br/><br/>";
        if (class1.startsWith("Mofa") && (!doubleclass)) {
            alertText += ">> Du erwirbst die Fahrerlaubnis f\u00fcr " + class1 + ". Du hast noch keinen F\u00fchrerschein. <<" + "<br/><br/>";
        } else if (Theo.FSExtension) {
            alertText += ">> Du hast bereits einen g\u00fcltigen F\u00fchrerschein der Klassen A*/B/C*/D*/L/T und machst deshalb eine F\u00fchrerschein-Erweiterung." + "<br/><br/>";
            if (!doubleclass) {
                alertText += ">> Du erweiterst deinen F\u00fchrerschein um die Klasse " + class1 + "." + "<br/><br/>";
            } else {
                alertText += ">> Du erweiterst deinen F\u00fchrerschein um die Klassen " + class1 + " und " + class2 + "." + "<br/><br/>";
            }
        } else {
            alertText += ">> Dies wird dein erster F\u00fchrerschein (Ersterwerb), du hast noch keine andere Fahrerlaubnis (au\u00dfer evtl. Mofa)." + "<br/><br/>";
            if (!doubleclass) {
                alertText += ">> Du machst den F\u00fchrerschein der Klasse " + class1 + ".<br/><br/>";
            } else {
                alertText += ">> Du machst den F\u00fchrerschein der Klassen " + class1 + " und " + class2 + ".<br/><br/>";
            }
        }
        alertText += "Falls Du unsere Geld-zur\u00fcck-Garantie (GZG) in Anspruch nehmen willst, m\u00fcssen diese Einstellungen mit deinem sp\u00e4teren Pr\u00fcfprotokoll von T\u00dcV/DEKRA \u00fcbereinstimmen. Im Zweifel frage nochmal bei Deiner Fahrschule nach.";

        return alertText;
    }

    /**
     * inActivation is set before the request so every onUpdate during it keeps the button hidden;
     * the outcome arrives through handler.
     */
    protected void activate() {
        inActivation = true;
        dlg_activationidle = new DLG_PleaseWait(getContext()).set_Title(R.string.settings_runninactivation);
        dlg_activationidle.show();
        if (inActivation) {
            btn_activate.setVisibility(View.GONE);
        }
        Http_Connection.activate(activationCode, handler);
    }

    /**
     * Choosing the current resolution or -1 just records it without a prompt; any other value
     * first shows the download size in MiB from requiredDownloadSpaces for the selected classes
     * and records the choice only when button 3 confirms.
     */
    private void changeResolution(int resolution) {
        if (resolution == Theo.getResolution() || resolution == -1) {
            changeResolution = resolution;
            onUpdate();
        } else {
            long[] spaces = ContentManager.requiredDownloadSpaces((LicenseClass) licenceClassSpinner1.getSelectedItem(), (LicenseClass) licenceClassSpinner2.getSelectedItem());
            new Custom_Alert(new DLG_Listener() {
                @Override
                public void on_Click(Custom_Dialog dlg, View v) {
                    if (v.getId() == R.id.dlg_alert_btn3) {
                        // The repeat check avoids redrawing when the same choice is confirmed
                        // again.
                        if (changeResolution != resolution) {
                            TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "resolution = " + resolution);
                            changeResolution = resolution; // -> update content
                            onUpdate();
                        }
                    }
                }
            }, getContext()).set_Title(getResources().getString(R.string.settings_dlg_warning_title))
                    .set_Message(getResources().getString(R.string.settings_change_resolution, +spaces[resolution] / (1024 * 1024)))
                    .set_Button(R.id.dlg_alert_btn3, getResources().getString(R.string.DEFAULT_CONFRM))
                    .set_Button(R.id.dlg_alert_btn1, getResources().getString(R.string.DEFAULT_CANCEL))
                    .show();
        }
    }

    /**
     * Asks for confirmation and, only on button 3, cancels reminders and resets the app through
     * SYSTEM.reset.
     */
    private void reset() {
        new Custom_Alert(new DLG_Listener() {
            @Override
            public void on_Click(Custom_Dialog dlg, View v) {
                if (v.getId() == R.id.dlg_alert_btn3) {
                    // cancel all Alarms (before the reset, whose restart ends the process)
                    Remind.resetAll();
                    SYSTEM.reset(getContext());
                }
            }
        }, getContext())
                .set_Message(getResources().getString(R.string.reset_message))
                .set_Title(getResources().getString(R.string.reset_title))
                .set_Icon(R.drawable.exam_warning)
                .set_Button(R.id.dlg_alert_btn3, getResources().getString(R.string.DEFAULT_CONFRM))
                .set_Button(R.id.dlg_alert_btn1, getResources().getString(R.string.DEFAULT_CANCEL))
                .show();
    }

    /**
     * Fills the language spinner with Language.getLanguages and selects the stored language;
     * update_user later maps the spinner position back through the same list.
     */
    private void initLangugage() {
        availableLanguages = Language.getLanguages();

        ArrayAdapter<Language> spinneradapter = new ArrayAdapter<>(getContext(), R.layout.theo_spinner_item);
        spinneradapter.addAll(availableLanguages);
        spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(spinneradapter);
        languageSpinner.setSelection(availableLanguages.indexOf(Theo.getLanguage()));
    }

    /**
     * Position 0 means first licence and position 1 means extension, matching the mapping
     * update_user and onUpdate use.
     */
    private void initExtension() {
        List<String> ext = new ArrayList<>();
        ext.add(getResources().getString(R.string.fsk_ersterwerb));
        ext.add(getResources().getString(R.string.fsk_erweiterung));
        ArrayAdapter<String> spinneradapter = new ArrayAdapter<>(getContext(), R.layout.theo_spinner_item);
        spinneradapter.addAll(ext);
        extensionSpinner.setAdapter(spinneradapter);
        extensionSpinner.setSelection(Theo.FSExtension? 1 : 0);
    }

    @Override
    protected void onUpdate() {
        TheoLog.debug(Log_Channel.INIT, "");
        super.onUpdate();
        if (!isListInit) initList();
        String expirytext = "";
        int colorID = R.color.middle_grey;

        // The before-switch option is labelled with the switch date minus one day (86,400,000 ms),
        // the after option with the switch date itself.
        txtContentBefore.setText(getResources().getString(R.string.settings_contentbeforedue, SYSTEM.formatDatetoShortReadable(new Date(Theo.ContentSwitchDate.getTime() - 1000 * 60 * 60 * 24))));
        txtContentAfter.setText(getResources().getString(R.string.settings_contentafterdue, SYSTEM.formatDatetoShortReadable((Theo.ContentSwitchDate))));


        setSelection(Theo.getContentSelection() == TheoCore.ContentSelection.NEW, txtContentAfter);
        setSelection(Theo.getContentSelection() == TheoCore.ContentSelection.OLD, txtContentBefore);


        // Runs after setSelection and overrides its enabled state: before the switch date both
        // options are tappable, afterwards neither is.
        txtContentBefore.setEnabled((new Date()).before(Theo.ContentSwitchDate));
        txtContentAfter.setEnabled((new Date()).before(Theo.ContentSwitchDate));

        TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "licenceClassSpinner1 = " + licenceClassSpinner1);
        // Sizes are in bytes and shown in whole MiB by integer division, e.g. 157,286,400 bytes
        // shows as 150.
        long[] spaces = ContentManager.requiredDownloadSpaces(licenceClassSpinner1.getSelected(), licenceClassSpinner2.getSelected());

        txtHires.setText(getResources().getString(R.string.settings_hires, (spaces[1]) / (1024 * 1024) + ""));
        txtLores.setText(getResources().getString(R.string.settings_lores, (spaces[0]) / (1024 * 1024) + ""));
        txtdiskspace.setText(getResources().getString(R.string.settings_diskspace, ContentManager.getFreeMem() / (1024 * 1024)));

        // A pending resolution takes precedence over the stored one so the user sees their unsaved
        // choice.
        if (changeResolution == -1) {
            setSelection(Theo.getResolution() == TheoCore.Resolution.hires, txtHires);
            setSelection(Theo.getResolution() == TheoCore.Resolution.lores, txtLores);
        } else {
            setSelection(changeResolution == TheoCore.Resolution.hires, txtHires);
            setSelection(changeResolution == TheoCore.Resolution.lores, txtLores);
        }


        setBTNActivate();
        // Full activation with a real expiry date and no active expiry warning shows the expiry
        // date and hides the button; otherwise the button stays visible, and during an expiry
        // warning the date is shown in red.
        if ((Theo.Activation == TheoCore.ActivationState.FULL) && Theo.ExpiryDate.after(new Date(0)) && Theo.getExpiryWarningTime() == 0) { //Das heisst voll aktiviert
            expirytext = getResources().getString(R.string.settings_expirydate, SYSTEM.formatDatetoExpiryDate(Theo.ExpiryDate));
            btn_activate.setVisibility(View.GONE);
        } else {
            btn_activate.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.settings_expirydate)).setText("");
            if (Theo.getExpiryWarningTime() > 0) {
                expirytext = getResources().getString(R.string.settings_expirydate, SYSTEM.formatDatetoExpiryDate(Theo.ExpiryDate));
                colorID = R.color.theo_red;
            }
        }
        // DEMO and INVALIDATED states get the activate label, any other state the extend label.
        btn_activate.setText(Theo.Activation == TheoCore.ActivationState.DEMO || Theo.Activation == TheoCore.ActivationState.INVALIDATED ? "Aktivieren" : "Verl\u00e4ngern");
        // Checked after the visibility branches so a running activation keeps the button hidden
        // whatever they set.
        if (inActivation) {
            btn_activate.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.settings_expirydate)).setText(expirytext);
        ((TextView) findViewById(R.id.settings_expirydate)).setTextColor(getResources().getColor(colorID));

        setSelection(ContentManager.allowMobileData() == ContentManager.DOWNLOADCONECCTIONTYPE.MOBILE, txtconnmobile);
        setSelection(ContentManager.allowMobileData() == ContentManager.DOWNLOADCONECCTIONTYPE.WLAN, txtconnwlan);

        TextView tts_label = (TextView) findViewById(R.id.settings_tts_label);
        int textresource = R.string.settings_tts_label;
        boolean clickenabled = true;

        // Speech output is only offered for the default language; for any other language audio is
        // forced off and the on option stops reacting to taps.
        if (!languageSpinner.getSelectedItem().equals(Language.getDefaultLanguage())) {
            textresource = R.string.settings_tts_label_expanded;
            Theo.Audio = false;
            clickenabled = false;
        }
        txtttson.setClickable(clickenabled);
        tts_label.setText(textresource);

        setSelection(Theo.Audio, txtttson);
        setSelection(!Theo.Audio, txtttsoff);

        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator have the setting forced off and the whole row hidden.
        if ((v != null) && v.hasVibrator()) {
            findViewById(R.id.settings_vibration_container).setVisibility(View.VISIBLE);
            setSelection(SYSTEM.isVibrationAllowed(), txtvibrateon);
            setSelection(!SYSTEM.isVibrationAllowed(), txtvibrateoff);
        } else {
            SYSTEM.setAllowVibration(false);
            findViewById(R.id.settings_vibration_container).setVisibility(View.GONE);
        }


        setSelection(SYSTEM.beep(), txtbeeperon);
        setSelection(!SYSTEM.beep(), txtbeeperoff);

        if (licenceClassSpinner2.getSelectedItem() == LicenseClass.EMPTY) {
            findViewById(R.id.more_licence_class).setVisibility(View.GONE);
        } else {
            findViewById(R.id.more_licence_class).setVisibility(View.VISIBLE);
        }


        // FULL and PROVISIONAL activation lock the name and first class; the second class stays
        // editable while it is still empty, so a class can be added.
        boolean locked = Theo.Activation == TheoCore.ActivationState.FULL || Theo.Activation == TheoCore.ActivationState.PROVISIONAL;
        editName.setEnabled(!locked);
        licenceClassSpinner1.setEnabled(!locked);
        licenceClassSpinner2.setEnabled(!locked || licenceClassSpinner2.getSelected().equals(LicenseClass.EMPTY));

        LicenseClass c1 = licenceClassSpinner1.getSelected();
        LicenseClass c2 = licenceClassSpinner2.getSelected();
        // A lone Mofa-type class hides the first-licence/extension choice and resets it to first
        // licence.
        if (c1.isMofa() && (c2 == LicenseClass.EMPTY)) {
            extensionSpinner.setVisibility(View.GONE);
            txtExtensionInfo.setVisibility(View.GONE);
            extensionSpinner.setSelection(0);
        } else {
            extensionSpinner.setVisibility(View.VISIBLE);
            txtExtensionInfo.setVisibility(View.VISIBLE);
        }
        // When every chosen class is an upgrade class the choice is fixed to extension; otherwise
        // it is editable unless locked, with a username containing FAHRSCHULE still allowed to
        // change it.
        if (c1.isUpgrade() && ((c2 == LicenseClass.EMPTY) || c2.isUpgrade())) {
            extensionSpinner.setEnabled(false);
            extensionSpinner.setSelection(1);
        } else {
            extensionSpinner.setEnabled(!locked || Theo.getUsername().toUpperCase().contains(FAHRSCHULE));
        }

        if (extensionSpinner.getSelectedItemPosition() == 0) {
            txtExtensionInfo.setText(ErwerbInfo[0]);
        } else {
            // With one class named X the '#' becomes " X"; with classes X and Y it becomes "n
            // X,Y", which turns the word before it into its plural.
            String s = ErwerbInfo[1];
            if (c2 == LicenseClass.EMPTY) s = s.replace("#", " " + c1.getName());
            else s = s.replace("#", "n " + c1.getName() + "," + c2.getName());
            txtExtensionInfo.setText(s);
        }
        // The code field stays editable while locked only during an expiry warning, so a renewal
        // code can be entered.
        edtCode.setEnabled(!locked || Theo.getExpiryWarningTime() > 0);
    }


    /**
     * Grey text signals that isreadytoActivate currently fails; the button stays clickable so
     * onClick can explain why.
     */
    private void setBTNActivate() {
        if (isreadytoActivate()) {
            btn_activate.setTextColor(getResources().getColor(R.color.white));
        } else {
            btn_activate.setTextColor(getResources().getColor(R.color.middle_grey));
        }
    }

    /**
     * Ready means a 12-character code, a name of at least MINNAMELENGTH characters that is not the
     * hint name, either not fully activated or in an expiry warning, and a code not already used.
     */
    private boolean isreadytoActivate() {
        return (activationCode.length() == 12)
                && (Theo.getUsername().length() >= MINNAMELENGTH)
                && ((Theo.Activation != TheoCore.ActivationState.FULL) || (Theo.getExpiryWarningTime() > 0))
                && (!Theo.getUsername().equals("Max Mustersch\u00fcler"))
                && newCode();
    }

    /**
     * A code counts as new when its first 10 characters differ from the stored code's; e.g. stored
     * ABCDEFGHIJKL and entered ABCDEFGHIJXY share ABCDEFGHIJ and are rejected. A stored code of 10
     * characters or fewer lets any code through.
     */
    private boolean newCode() {
        return (Theo.getActivationCode().length() > 10) ?
                !activationCode.startsWith(Theo.ActivationCode.substring(0, 10)) :
                true;
    }

    /**
     * The selected option is drawn active and disabled so it cannot be tapped again; the
     * unselected one is drawn inactive and enabled.
     */
    private void setSelection(boolean b, TextView textView) {
        if (b) {
            textView.setBackgroundResource(R.drawable.question_variant_active_background);
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setEnabled(false);
        } else {
            textView.setBackgroundResource(R.drawable.question_variant_inactive_background);
            textView.setTextColor(getResources().getColor(R.color.middle_grey));
            textView.setEnabled(true);
        }

    }

    @Override
    public void onAttachedToWindow() {
        needsync = false;
        editName.setText(Theo.getUsername());
        String code = splitCode(Theo.getActivationCode());
        edtCode.setText(Theo.getExpiryWarningTime() > 0 ? "" : code);

        // Tts erzeugen
        tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                if (tts!= null) {
                    tts.setLanguage(Locale.GERMANY);
                    tts.setPitch(0.9f);
                    tts.setSpeechRate(1.0f);
                }
            }
        });

        TheoLog.debug(Log_Channel.LICENSECLASSSPINNER,"");
        // Without a second stored class, the second spinner is reset to position 0.
        licenceClassSpinner1.setSelection(Theo.getFSK(0));
        if (Theo.getFSK().size() > 1) {
            licenceClassSpinner2.setSelection(Theo.getFSK(1));
        } else {
            licenceClassSpinner2.setSelection(0);
        }
        super.onAttachedToWindow();

    }

    /**
     * Run once per on_create through onUpdate; it fills both spinner adapters and selects the
     * stored classes.
     */
    private void initList() {
        initLangugage();
        initExtension();
        TheoLog.debug(Log_Channel.LICENSECLASSSPINNER,"");
        licenceClassSpinner1.setSelection(Theo.getFSK(0));
        if (Theo.getFSK().size() > 1) {
            licenceClassSpinner2.setSelection(Theo.getFSK(1));
        }
        isListInit = true;
    }

    @Override
    public void onDetachedFromWindow() {

        if (tts != null) {
            if (tts.isSpeaking()) tts.stop();
            tts.shutdown();
            tts = null;
        }

        TheoLog.debug(Log_Channel.CONTROL, "");
        update_user();

        if (needsync && Theo.Activation == TheoCore.ActivationState.FULL) {
            Http_Connection.synchronize(null, false);
        }
        if (changeResolution != -1 && Theo.getResolution() != changeResolution) {
            ContentManager.changeResolution(changeResolution);
        }
        Persistenz.write_theo();
        reset_counter = 0;
        // Hiding the keyboard can throw when no window or view is available, so failure is only
        // logged.
        try {
            ((InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE)))
                    .hideSoftInputFromWindow(edtCode.getWindowToken(), 0);
            ((InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE)))
                    .hideSoftInputFromWindow(editName.getWindowToken(), 0);
        }catch (Exception e){
            TheoLog.warning(Log_Channel.CONTROL, "no focussed view to hide keyboard");
        }
        super.onDetachedFromWindow();
    }

    /**
     * Copies the screen's choices into Theo; each real change of language, extension or classes
     * sets needsync and queues its sync item.
     */
    private void update_user() {
        // The name is compared ignoring case, so a change only in letter case is not written here;
        // the text watcher already stores every keystroke.
        if (!Theo.getUsername().equalsIgnoreCase(editName.getText().toString())) {
            Theo.setUsername(editName.getText().toString());
        }

        if (!Theo.getLanguage().equals(availableLanguages.get(languageSpinner.getSelectedItemPosition()))) {
            needsync = true;
            Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.Language);
            Theo.setLanguage(availableLanguages.get(languageSpinner.getSelectedItemPosition()));
        }

        if ((Theo.getExtension() ? 1 : 0) != extensionSpinner.getSelectedItemPosition()) {
            needsync = true;
            Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.Extension);
            Theo.setFSExtension(extensionSpinner.getSelectedItemPosition() == 1);
        }

        // If either selected class is missing from the stored list, both slots are overwritten and
        // the index rebuilt.
        if (!Theo.getFSK().contains(licenceClassSpinner1.getSelected()) || (!Theo.getFSK().contains(licenceClassSpinner2.getSelected()))) {
            Theo.setFSK(0, (LicenseClass) licenceClassSpinner1.getSelectedItem());
            Theo.setFSK(1, (LicenseClass) licenceClassSpinner2.getSelectedItem());
            Theo.updateIndex();
            needsync = true;
            Synchronisation.NextSyncToDo.add(Synchronisation.SYNC.Class);
        }
        root.update_lc();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        TheoLog.debug(Log_Channel.CONTROL, "parent = " + parent);
        switch (parent.getId()) {
            case R.id.settings_languageSspinner: {
                onUpdate();
                break;
            }
            case R.id.settings_extensionSpinner: {
                onUpdate();
                break;
            }


        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    @Override
    public void onTextChanged(CharSequence s1, int start, int before, int count) {
        if (!inSplit) {
            inSplit = true;
            int selection = edtCode.getSelectionStart();
            activationCode = s1.toString().toUpperCase().replaceAll("[^A-Z^0-9]", "");
            if (activationCode.length() > 12) {
                activationCode = activationCode.substring(0, 12);
            }
            String split = splitCode(activationCode);
            edtCode.setText(split);
            selection = split.length();
            edtCode.setSelection(selection);
            setBTNActivate();
            inSplit = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Splits into ceil(length / 4) groups joined by dashes; 12 characters give three full groups,
     * 10 give ABCD-EFGH-IJ, and an empty string is returned unchanged.
     */
    private String splitCode(String in) {
        if (in.length() > 0) {
            int parts = (int) Math.ceil(in.length() / (double) CODEPARTLENGTH);
            String[] arr = new String[parts];
            for (int i = 0; i < parts; i++) {
                arr[i] = in.substring(i * CODEPARTLENGTH, Math.min((in.length()), (i + 1) * CODEPARTLENGTH));
            }
            in = arr[0];
            for (int i = 1; i < parts; i++) {
                in += "-" + arr[i];
            }
        }
        return in;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        TheoLog.debug(Log_Channel.CONTROL, "focus on " + v + " is" + hasFocus);
        // Leaving the name field stores the name; entering it while the stored name is the hint
        // name or at most MINNAMELENGTH characters shows a prompt, and its button reopens the
        // keyboard after 50 ms.
        if (v.getId() == R.id.edt_name) {
            //da bin ich wohl, also muss geschaut werden, ob der name vernünftig ist.
            if (!hasFocus) {
                TheoLog.debug(Log_Channel.CONTROL, "set username to " + editName.getText().toString());
                Theo.setUsername(editName.getText().toString());
            } else if (Theo.getUsername().equals("Max Mustersch\u00fcler") || Theo.getUsername().length() <= MINNAMELENGTH) {
                TheoLog.debug(Log_Channel.CONTROL, "Gib deine namen richtig ein");
                new Custom_Alert(new DLG_Listener() {
                    @Override
                    public void on_Click(Custom_Dialog dlg, View v) {
                        editName.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE)))
                                        .showSoftInput(editName, 0);
                            }
                        }, 50);
                    }
                }, getContext()).set_Message(getResources().getString(R.string.settings_correctname)).show();
            }


        } else {
            // For any other view, focused_edt tracks the EditText that currently has focus, or
            // null.
            focused_edt = null;
            if (hasFocus) {
                if (v instanceof EditText) focused_edt = (EditText) v;
            }
        }
    }
}
