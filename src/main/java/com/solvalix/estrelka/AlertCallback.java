package com.solvalix.estrelka;

/**
 * Callback of a seek-bar dialog: parameter code and chosen value on Apply, and the end on Cancel.
 */
interface AlertCallback {
	void onAlertUpdate(int number, int value);
	void onAlertEnd();
}
