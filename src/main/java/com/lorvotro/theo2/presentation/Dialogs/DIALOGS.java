/*
 * Holds the dialog id constants and the last shown Custom_Dialog, which Custom_Dialog.show
 * registers.
 */
package com.lorvotro.theo2.presentation.Dialogs;

public class DIALOGS {
    public static final int DLG_DEFAULT = -1;
    public static final int DLG_LICENSECLASSSELECTOR = 0;
    public static final int DLG_CONNECTIONSELEKTOR = 1;
    public static final int DLG_REFERENCE = 2;
    public static final int DLG_EVALREMINDER = 11;

    private static Custom_Dialog current_dialog;

    public static void setCurrent_dialog(Custom_Dialog current_dialog) {
        DIALOGS.current_dialog = current_dialog;
    }

    public static Custom_Dialog getCurrent_dialog() {
        // A dialog that is no longer showing is cleared here, so callers get null rather than a
        // dismissed dialog.
        if(current_dialog !=null &&!current_dialog.isShowing())
            current_dialog =null;
        return current_dialog;
    }


}
