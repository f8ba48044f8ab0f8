package com.solvalix.estrelka;

/**
 * Receives the colour picked in ThisApp's colour picker, with the code the picker was opened with.
 */
interface ProgressListener {
    public void onProgress(int code, int color);
}
