package io.zeroindex.quant.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import io.zeroindex.quant.R;
import io.zeroindex.quant.db.AppInfoSQLiteHelper;
import io.zeroindex.quant.db.QuantDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Open a dialog to edit which apps' usage stats are hidden
 *
 */
public class EditHiddenAppsFragment extends DialogFragment {

    /**
     * The dialog fragment receiver, where the result of editing apps will go
     */
    public interface EditHiddenAppsDialogListener {
        /**
         * Only the positive button calls this, always with true. Cancel reports nothing.
         */
        void onFinishedEditDialog(boolean didSave);
    }

    /**
     * Get a list of all the app package names that have disabled their usage stats
     *
     * @param db the DB from which to query
     * @return the package names of the hidden apps
     */
    private List<String> getAllHiddenApps(SQLiteDatabase db) {
        // Only rows flagged hideUsage=1 are read, and only their package names. No ORDER BY is
        // given, so the order is whatever the query returns.
        Cursor cursor = db.query(
                "appInfo",
                new String[]{"app"},
                "hideUsage=1",
                null,
                null,
                null,
                null
        );
        List<String> toReturn = new ArrayList<>();
        // An empty result fails moveToFirst and returns an empty list. The cursor is closed in
        // both cases.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                toReturn.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return toReturn;
    }

    /**
     * Send the result of editing the hidden apps to the target fragment
     *
     * @param resultCode the result code passed to the target fragment
     * @param didSave    if the data in the dialog was saved or not
     */
    private void sendSave(final int resultCode, final boolean didSave) {
        // The receiver reads the same "DID_SAVE" key and treats a missing extra as false. A target
        // fragment must have been set before this is called.
        Intent i = new Intent();
        i.putExtra("DID_SAVE", didSave);
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final SQLiteDatabase db = QuantDB.getQuantDb(getActivity(), 1);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        final List<String> toUnhide = new ArrayList<>();
        final List<String> hiddenApps = getAllHiddenApps(db);
        // Package names and display labels share the same index. A position reported by the list
        // can therefore be mapped back to its package name.
        final CharSequence[] hiddenAppNames =
                hiddenApps.toArray(new CharSequence[hiddenApps.size()]);
        final Integer[] builderSelectedItems = new Integer[hiddenApps.size()];
        for (int i = 0; i < hiddenApps.size(); i++) {
            builderSelectedItems[i] = i;
        }
        PackageManager pm = getActivity().getPackageManager();
        CharSequence[] builderItems = new CharSequence[hiddenApps.size()];

        for (int i = 0; i < hiddenApps.size(); i++) {
            ApplicationInfo info = null;
            try {
                // Packages that are no longer installed throw here, so the row shows the raw
                // package name instead of a label.
                info = pm.getApplicationInfo(hiddenApps.get(i), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the package name below
            }
            if (info != null) {
                builderItems[i] = pm.getApplicationLabel(info);
            } else {
                builderItems[i] = hiddenApps.get(i);
            }
        }

        // With nothing hidden, a "no disabled apps" line is put in front of the usual
        // instructions.
        if (hiddenApps.size() == 0) {
            builder.content(getString(R.string.noDisabledApps) + " " + getString(R.string.howToDisable));
        } else {
            builder.content(R.string.howToDisable);
        }
        builder.title(R.string.edit_disabled_apps)
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .theme(Theme.LIGHT);

        builder.items(builderItems);
        builder.itemsCallbackMultiChoice(
                builderSelectedItems,
                new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        /*
                        So like, we only want to add the items that remain selected, and DELETE the items
                        that have been UNSELECTED.
                        To do this, we record the things that are no longer selected and remove the
                        HIDE_USAGE flag from them
                         */
                        List<Integer> selected = Arrays.asList(which);
                        for (int i = 0; i < hiddenAppNames.length; i++) {
                            // The index comes from the label list but is resolved against the
                            // package-name array, which works only because both share one order.
                            if (!selected.contains(i)) {
                                toUnhide.add(hiddenAppNames[i].toString());
                            }
                        }
                        // The dialog calls this only when Save is pressed, after its button
                        // callback, so the tabs are refreshed here, once the database is changed.
                        for (String pkg : toUnhide) {
                            AppInfoSQLiteHelper.setColumnHideUsage(db, pkg, false);
                        }
                        // The host activity must implement the listener, otherwise this cast
                        // throws.
                        EditHiddenAppsDialogListener listener =
                                (EditHiddenAppsDialogListener) getActivity();
                        listener.onFinishedEditDialog(true);
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                });
        // This builds and shows the dialog in one call. The same dialog is returned to the
        // DialogFragment.
        return builder.show();
    }
}
