/*
 * Starts a given Animation on a view when run. The view is held weakly, so a waiting runnable does
 * not keep it alive, and nothing happens if the view was collected.
 */
package com.mivorio.dev62321.app247539;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/*
A runnable to start an animation on a given view.
 */
final class StartAnimationRunnable implements Runnable
{
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public StartAnimationRunnable(View view, Animation animation)
	{
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public void run()
	{
		View view = viewRef.get();
		Animation a = animation;

		if ((view != null) && (a != null)) {
			// A view set to GONE is skipped rather than animated while hidden.
			if (view.getVisibility() == View.GONE) {
				return;
			}
			view.startAnimation(a);
		}
	}
}
