/*
 * Formats chart values as whole-number percentages, sharing one lazily created instance.
 */
package io.zeroindex.quant.value_formatter;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

public class WholePercent implements ValueFormatter {
	static WholePercent vf;

	public static WholePercent getInstance() {
		if ( vf == null ){
			vf = new WholePercent();
		}
		return vf;
	}
	@Override
	public String getFormattedValue(float value) {
		// Pattern "###" shows no decimals, so 42.6 gives "43%" under default half-even rounding;
		// zero gives empty text.
		return value == 0 ? "" : new DecimalFormat("###").format(value) + "%";
	}
}
