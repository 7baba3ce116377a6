package com.lorvotro.theo2.presentation.CustomView;

/**
 * A view that redraws itself from the state of its question.
 */
public interface Updateable {

    /**
     * Redraws the view from the current question state.
     */
    void update();
}
