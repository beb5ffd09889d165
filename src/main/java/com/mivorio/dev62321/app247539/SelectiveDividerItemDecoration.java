/*
 * Reserves space for the theme's listDivider drawable between RecyclerView items and draws it,
 * asking each item's view holder through DividerVisibilityProvider whether it wants a line.
 * getItemOffsets and onDraw both call isDividerVisible, so the gap opened for an item and the line
 * painted into it follow the same answer; holders without the interface get showDividerByDefault.
 * Extra margins before the first item after the header slot and after the last adapter item, and
 * the gap next to each divider, all come from one dimension resource read in the constructor.
 */
package com.mivorio.dev62321.app247539;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.support.v7.widget.RecyclerView.ItemDecoration} that draws the theme's list divider
 * {@link android.graphics.drawable.Drawable} before items of a {@link
 * android.support.v7.widget.RecyclerView} whose view holder asks for it.
 *
 * <p>The first and last items also get extra padding.</p>
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by a ViewHolder to decide, per bound item, whether a divider goes before it; the
     * decoration checks for it with instanceof on every call.
     */
    public interface DividerVisibilityProvider {
        boolean shouldShowDivider();
    }

    private int orientation;
    private boolean hasHeader;
    private int padding;
    private boolean showDividerByDefault;
    private int offset;

    private Drawable divider;

    /**
     * Creates a divider for the RecyclerView
     * @param context		Current context, it will be used to access resources.
     * @param attrs			Attribute set
     * @param orientation	Divider orientation. 
     * 						Should be {@link LinearLayoutManager#HORIZONTAL} or {@link LinearLayoutManager#VERTICAL}
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads android.R.attr.listDivider from the theme through the given attributes; the
        // TypedArray is recycled right away because it comes from a shared pool.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants are accepted; any other value throws before
        // the orientation is stored.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With hasHeader true, adapter position 0 is treated as a header, so the leading offset
        // goes to position 1 instead.
        hasHeader = true;

        // One dimension feeds both the gap added beside a divider (padding) and the list-end
        // margins (offset).
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        offset = padding;
    }

    /**
	 * Determines if the {@link android.support.v7.widget.RecyclerView} should show the divider.
	 * @param view		The view to check
	 * @param parent	The parent {@link android.support.v7.widget.RecyclerView}
	 */
    private boolean isDividerVisible(View view, android.support.v7.widget.RecyclerView parent) {
        android.support.v7.widget.RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerVisibilityProvider) {
            DividerVisibilityProvider target = (DividerVisibilityProvider)holder;
            return target.shouldShowDivider();
        }

        return showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, android.support.v7.widget.RecyclerView parent,
                               android.support.v7.widget.RecyclerView.State state) {
        int index = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount() ;

        int paddingTop = 0;
        int paddingBottom = 0;

        if (index == (hasHeader ? 1 : 0)) {
            paddingTop = offset;
        }
        else
        if (index == (parent.getAdapter().getItemCount() -1)) {
            paddingBottom = offset;
        }

        // Position 0 never gets a divider gap, nor does NO_POSITION (-1), which is returned for
        // views the adapter no longer holds.
        if (index > 0 && isDividerVisible(view, parent)) {
            paddingTop += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + paddingTop, 0, paddingBottom);
            }
            else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + paddingTop, 0, paddingBottom, 0);
            }
        }
        else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, paddingTop, 0, paddingBottom);
            }
            else {
                outRect.set(paddingTop, 0, paddingBottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, android.support.v7.widget.RecyclerView parent, android.support.v7.widget.RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Vertical lines span the parent's width inside its horizontal padding; only their top
            // and bottom vary per child.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Starts at the second attached child, so the child currently first on screen never
            // has a line drawn, whatever its holder reports.
            for (int i=1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final android.support.v7.widget.RecyclerView.LayoutParams layoutParams =
                            (android.support.v7.widget.RecyclerView.LayoutParams) child.getLayoutParams();
                    // The line sits just above the child, in the space reserved by getItemOffsets.
                    // Adding the rounded translation keeps it moving with the item during animations.
                    int top = child.getTop() - layoutParams.topMargin - height + (int) (child.getTranslationY() + 0.5f);
                    int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
        else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicHeight();
            for (int i=1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final android.support.v7.widget.RecyclerView.LayoutParams layoutParams =
                            (android.support.v7.widget.RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 and casting rounds the translation to whole pixels, e.g. 2.6
                    // becomes 3 and -2.6 becomes -2, so the line follows items sliding sideways.
                    int left = child.getLeft() - layoutParams.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
