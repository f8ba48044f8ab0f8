package com.solvalix.estrelka;

// Placeholder entry added once the last tracked object has been removed
class SentinelTrack extends GpsData {
    SentinelTrack() {
        super(777777777, 0.0, 0.0, 927, 0, 0, 0, "", 0, 0, 0, 0, 0, 0);
        // updateTime -1 and priority 1 mark this as the placeholder entry.
        this.updateTime = -1;
        this.priority = 1;
    }
}
