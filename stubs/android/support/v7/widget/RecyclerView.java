/*
 * In this stub, each adapter item gets its own child view, which is created or rebound on every
 * data change and laid out in one column. The support library's RecyclerView creates views only
 * for the rows on screen and recycles them while scrolling.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView: a vertical list that shows one row per
 * adapter item, binds every row when the adapter's data changes, insets and draws its item
 * decorations, and scrolls by touch, fling or {@link #scrollToPosition(int)}.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private final List<ItemDecoration> itemDecorations = new ArrayList<>();
    private final State state = new State();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int maxFlingVelocity;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private boolean rowsChanged;
    private int contentHeight;
    private int pendingScrollPosition = NO_POSITION;
    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** Rows are measured on every layout, so a fixed size needs nothing more. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerViews.remove(this);
            this.adapter.onDetachedFromRecyclerView(this);
        }
        this.adapter = adapter;
        removeAllViews();
        if (adapter != null) {
            adapter.recyclerViews.add(this);
            adapter.onAttachedToRecyclerView(this);
        }
        dataSetChanged();
    }

    /** Replaces the adapter; the old adapter's rows are dropped either way. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decor) {
        itemDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    public ViewHolder getChildViewHolder(View child) {
        return ((LayoutParams) child.getLayoutParams()).viewHolder;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.position : NO_POSITION;
    }

    /** Scrolls at the next layout so that the row at the position starts the visible area. */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    void dataSetChanged() {
        rowsChanged = true;
        requestLayout();
        invalidate();
    }

    /** Makes one child per adapter item, reusing the holders whose view type still fits. */
    private void bindRows() {
        rowsChanged = false;
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = i < getChildCount() ? getChildViewHolder(getChildAt(i)) : null;
            if (holder == null || holder.itemViewType != type) {
                if (holder != null) {
                    removeViewInLayout(holder.itemView);
                }
                holder = adapter.onCreateViewHolder(this, type);
                holder.itemViewType = type;
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                LayoutParams lp = params == null ? generateDefaultLayoutParams()
                        : params instanceof LayoutParams ? (LayoutParams) params : generateLayoutParams(params);
                lp.viewHolder = holder;
                addViewInLayout(holder.itemView, i, lp, true);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        if (getChildCount() > count) {
            removeViewsInLayout(count, getChildCount() - count);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (rowsChanged) {
            bindRows();
        }
        int height = getPaddingTop() + getPaddingBottom();
        int width = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = lp.decorInsets;
            insets.setEmpty();
            Rect offsets = new Rect();
            for (ItemDecoration decor : itemDecorations) {
                offsets.setEmpty();
                decor.getItemOffsets(offsets, child, this, state);
                insets.left += offsets.left;
                insets.top += offsets.top;
                insets.right += offsets.right;
                insets.bottom += offsets.bottom;
            }
            int horizontal = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                    + insets.left + insets.right;
            child.measure(getChildMeasureSpec(widthMeasureSpec, horizontal, lp.width),
                    getChildMeasureSpec(unspecified, 0, lp.height));
            width = Math.max(width, child.getMeasuredWidth() + horizontal);
            height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        int scrollY = getScrollY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (i == pendingScrollPosition) {
                scrollY = y - getPaddingTop();
            }
            y += lp.decorInsets.top + lp.topMargin;
            int left = getPaddingLeft() + lp.decorInsets.left + lp.leftMargin;
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + lp.bottomMargin + lp.decorInsets.bottom;
        }
        contentHeight = y + getPaddingBottom();
        pendingScrollPosition = NO_POSITION;
        scrollTo(0, scrollY);
    }

    /** Keeps the scroll offset between the first and the last row. */
    @Override
    public void scrollTo(int x, int y) {
        // This stub scrolls by the view's own scroll offset and clamps it here. The support
        // library's RecyclerView moves its children instead, keeps getScrollY at zero and ignores
        // scrollTo.
        super.scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackDrag(event);
        return true;
    }

    /** Follows a vertical drag once it passes the touch slop, and flings when it is released. */
    private boolean trackDrag(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(y - lastTouchY) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    scrollTo(0, getScrollY() + (int) (lastTouchY - y));
                    lastTouchY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    scroller.fling(0, getScrollY(), 0, (int) -velocityTracker.getYVelocity(), 0, 0, 0,
                            Math.max(0, contentHeight - getHeight()));
                    postInvalidateOnAnimation();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return wasDragging;
        }
        return dragging;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decor : itemDecorations) {
            decor.onDraw(canvas, this, state);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** Makes the rows and binds them to the items of a data set. */
    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> recyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        /** Has every list showing this adapter bind its rows again. */
        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : recyclerViews) {
                recyclerView.dataSetChanged();
            }
        }
    }

    /** Holds one row's view and the position it shows. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * Here both positions are the one set at the last bind. In the support library, the
         * adapter position can differ from the layout position while adapter changes are not yet
         * laid out.
         */
        public final int getAdapterPosition() {
            return position;
        }

        public final int getLayoutPosition() {
            return position;
        }
    }

    /** Places the rows; the list keeps a reference to the one it uses. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    /** Adds space around rows and draws under them. */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
        }
    }

    /** The state handed to item decorations. */
    public static class State {
    }

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder viewHolder;
        final Rect decorInsets = new Rect();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
