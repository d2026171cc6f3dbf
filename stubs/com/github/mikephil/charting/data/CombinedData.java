// Stand-in for MPAndroidChart 2.0.x, which no registry here serves: it keeps what it is given and draws nothing.
package com.github.mikephil.charting.data;

import java.util.List;

public class CombinedData extends ChartData<DataSet<? extends Entry>> {
    private LineData lineData;
    private BarData barData;

    public CombinedData(List<String> xVals) {
        super(xVals, ChartData.<DataSet<? extends Entry>>empty());
    }

    public void setData(LineData data) {
        lineData = data;
        dataSets.addAll(data.getDataSets());
    }

    public void setData(BarData data) {
        barData = data;
        dataSets.addAll(data.getDataSets());
    }

    public BarData getBarData() {
        return barData;
    }
}
