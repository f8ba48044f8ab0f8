/*
 * Keeps TrackedVehicle entries keyed by alertId. On each batch of source data it re-anchors the
 * reported ones, advances the rest against the current location and drops those that ask for it.
 * Tracks that still apply are inserted back into the caller's list at index 0 or 1.
 */
package com.solvalix.estrelka;

import android.location.Location;
import android.util.SparseArray;

import com.solvalix.util.TrackStore;

import java.util.ArrayList;

// Список контролируемых объектов
public class TrackRegistry extends SparseArray<TrackedVehicle> {
    public int   updateGate = 20;
    private SpeedCameraTracker owner = null;

    public TrackRegistry(SpeedCameraTracker owner) {
        this.owner = owner;
    }

    public void updateTracks(ArrayList<GpsData> estrelka_data, Location current_location) {
        for (int i = 0, k = size(); i < k; i++) {
            get(keyAt(i)).updatedThisCycle = false;
        }
        if (estrelka_data == null) return;

        for (GpsData c : estrelka_data) {
            // Only entries of type 227 are tracked; one already known is re-anchored at the
            // current location rather than replaced.
            if (c.type != 227) continue;
            TrackedVehicle tr;
            if (indexOfKey(c.alertId) >= 0) {
                tr = get(c.alertId);
            } else {
                tr = new TrackedVehicle(c);
                put(tr.alertId, tr);
            }
            if (tr != null) {
                tr.resetTrack(current_location);
                tr.updatedThisCycle = true;
                tr.updateTime = System.currentTimeMillis();
            }
        }
        // Below this gate on SpeedCameraTracker.currentSpeed the pass ends after re-anchoring, so
        // nothing advances or is removed.
        if (SpeedCameraTracker.currentSpeed < updateGate) return;
        ArrayList<Integer> toRemove = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            TrackedVehicle tr = valueAt(i);
            if (tr == null) continue;
            if (tr.updatedThisCycle) continue;
            if (tr.updateLocation(current_location)) {
                toRemove.add(keyAt(i));
                // A record is stored when the measured speed exceeded refSpeed by more than 20,
                // e.g. 85 against 60; storage failures are ignored.
                if (tr.getSpeed() - tr.refSpeed > 20 && owner != null) {
                    try {
                        TrackStore tstore = new TrackStore(owner.gpsService);
                        tstore.writeRecord(System.currentTimeMillis(), owner.latitude, owner.longitude, tr.type, tr.refSpeed, tr.getSpeed(), tr.range);
                    }catch (Exception ignored){
                    }
                }

                continue;
            } else {
                // Re-inserted only for matched 0, or matched above 0 while currentSpeed is at
                // least refSpeed plus 20, and only if overSpeedAlert is at most minus
                // overSpeedOffset or is reached, e.g. refSpeed 60 with overSpeedAlert 10 needs a
                // measured 70.
                if (tr.matched >= 0 && (tr.matched <= 0 || SpeedCameraTracker.currentSpeed >= tr.refSpeed + 20) &&
                        (tr.settings.overSpeedAlert <= -RadarTypeSettings.overSpeedOffset || tr.getSpeed() >= tr.refSpeed + tr.settings.overSpeedAlert)) {
                    tr.priority = 1;
                    if (estrelka_data.size() > 0 && estrelka_data.get(0).priority < tr.distance)
                        estrelka_data.add(1, tr);
                    else estrelka_data.add(0, tr);
                }
            }
        }
        // Removal waits until after the loop so the loop indices stay valid. Every entry that
        // asked to be dropped is removed.
        if (toRemove.size() > 0) {
            for (int key : toRemove) remove(key);
            if (size() < 1) estrelka_data.add(0, new SentinelTrack());
        }
    }
}
