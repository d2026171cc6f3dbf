package io.zeroindex.quant;

/**
 * Contract for pages the activity can ask to redraw their content.
 */
public interface RefreshableFragment {
	/**
	 * called by activity when layout needs to be refreshed
	 */
	public void refreshLayout();
}
