package com.lorvotro.theo2.presentation.CustomView;

/**
 * Empfaenger der Ereignisse eines CTRL_Media (Tippen, Doppeltippen, Start und Ende eines Videos).
 */
public interface OnMediaListener {

    /**
     * Einfaches Tippen auf die Medienansicht.
     */
    void onVideoClicked(CTRL_Media sender);

    /**
     * Doppeltippen auf die Medienansicht oder Klick auf den Vergroessern-Knopf.
     */
    void onVideoDoubleClicked(CTRL_Media sender);

    /**
     * Das Video ist zu Ende gespielt.
     */
    void onMediaCompletion(CTRL_Media sender);

    /**
     * Das Video wurde gestartet (true) oder angehalten (false).
     */
    void onMediaStart(boolean started);
}
