/*
 * Binds the detail screen's views to the fields of AppUsageDetails. inject looks up each view by
 * its resource id through the finder and casts it to the field's type. The text passed with each
 * lookup names the field, so an error about a view missing from the layout can be traced to that
 * field. reset clears the same fields again. inject only works once the layout holding these ids
 * has been set on the source.
 */
package io.zeroindex.quant;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.CombinedChart;

public class AppUsageDetails$$ViewInjector {
    /**
     * Each cast assumes the layout id maps to a view of the field's type, so a mismatched layout
     * fails here with a ClassCastException. Note that the id barChart fills the field usageChart.
     */
    public static void inject(ButterKnife.Finder finder, final io.zeroindex.quant.AppUsageDetails target,
                              Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.barChart, "field 'usageChart'");
        target.usageChart = (CombinedChart) view;
        view = finder.findRequiredView(source, R.id.appName, "field 'appNameTv'");
        target.appNameTv = (TextView) view;
        view = finder.findRequiredView(source, R.id.rawName, "field 'rawNameTv'");
        target.rawNameTv = (TextView) view;
        view = finder.findRequiredView(source, R.id.totalUsage, "field 'totalUsageTv'");
        target.totalUsageTv = (TextView) view;
        view = finder.findRequiredView(source, R.id.totalDataUsage, "field 'totalDataUsageTv'");
        target.totalDataUsageTv = (TextView) view;
        view = finder.findRequiredView(source, R.id.granularitySelect, "field 'granularitySpinner'");
        target.granularitySpinner = (Spinner) view;
        view = finder.findRequiredView(source, R.id.disableSwitch, "field 'disableSwitch'");
        target.disableSwitch = (SwitchCompat) view;
        view = finder.findRequiredView(source, R.id.hideUsage, "field 'hideUsageTv'");
        target.hideUsageTv = (TextView) view;
        view = finder.findRequiredView(source, R.id.uninstallButton, "field 'uninstallButton'");
        target.uninstallButton = (AppCompatButton) view;
        view = finder.findRequiredView(source, R.id.clearDataButton, "field 'clearDataButton'");
        target.clearDataButton = (AppCompatButton) view;
    }

    /**
     * Nulls the same ten fields that inject sets, so after this call the target holds no view
     * references until inject runs again.
     */
    public static void reset(io.zeroindex.quant.AppUsageDetails target) {
        target.usageChart = null;
        target.appNameTv = null;
        target.rawNameTv = null;
        target.totalUsageTv = null;
        target.totalDataUsageTv = null;
        target.granularitySpinner = null;
        target.disableSwitch = null;
        target.hideUsageTv = null;
        target.uninstallButton = null;
        target.clearDataButton = null;
    }
}
