/*
 * No-argument callback signalling that a task has finished.
 */
package com.velnofen.mobileprint;

public interface OnTaskInformListener {
    void onTaskFinished();
}
