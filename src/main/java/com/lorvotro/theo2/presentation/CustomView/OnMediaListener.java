package com.lorvotro.theo2.presentation.CustomView;

/**
 * Receives the events of a CTRL_Media (tap, double tap, start and end of a video).
 */
public interface OnMediaListener {

    /**
     * A single tap on the media view.
     */
    void onVideoClicked(CTRL_Media sender);

    /**
     * A double tap on the media view or a click on the resize button.
     */
    void onVideoDoubleClicked(CTRL_Media sender);

    /**
     * The video has played to its end.
     */
    void onMediaCompletion(CTRL_Media sender);

    /**
     * The video was started (true) or paused (false).
     */
    void onMediaStart(boolean started);
}
