package com.solvalix.estrelka;

/**
 * Callback for alert updates with number and speed, and alert end.
 */
interface AlertCallback {
	void onAlertUpdate(int number, int speed);
	void onAlertEnd();
}
