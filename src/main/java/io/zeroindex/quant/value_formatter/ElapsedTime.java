/*
 * Formats chart values, read as milliseconds, into short duration text via
 * Util.millisToDurationShort, sharing one lazily created instance.
 */
package io.zeroindex.quant.value_formatter;

import com.github.mikephil.charting.utils.ValueFormatter;

import io.zeroindex.quant.Util;

public class ElapsedTime implements ValueFormatter {
	static ElapsedTime vf;

	public static ElapsedTime getInstance() {
		if ( vf == null ){
			vf = new ElapsedTime();
		}
		return vf;
	}

	@Override
	public String getFormattedValue(float value) {
		// Zero yields an empty label; the long cast drops fractional milliseconds.
		return value == 0 ? "" : Util.millisToDurationShort((long) value);
	}
}
