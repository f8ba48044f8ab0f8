/*
 * Callbacks that receive a progress count with its total, and text messages.
 */
package com.solvalix.util;

public interface ProgressListener {
    public void onProgress(int kilobytes, int total);
    public void onMessage(String msg);
}
