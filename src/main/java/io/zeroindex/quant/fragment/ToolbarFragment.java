/*
 * Inflates a toolbar whose spinner by default lists R.array.time_ranges and writes the picked
 * position under "time_range". Util.getStartMillisFromPrefs reads that same key to find the range
 * start. Screens that need a different spinner call setSpinner with their own adapter and
 * listener, or hideSpinner to remove it. Both touch the spinner field, so they work only after
 * onCreateView has run.
 */
package io.zeroindex.quant.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import io.zeroindex.quant.R;

/**
 * The toolbar of the drawer screens and the details screen. Its spinner picks the time range,
 * stored as its position under "time_range", unless a screen puts its own adapter in its place.
 */
public class ToolbarFragment extends Fragment {
    private Toolbar toolbar;
    private Spinner spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        toolbar = (Toolbar) inflater.inflate(R.layout.fragment_toolbar, container, false);
        spinner = (Spinner) toolbar.findViewById(R.id.spinner);

        final SharedPreferences prefs = getActivity().getSharedPreferences(
                getString(R.string.base_shared_prefs), Context.MODE_PRIVATE);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(toolbar.getContext(),
                R.array.time_ranges, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        setSpinner(adapter, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // apply writes to disk asynchronously, but readers in this process see the new
                // value at once from the in-memory preferences.
                prefs.edit().putInt("time_range", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the saved range after the listener is attached. The listener may then fire for
        // the restored position and store the same value again.
        spinner.setSelection(prefs.getInt("time_range", 0));
        return toolbar;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Replaces both adapter and listener, so once a screen calls this, "time_range" is stored only
     * if that screen's own listener does so.
     */
    public void setSpinner(ArrayAdapter adapter, AdapterView.OnItemSelectedListener listener) {
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
    }

    public void hideSpinner() {
        spinner.setVisibility(View.GONE);
    }
}
