/*
 * Holds a type id and resolves its icon and label from resources by name at call time, through the
 * application context.
 */
package com.solvalix.estrelka;

import android.content.Context;

/**
 * One object type of RadarTypeRegistry: its id, its parent group, its display order and its
 * icon (drawable "r" + id) and name (string "rs" + id).
 */
class RadarInfo {
    int typeId;
    int code;
    int group = 0;
    int order = 0;

    RadarInfo(int id) {
        typeId = id;
        // code starts out equal to the id.
        code = id;
    }

    /**
     * 0 when the type has no icon.
     */
    int getIconRes() {
        Context lContext = ThisApp.getAppContext();
        return lContext.getResources().getIdentifier("r" + typeId, "drawable", lContext.getPackageName());
    }

    String getLabel() {
        Context lContext = ThisApp.getAppContext();
        int lRes = lContext.getResources().getIdentifier("rs" + typeId, "string", lContext.getPackageName());
        // Falls back to the id as text, so type 42 with no rs42 string gives "42".
        return lRes != 0 ? lContext.getString(lRes) : String.valueOf(typeId);
    }
}
