package com.lorvotro.theo2.presentation.CustomView;

/**
 * Ansicht, die sich aus dem Zustand ihrer Frage neu zeichnen kann.
 */
public interface Updateable {

    /**
     * Zeichnet die Ansicht aus dem aktuellen Fragenzustand neu.
     */
    void update();
}
