package com.solvalix.estrelka;

/**
 * Reports progress as numRecord out of totalRecords records.
 */
interface ProgressListener {
    public void onProgress(int numRecord, int totalRecords);
}
