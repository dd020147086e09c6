package com.talreto.light.chat.widget;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener of the roster list; keeps how many rows before the end count as near the end.
 */
public class ScrollListener extends RecyclerView.OnScrollListener {

	private int visibleThreshold;

	public void setVisibleThreshold(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}
}
