/*
 * Exposes a read-only status table to other apps through the appinfo path of the provider
 * authority. query answers that path with buildInfoCursor, which gathers license, service, data
 * freshness and permission state into name/value rows. Any other URI yields null, and insert,
 * update, delete and getType change nothing.
 */
package com.solvalix.estrelka;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.solvalix.util.AppLog;
import com.solvalix.util.PermissionUtils;
import com.solvalix.util.SessionConfig;
import com.solvalix.util.SpeedcamData;

public class ExtContentProvider extends ContentProvider {

    private static final int APPINFO = 1;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static { uriMatcher.addURI("com.solvalix.estrelka.provider", "appinfo", APPINFO); }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if(uriMatcher.match(uri) == APPINFO) {
            return buildInfoCursor();
        }
        return null;
    }

    /**
     * Each value is stored as a string. pro is 1 when the license state is above zero; srv is
     * written as true or false rather than 1 or 0, unlike the other flags.
     */
    private MatrixCursor buildInfoCursor() {
        SessionConfig cfg = new SessionConfig(ThisApp.getAppContext(), ThisApp.keyBytes);
        cfg.loadFields();
        boolean pro = cfg.state > 0;
        SpeedcamData speedcamData = new SpeedcamData(ThisApp.getAppContext());
        // "dok" is 1 exactly when isUpToDate(20) returns true.
        boolean db = speedcamData.isUpToDate(20);
        boolean perm = PermissionUtils.hasAllPermissions(ThisApp.getAppContext());

        MatrixCursor mc = new MatrixCursor(new String[] {"name","value"});
        mc.addRow(new Object[] { "ver", "" + AppLog.appVersion });
        mc.addRow(new Object[] { "pro", "" + (pro?1:0) });
        mc.addRow(new Object[] { "srv", "" + SpeedcamData.serviceRunning });
        mc.addRow(new Object[] { "dok", "" + (db?1:0) });
        mc.addRow(new Object[] { "pok", "" + (perm?1:0) });
        return mc;
    }

    /**
     * Write operations return null or 0 and leave all data unchanged.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
