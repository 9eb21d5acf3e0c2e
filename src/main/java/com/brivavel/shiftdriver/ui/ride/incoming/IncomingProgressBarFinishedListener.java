/*
 * Tells the host, on the countdown thread, that an offer timed out unanswered.
 */
package com.brivavel.shiftdriver.ui.ride.incoming;

public interface IncomingProgressBarFinishedListener {
    void progressBarFinished();
}
