/*
 * Wraps one settings row found by id in an activity's layout. The constructor fills the row's icon
 * and title once. After that, every setter changes the description, the colors, the visibility or
 * the click handler on the views looked up at construction.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// A settings row: the view rowId of the activity's layout (layout rowitem) with its icon, title and description
public class ActionButton {
    View row;
    TextView title;
    TextView descr;

    /**
     * rowId must exist in the activity's current layout and must contain rowTitle, rowDescr and
     * rowIcon. Otherwise a lookup returns null and the calls below fail.
     */
    public ActionButton(Activity activity, int rowId, int iconRes, int titleRes) {
        row = activity.findViewById(rowId);
        title = row.findViewById(R.id.rowTitle);
        descr = row.findViewById(R.id.rowDescr);
        ((ImageView) row.findViewById(R.id.rowIcon)).setImageResource(iconRes);
        title.setText(titleRes);
    }

    public void setDescr(int resId) {
        descr.setText(resId);
    }

    public void setDescr(CharSequence text) {
        descr.setText(text);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        row.setOnClickListener(listener);
    }

    public void setVisibility(int visibility) {
        row.setVisibility(visibility);
    }

    public void setTextColor(int color) {
        title.setTextColor(color);
    }

    public void setDescrColor(int color) {
        descr.setTextColor(color);
    }
}
