/*
 * A RecyclerView that, after the normal detach work, swaps its adapter for null so it lets go of
 * the adapter once it leaves the window; the constructors only forward their arguments.
 */
package com.mivorio.dev62321.app247539;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true removes and recycles the views already laid out, so none of them stay bound
		// to the released adapter.
		swapAdapter(null, true);
	}
}
