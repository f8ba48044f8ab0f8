package com.solvalix.estrelka;

/**
 * Receives the text a TelemetryCollector gathered (ErrorListener is the same callback).
 */
interface ResultCallback {
	void onResult(String text);
}
