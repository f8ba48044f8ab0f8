/*
 * Shows the user's saved points from a UPointStore in a list and lets the user add, edit, delete,
 * export, import and clear them. The store and the adapter built over its point list are shared by
 * every handler, and each handler that changes the store then calls refreshAdapter so the rows are
 * redrawn. Adding and editing both start UPointMapEditActivity with request code 1001.
 * onActivityResult then reads the point back and writes it into the store, at its old index or as
 * a new point. Rows show a radar-type icon, the speed limit, the coordinates, the time and a
 * delete button that asks for confirmation.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.solvalix.util.AppLog;
import com.solvalix.util.UPoint;
import com.solvalix.util.UPointStore;

public class UPointsActivity extends Activity {

	
    UPointStore store;
    ArrayAdapter<UPoint> adapter;
    ListView pointList;
    SharedPreferences preferences;
    RadarTypeRegistry pointTypes;

    /**
     * Only tells the adapter to redraw from the list it was built with; it does not reload
     * anything from the store.
     */
    void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                // Results go on only when the returned intent carries the "upuid" extra.
                if ((data != null) && data.hasExtra("upuid")) {
                    // The index comes from "upointid" and defaults to -1 when absent. A negative
                    // index builds a fresh UPoint, and any other index takes the existing one from
                    // the store.
                    int id = data.getIntExtra("upointid", -1);
                    UPoint point;
                    if (id >= 0)
                        point = store.get(id);
                    else
                        point = new UPoint();
                    if (point != null) {
                        point.loadFromIntent(data);
                        // Invalid points are dropped, so the store and the list stay unchanged.
                        // store.set gets the same index, -1 for a new point.
                        if (point.isValid()) {
                            store.set(point, id);
                            refreshAdapter();
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int sdk = android.os.Build.VERSION.SDK_INT;
        // The theme is set before setContentView so the inflated views take the Material style on
        // Lollipop and later.
        if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) setTheme(android.R.style.Theme_Material);
        setContentView(R.layout.activity_upoints);
        setTitle(getString(R.string.upointstitle));
        if (sdk > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // getActionBar can return null, for example with a theme that has no action bar, so
            // any failure here just leaves the home-as-up arrow off.
            try {
                //noinspection ConstantConditions
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception ignored) {
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        // Until something else sets a result, a caller started for result gets RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        pointTypes = ((ThisApp) getApplicationContext()).helper;
        store = new UPointStore(this);
        int sz = store.size();
        adapter = new UPointAdapter(this);
        // More than 1000 stored points only raises an error toast here; the add button refuses new
        // points at that same limit.
        if (sz > 1000) ThisApp.showErrorToast(R.string.db_UpointErr1000);
        refreshAdapter();
        try {
            // A failure reading the default preferences is swallowed and leaves preferences null.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        } catch (Exception ignored) {
        }
        pointList = findViewById(R.id.upointlist);
        if (adapter != null) pointList.setAdapter(adapter);
        pointList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The point is taken from the store by list position, so row positions must match
                // store indices.
                UPoint point = store.get(position);
                if (point != null) {
                    // Only points with a positive type open in the editor. Zero or negative types
                    // show a "cannot edit" toast instead.
                    if (point.type > 0) {
                        Intent UDPointIntent = new Intent(UPointsActivity.this, UPointMapEditActivity.class);
                        // The list position is stored as pointId before the point is written to
                        // the intent, so the editor receives the index with the point data.
                        point.pointId = position;
                        point.saveToIntent(UDPointIntent);
                        UDPointIntent.putExtra("rm", 1);
                        startActivityForResult(UDPointIntent, 1001);
                    } else
                        ThisApp.showInfoToast(R.string.up_toastBlockNotEdit);
                }
            }
        });
        ImageButton button = (ImageButton) findViewById(R.id.upointAddButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new point may be added only while the store holds fewer than 1000 points. The
                // editor starts with no extras, so a point it returns is treated as new unless it
                // sets "upointid".
                if (store != null && store.size() < 1000) {
                    Intent UDPointIntent = new Intent(UPointsActivity.this, UPointMapEditActivity.class);
                    startActivityForResult(UDPointIntent, 1001);
                } else
                    ThisApp.showErrorToast(R.string.db_UpointErr1000);
            }
        });
        button = (ImageButton) findViewById(R.id.upointSaveButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (store != null) {
                    // exportText returns the written file name, or null on failure, and that
                    // decides which toast is shown.
                    String fn = store.exportText();
                    if (fn != null)
                        ThisApp.showToastText(R.drawable.infod, "", getString(R.string.db_UpointWritetofileOK) + " " + fn, Toast.LENGTH_LONG);
                    else
                        ThisApp.showToastText(R.drawable.infod, "", getString(R.string.db_UpointWritetofileErr), Toast.LENGTH_LONG);
                }
            }
        });
        button = (ImageButton) findViewById(R.id.upointLoadButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (store != null) {
                    // importText's count reads as follows: above zero is the number of points
                    // loaded, zero means an empty file and a negative value means an error. The
                    // list is refreshed in every case.
                    int rc = store.importText();
                    refreshAdapter();
                    if (rc > 0)
                        ThisApp.showToastText(R.drawable.infod, "", getString(R.string.db_UpointLoadOK) + " " + rc, Toast.LENGTH_LONG);
                    else if (rc == 0)
                        ThisApp.showInfoToast(R.string.db_UpointLoadFileIsEmpty);
                    else
                        ThisApp.showErrorToast(R.string.db_UpointLoadErr);
                }
            }
        });
        button = (ImageButton) findViewById(R.id.upointClearButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing needs confirmation, and the dialog cannot be dismissed by back or an
                // outside tap because setCancelable is false.
                AlertDialog.Builder adb = new AlertDialog.Builder(UPointsActivity.this);
                adb.setMessage(getString(R.string.db_UpointClearSummary))
                        .setCancelable(false)
                        .setTitle(R.string.db_UpointClearTitle)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(getString(R.string.st_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (store != null) store.clear();
                                refreshAdapter();
                            }
                        })
                        .setNegativeButton(getString(R.string.st_Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = adb.create();
                alert.show();
            }
        });

        registerForContextMenu(pointList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent wi;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar home arrow acts like the back key.
                super.onBackPressed();
                return true;
            case R.id.item1:
                // The help item opens an external page whose address is built from AppLog's site,
                // channel and extension parts with page "164".
                wi = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl + AppLog.channel + "164" + AppLog.pageExtension));
                startActivity(wi);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class UPointAdapter extends ArrayAdapter<UPoint> {
        public UPointAdapter(Context context) {
            // The adapter is built over the list returned by store.getPoints(), so the store must
            // exist before the adapter is created.
            super(context, android.R.layout.simple_list_item_2, store.getPoints());
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            UPoint point = getItem(position);

            // Rows are recycled, so every field below is reset on each call and no value from the
            // row's previous point is left showing.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.upointlistitem, null);
            }
            ImageView iv = convertView.findViewById(R.id.upointitemradar);
            try {
                // The icon resource name comes from the type. Type 3 gives "rs3" and type -3 gives
                // "rs3b", the blocked variant. getIdentifier returns 0 for a missing drawable, and
                // then the background is not changed.
                String id = "rs" + point.type;
                if (point.type<0) id = "rs" + (-point.type) + "b";
                // pointTypes is only checked for null here. When it is null the icon is not set.
                if ((pointTypes != null) && (iv != null)) {
                    int id1 = 0;
                    try {
                        id1 = getResources().getIdentifier(id, "drawable", getPackageName());
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    if (id1 > 0) {
                        iv.setBackgroundColor(Color.TRANSPARENT);
                        iv.setBackgroundResource(id1);
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
            int limit = point.speed;
            TextView tv = convertView.findViewById(R.id.upointitemspeed);
            try {
                // The background is cleared before the branch so a recycled row does not keep the
                // speed badge. A limit of 0 or less shows empty text with no badge.
                tv.setBackgroundColor(Color.TRANSPARENT);
                if (limit > 0) {
                    tv.setBackgroundResource(R.drawable.spbkg);
                    tv.setText(String.valueOf(limit));
                } else tv.setText("");
            } catch (Exception e) {
                AppLog.logException(e);
            }
            tv = convertView.findViewById(R.id.upointitemLat);
            // Coordinates are shown with five decimals in the default locale, which is why the
            // DefaultLocale lint warning is suppressed.
            tv.setText(String.format("%.5f", point.lat));
            tv = convertView.findViewById(R.id.upointitemLng);
            tv.setText(String.format("%.5f", point.lng));
            tv = convertView.findViewById(R.id.upointitemTm);
            try {
                long vt = point.time;
                // A time of 0 or less hides the field with GONE, so it takes no space in the row.
                // Otherwise the epoch milliseconds are formatted as day.month.year and
                // hours:minutes.
                if (vt > 0) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(DateFormat.format("dd.MM.yyyy \u0432 HH:mm", vt).toString());
                } else {
                    tv.setText("");
                    tv.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
            ImageButton ibt = convertView.findViewById(R.id.upointitemdel);
            // The row position is kept in the button's tag, so a recycled button's click deletes
            // the position of its current row.
            ibt.setTag(position);
			// A focusable button inside a ListView row would stop the row's own item click from
			// firing, so focus is turned off.
			ibt.setFocusable(false);
            ibt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int index = (int) v.getTag();
                    // The delete runs only after the user confirms. It removes the store entry at
                    // the tagged index and then redraws the list.
                    if (index > -1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UPointsActivity.this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setTitle(getString(R.string.db_UpointDelObjTitle));
                        builder.setMessage(R.string.db_UpointDelObjSummary);
                        // Add the buttons
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                store.remove(index);
                                refreshAdapter();
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, null);
                        builder.show();
                    }
                }
            });
            return convertView;
        }

    }
}
