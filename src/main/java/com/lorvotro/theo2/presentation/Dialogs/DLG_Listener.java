package com.lorvotro.theo2.presentation.Dialogs;

import android.view.View;

/**
 * Subclasses that override onClick without calling Custom_Dialog.onClick never reach this
 * callback.
 */
public interface DLG_Listener {

    /**
     * Die Funktion wird nach dem schließen des Dialogs beim Betätigen
     * eines Knopfes aufgerufen
     * @param dlg aufrufender Dialog
     * @param element auf das gedrückt wurde
     */
    void on_Click(Custom_Dialog dlg, View element);
}
