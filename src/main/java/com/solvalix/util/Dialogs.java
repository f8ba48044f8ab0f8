/*
 * Static helpers that build and show AlertDialogs for one activity or context. showCheckDialog and
 * showNumberDialog read an int from the default SharedPreferences under a caller-given key, show
 * it in an inflated layout, and write the edited value back under the same key. showHtmlDialog
 * shows text and can run a ConfirmAction when OK is pressed. showRateDialog opens a store page,
 * falling back to a web page and then to a download page, and picks the route using AppLog.flavor.
 */
package com.solvalix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalix.estrelka.R;

public class Dialogs {

    /**
     * Stores the checkbox as 1 for checked and 0 for unchecked. Any other stored value displays as
     * unchecked.
     */
    public static void showCheckDialog(Activity activity,
                                       int titleId, int msgId, int iconId, final String prefKey, int defValue)
    {
        boolean value = false;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs != null) {
            try {
                int keyValue = prefs.getInt(prefKey, defValue);
                value = keyValue == 1;
            } catch (Exception e) {
                // A key that already holds a non-int value makes getInt throw. In that case the
                // error is logged and the box starts unchecked.
                AppLog.logException(e);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId);
        builder.setIcon(iconId);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dlg = inflater.inflate(R.layout.dialog_checkbox, null);
        final CheckBox checkBox = (CheckBox) dlg.findViewById(R.id.checkbox);

        TextView text = (TextView) dlg.findViewById(R.id.message);
        if (text != null && msgId > 0)
            text.setText(msgId);
        checkBox.setChecked(value);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs != null && checkBox != null) {
                    // Every click saves at once, so the choice persists even if the dialog is
                    // dismissed without pressing OK.
                    prefs.edit().putInt(prefKey, checkBox.isChecked() ? 1 : 0).apply();
                }
            }
        });
        builder.setView(dlg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                if (prefs != null && checkBox != null) {
                    // This repeats the click listener's write, so pressing OK stores the final
                    // state one more time.
                    prefs.edit().putInt(prefKey, checkBox.isChecked() ? 1 : 0).apply();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Edits an int preference, accepting only values from min to max inclusive.
     */
    public static void showNumberDialog(Activity activity,
                                        int titleId, int msgId, int iconId, final String prefKey,
                                        int defValue, final int min, final int max)
    {
        int value = 0;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs != null) {
            try {
                // If reading fails, the field shows 0 rather than defValue.
                value = prefs.getInt(prefKey, defValue);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId);
        builder.setIcon(iconId);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dlg = inflater.inflate(R.layout.dialog_number, null);
        final EditText editText = (EditText) dlg.findViewById(R.id.number);

        TextView text = (TextView) dlg.findViewById(R.id.message);
        if (text != null && msgId > 0)
            text.setText(msgId);
        editText.setText("" + value);
        builder.setView(dlg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (prefs != null && editText != null) {
                    try {
                        // Text that is not an integer throws here and is silently dropped. The
                        // dialog still closes and nothing is saved.
                        int value = Integer.parseInt(editText.getText().toString());
                        // Example: with min 1 and max 10, entering 10 is saved, while entering 11
                        // shows the out-of-range toast and leaves the stored value unchanged.
                        if (value >= min && value <= max) {
                            prefs.edit().putInt(prefKey, value).apply();
                        } else {
                            Toast.makeText(activity, R.string.value_out_of_range, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows htmlText with an OK button that calls confirm when it is not null.
     */
    public static void showHtmlDialog(Activity activity,
                                      int titleId, int iconId, String htmlText, final ConfirmAction confirm)
    {
        // Only API 24 and later parse the HTML into styled text. Older versions show htmlText as
        // plain text, tags included.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(titleId);
            builder.setIcon(iconId);

            TextView textView = new TextView(activity);
            int pad = 24;
            // These padding values are raw pixels, not density-independent units.
            textView.setPadding(pad, 10, pad, 10);
            textView.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
            builder.setView(textView);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (confirm != null)
                    confirm.onConfirm();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(titleId)
                    .setMessage(htmlText)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (confirm != null)
                                confirm.onConfirm();
                        }
                    })
                    .setIcon(iconId);
            builder.show();
        }
    }

    /**
     * Callback run when the user accepts a dialog from showHtmlDialog.
     */
    public interface ConfirmAction {
        void onConfirm();
    }

    /**
     * Shows a rating prompt. Its positive button tries, in turn, the store app, the store web page
     * and a fixed download page, stopping at the first that starts.
     */
    public static void showRateDialog(final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setIcon(R.drawable.icon);

        builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent rateIntent = null;
                boolean opened = false;

                // the "site" flavor goes straight to the download page
                boolean siteFlavor = AppLog.flavor.equals("site");

                if(!siteFlavor) {
                    rateIntent = new Intent(Intent.ACTION_VIEW);

                    // The market: scheme resolves only when an app handles it. Otherwise
                    // startActivity throws ActivityNotFoundException and the web URL is tried
                    // next.
                    rateIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));

                    try {
                        context.startActivity(rateIntent);
                        opened = true;
                    } catch (ActivityNotFoundException e) {
                        opened = false;
                    } catch (Exception e) {
                        AppLog.logException(e);
                        opened = false;
                    }
                }
                if(!siteFlavor && !opened) {
                    // rateIntent is non-null here, because this branch needs the same !siteFlavor
                    // condition under which it was created.
                    rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    try {
                        context.startActivity(rateIntent);
                        opened = true;
                    } catch (ActivityNotFoundException e1) {
                        opened = false;
                    }
                    catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
                // This is also reached after a non-ActivityNotFound exception in the web attempt,
                // because opened stays false. With no app for the link, nothing opens.
                if(!opened) {
                    // The site flavor comes here directly, and so do the other flavors when both
                    // store attempts fail.
                    String installUrl = "http://developer.example/download.htm";
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(installUrl));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

}
