package com.lorvotro.theo2.presentation.learning;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.Updateable;

/**
 * Abstrakte Klasse für Checkboxen
 */
public abstract class TheoCheckbox extends FrameLayout
        implements View.OnClickListener, Updateable {
    protected LearningActivity context;
    protected Question question;
    protected int position;

    protected TextView check_text;
    protected View your_check;
    protected View correct_check;

    /**
     * Konstruktor speichert Referenz in die aufrufende Activity (context), die zu beantwortende Frage (question)
     * und die Position der Antwort (pos).
     * Lädt dann die Layout-XML-Datei
     * Setzt verschiedene OnClickListeners, auch für die Checkbox selbst
     * In onCreate erfolgt das Ändern der Darstellung des Checkboxlayouts
     * Update dann aktualisiert dieses Layout
     *
     * @param context
     * @param question
     * @param pos
     */
    public TheoCheckbox(LearningActivity context, Question question, int pos) {
        // The layout is inflated and both hooks run inside this constructor, before any field
        // initialisers of a subclass. onCreate() and update() in a subclass must not rely on the
        // subclass's own initialised fields.
        super(context);
        this.position = pos;
        this.question = question;
        this.context = context;
        LayoutInflater.from(getContext()).inflate(R.layout.exam_checkbox, this);
        setOnClickListener(this);
        your_check = findViewById(R.id.learning_your_check);
        your_check.setOnClickListener(this);
        check_text = (TextView) findViewById(R.id.learning_check_txt);
        check_text.setOnClickListener(this);
        correct_check = findViewById(R.id.learning_correct_check);
        findViewById(R.id.theocheckbox).setOnClickListener(this);
        onCreate();
        update();
    }

    /**
     * Dieser OnClickListener sollte gecalled werden, wenn man eine Checkbox anklickt.
     * Wird der Text angeklickt, so startet die Vorlesefunktion, wenn diese aktiviert wurde
     *
     * @param v die View, in der geklickt wurde
     */
    @Override
    public void onClick(View v) {
        // Tapping the text or the whole box reads the answer aloud when audio is on, and toggles
        // only when audio is off. Tapping the check image always toggles.
        switch (v.getId()) {
            case R.id.learning_check_txt:
            case R.id.theocheckbox:
                if (Theo.Audio) {
                    context.speak(question.getAnswerPrefix() + check_text.getText());
                } else {
                    togglecheck();
                }
                break;
            case R.id.learning_your_check:
                togglecheck();
                break;
        }
    }

    /**
     * Schaltet die Checkbox um.
     * Hat sich der User in der falschen Prüfungsvariante bedient, kommt eine Fehlermeldung
     */
    protected void togglecheck() {
        // Answers are frozen once the question is evaluated.
        if (!question.isEvaluated) {
            // Only the variant the user selected can be answered. For the others a toast names the
            // current variant as a letter, e.g. 0 gives "A" and 2 gives "C".
            if (question.variantCurrent == question.variantSelected) {
                question.isChecked[position] = !question.isChecked[position];
            } else {
                TheoLog.debug(Log_Channel.CONTROL_COACHCTRL, "wrong Variant");
                context.showToast(getResources().getString(R.string.coach_wrongvariant,
                        Character.toString((char) (65 + question.variantCurrent))));
            }
            // Refreshes the activity on both paths, including after the toast.
            context.update();
        }

    }

    /**
     * Wird im Konstruktor nach dem Laden des Layouts und vor update() aufgerufen
     */
    protected abstract void onCreate();

    /**
     * Aktualisiert die Darstellung der Checkbox.
     * Dies könnte z.B. ein Einstellen richtiger/falsch angeklickter/nicht erkannter Checkboxen sein
     * oder auch einfach ein Setzen der richtigen Textfarben je nach Umgebung
     */
    @Override
    public abstract void update();
}
