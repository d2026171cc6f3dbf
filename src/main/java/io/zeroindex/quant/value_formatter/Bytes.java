/*
 * Formats chart values as byte sizes via Util.displayBytes, sharing one lazily created instance.
 */
package io.zeroindex.quant.value_formatter;

import com.github.mikephil.charting.utils.ValueFormatter;

import io.zeroindex.quant.Util;

public class Bytes implements ValueFormatter {
	static Bytes vf;

	public static Bytes getInstance() {
		if ( vf == null ){
			vf = new Bytes();
		}
		return vf;
	}

	@Override
	public String getFormattedValue(float value) {
		// Zero yields an empty label; the long cast drops fractions.
		return value == 0 ? "" : Util.displayBytes((long) value);
	}
}
