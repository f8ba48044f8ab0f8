/*
 * Builds, once per instance, a map from radar type id to its RadarInfo or RadarTypeSettings, then
 * serves lookups and list adapters from it. The constructor derives an access status from stored
 * session fields and passes it to every settings object, together with the id of the group it
 * belongs to. Ids 5000, 5001, 5010, 5020 and 5030 are themselves groups, and 5000 has group 0.
 * Each entry's order is its position in typeIds, and both adapter builders sort by that order
 * through TypeOrderComparator, so lists follow the array rather than numeric id.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalix.util.SessionConfig;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RadarTypeRegistry {
    /**
     * Filled only by the constructor. After clearTypes it stays empty, and getType returns null
     * for every id.
     */
    private HashMap<Integer, RadarInfo> types;
    /**
     * Ids to register, in display order; the position becomes each entry's order field. Ids from
     * 1000 to 4030 get a plain RadarInfo, and all others get a RadarTypeSettings.
     */
    int[] typeIds = {
            192,
            206,
            15,
            156,
            68,
            197,
            198,
            199,
            200,
            201,
            202,
            203,
            204,
            207,
            907,
            155,
            16,
            227,
            927,
            208,
            210,
            211,

            // pre-defined groups
            5000,
            5001,
            5010,
            5020,
            5030,

            // common
            1000,
            1001,
            3000,
            4000,
            4001,
            4010,
            4020,
            4030,
    };

    RadarTypeRegistry() {
        // Stays 0 unless the session fields load, their third field equals this app's package
        // name, and the stored expiry, in seconds, is not yet past. An exception during loading
        // also leaves 0.
        int lSessionStatus = 0;

        try {
            SessionConfig lSession = new SessionConfig(ThisApp.getAppContext(), ThisApp.keyBytes);
            String[] lParams = lSession.loadFields();
            if (lParams != null) {
                if (lParams[2] != null)
                    if (lParams[2].equals(ThisApp.getAppContext().getPackageName()))
                        if (System.currentTimeMillis() <= lSession.expiresAt * 1000L)
                            lSessionStatus = lSession.state;
            }
        } catch (Exception e) {;}

        types = new HashMap<>(typeIds.length + 1);
        int lCounter = 0;
        for (int id : typeIds) {
            RadarInfo lNewType = null;
            // Each case picks the parent group. For example, 200 to 204 and 197, 198 belong to
            // 5020; 207 and 907 to 5010; 199 to 5030; the four sub-groups to 5000; and 5000 itself
            // to 0. 777 has a case but is not in typeIds, so getType(777) returns null.
            switch (id) {
                case 15:
                case 16:
                case 68:
                case 155:
                case 156:
                case 192:
                case 206:
                case 208:
                case 210:
                case 211:
                case 227:
                case 927:
                    lNewType = new RadarTypeSettings(id, lSessionStatus, 5001);
                    break;
                case 1000:
                case 1001:
                case 777:
                case 3000:
                case 4000:
                case 4001:
                case 4010:
                case 4020:
                case 4030:
                    lNewType = new RadarInfo(id);
                    break;

                case 200:
                case 201:
                case 202:
                case 203:
                case 204:
                    lNewType = new RadarTypeSettings(id, lSessionStatus, 5020);
                    break;

                case 5000:
                    lNewType = new RadarTypeSettings(id, lSessionStatus, 0);
                    break;

                case 5001:
                case 5010:
                case 5020:
                case 5030:
                    lNewType = new RadarTypeSettings(id, lSessionStatus, 5000);
                    break;

                case 907:
                case (207):
                    lNewType = new RadarTypeSettings(id,lSessionStatus, 5010);
                    break;

                case 199:
                    lNewType = new RadarTypeSettings(id, lSessionStatus, 5030);
                    break;

                case 197:
                case 198:
                    lNewType = new RadarTypeSettings(id, lSessionStatus, 5020);
                    break;
            }

            // lCounter advances for every id, so order values run 0, 1, 2 and so on in typeIds
            // order; for example, 192 gets 0 and 206 gets 1.
            lNewType.order = lCounter;
            lCounter++;

            if (lNewType != null) {
                types.put(id, lNewType);
            }
        }
    }

    void clearTypes(){
        types.clear();
    }
    
    /**
     * Returns null for an id that is not in typeIds.
     */
    RadarInfo getType(Integer id){
        return types.get(id);
    }

    /**
     * Collects the entries whose group equals the argument, sorted by their order; for example,
     * group 5010 yields 207 then 907. Each match is cast to RadarTypeSettings, and the adapter is
     * built on the application context.
     */
    ArrayAdapter<RadarTypeSettings> buildSettingsAdapter(int group) {
        TypeOrderComparator lOrderComparator = new TypeOrderComparator(types);
        TreeMap<Integer, RadarTypeSettings> lGroupItems = new TreeMap<>(lOrderComparator);

        for (Map.Entry<Integer, RadarInfo> m : types.entrySet()) {
            RadarInfo lRadarInfo = m.getValue();
            if (lRadarInfo.group == group) {
                lGroupItems.put(m.getKey(), (RadarTypeSettings) m.getValue());
            }
        }

        return new SettingsItemAdapter(ThisApp.getAppContext(), lGroupItems.values().toArray(new RadarTypeSettings[0]));
    }

    /**
     * Picks entries by id for a type chooser. In camera mode the bound is 5000, so all single
     * types and the ids 1000 to 4030 are listed. In any other mode the bound is 1000, and only
     * types below it are listed. 907 and 927 are always left out. In extra mode, 3000 is added on
     * top of the below-1000 types.
     */
    ArrayAdapter<RadarInfo> buildTypeAdapter(Activity activity, int mode){
        TypeOrderComparator lOrderComparator = new TypeOrderComparator(types);
        TreeMap<Integer, RadarInfo> lGroupItems = new TreeMap<Integer, RadarInfo>(lOrderComparator);

        int lUpper = mode == modeCamera ? 5000 : 1000;

        for (Map.Entry<Integer, RadarInfo> m : types.entrySet()) {
            int key = m.getKey();
            if ((key < lUpper) && (key != 927) && (key != 907) && (key != -927) && (key != -907)) {
                lGroupItems.put(m.getKey(), m.getValue());
            }
            if (key == 3000)
                if (mode == modeExtra)
                    lGroupItems.put(m.getKey(), m.getValue());
        }

        return new RadarTypeAdapter(activity, lGroupItems.values().toArray(new RadarInfo[0]));
    }

    /**
     * Compared with the mode argument of buildTypeAdapter; any other value selects the below-1000
     * list without 3000.
     */
    static int modeCamera = 1;
    static int modeExtra = 2;

    /**
     * Builds a fresh row for every position, with no view reuse. Each row shows the type's icon,
     * label, an enable checkbox and its preview.
     */
    private class SettingsItemAdapter extends ArrayAdapter<RadarTypeSettings> {
        private final Context context;
        private final RadarTypeSettings[] items;

        public SettingsItemAdapter(Context context, RadarTypeSettings[] items) {
            super(context, R.layout.mitem, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CharSequence lTypeLabel = items[position].getLabel();
            // A row shows as disabled when a single type (id below 1000) has enabled 0, or when an
            // entry's enabled value is negative, which groups above 5001 get after the checkbox
            // sets -1.
            boolean lDisabledStatus = ((items[position].typeId < 1000) && (items[position].enabled == 0)) || (items[position].enabled < 0);

            LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup lGroupContainer = (ViewGroup) lInflater.inflate(R.layout.mitem, parent, false);

            ImageView imageView = (ImageView) lGroupContainer.findViewById(R.id.mitemimage);

            TextView lTextLabel = (TextView) lGroupContainer.findViewById(R.id.mitemtitle);
            final ImageButton lEnablingButton = (ImageButton) lGroupContainer.findViewById(R.id.minfobutton);
            if (lTextLabel != null) {
                lTextLabel.setText(lTypeLabel);
                lTextLabel.setTextColor(lDisabledStatus ? Color.LTGRAY : Color.WHITE);
            }

            final LinearLayout summaryLayout = (LinearLayout) lGroupContainer.findViewById(R.id.mitemsummary);

            imageView.setImageResource(items[position].getIconRes());

            if (lEnablingButton != null) {
                lEnablingButton.setVisibility(View.VISIBLE);
                lEnablingButton.setImageResource(lDisabledStatus ? R.drawable.checkbox0 : R.drawable.checkbox1);
                // The listener reads items[position] at click time, not when the row was built.
                // After a change it rebuilds the preview so its icons match the new state.
                lEnablingButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        RadarTypeSettings lLinkedSettings = items[position];
                        if (lLinkedSettings != null) {
                            // Single types flip between 1 and 0. Ids from 1000 up to 5001 are not
                            // toggled and only show a toast. Higher groups flip between -1 and 0,
                            // and a value of 0 or above is drawn as checked. With an access level
                            // below 1, setEnabled instead sets 0 without storing it.
                            if (lLinkedSettings.typeId < 1000) {
                                lLinkedSettings.setEnabled(context, lLinkedSettings.enabled == 1 ? 0 : 1);
                                lEnablingButton.setImageResource(lLinkedSettings.enabled == 0 ? R.drawable.checkbox0 : R.drawable.checkbox1);
                            }
                            else if (lLinkedSettings.typeId <= 5001) {
                                ThisApp.showInfoToast(R.string.rt_CamsAlwaysEnable);
                                return;
                            }
                            else {
                                lLinkedSettings.setEnabled(context, lLinkedSettings.enabled >= 0 ? -1 : 0);
                                lEnablingButton.setImageResource(lLinkedSettings.enabled >= 0 ? R.drawable.checkbox1 : R.drawable.checkbox0);
                            }
                            View lPreviewView = lLinkedSettings.createPreview(context);
                            if (summaryLayout != null && lPreviewView != null) {
                                summaryLayout.removeAllViews();
                                summaryLayout.addView(lPreviewView);
                            }
                        }
                    }
                });
            }

            // summaryLayout is used here without the null check the click handler makes, so the
            // mitem layout must contain the mitemsummary view.
            summaryLayout.removeAllViews();
            RadarTypeSettings lLinkedSettings = items[position];
            if (lLinkedSettings != null) {
                View lPreviewView = lLinkedSettings.createPreview(context);
                if (lPreviewView != null) {
                    summaryLayout.addView(lPreviewView);
                }
            }

            // Keeps the row and its children from taking focus, and makes the row itself not
            // clickable; the checkbox still reacts through its own listener.
            lGroupContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            lGroupContainer.setFocusable(false);
            lGroupContainer.setClickable(false);

            return lGroupContainer;
        }
    }

    /**
     * Orders ids by their RadarInfo order field: it returns -1 when id1's order is lower and 1
     * otherwise, including for equal orders. Both ids must be in the map, since their entries are
     * read without a null check.
     */
    private class TypeOrderComparator implements Comparator<Integer>{
        Map<Integer, RadarInfo> types;
        
        public TypeOrderComparator(Map<Integer, RadarInfo> types){
            this.types = types;
        }

        @Override
        public int compare(Integer id1, Integer id2) {
            if(types.get(id1).order < types.get(id2).order)
            {
                return -1;
            }
                
            return 1;
        }
    }
}
