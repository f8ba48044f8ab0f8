/*
 * Single-method callback that delivers the gathered text.
 */
package com.solvalix.estrelka;

/**
 * Receives the text a TelemetryCollector gathered.
 */
interface ResultCallback {
	void onResult(String text);
}
