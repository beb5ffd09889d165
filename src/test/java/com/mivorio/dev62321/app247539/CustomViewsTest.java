package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Tests three custom views inside one plain activity, drawn with Robolectric's native graphics so
 * pixels can be read back: TintableImageView's tint attribute, SelectiveDividerItemDecoration's
 * offsets and lines, and DetachingRecyclerView on removal. Rows is a minimal adapter of fixed 40
 * px rows whose holders answer the decoration's divider question from a boolean array, so each
 * test sets which rows ask for a divider through the arguments it passes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * Each test gets a freshly set-up activity to use as context and as parent for views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Rows of 40px; the holder of each row asks for a divider when its flag is set. */
    private static class Rows extends RecyclerView.Adapter<Rows.Holder> {
        /**
         * One flag per row; the array length is the item count.
         */
        final boolean[] dividers;

        Rows(boolean... dividers) {
            this.dividers = dividers;
        }

        class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibilityProvider {
            Holder(View view) {
                super(view);
            }

            @Override
            public boolean shouldShowDivider() {
                // Indexed by adapter position, so this only works while the holder is bound to a
                // position inside the array.
                return dividers[getAdapterPosition()];
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            // Full width and a fixed 40 px height, so the gaps measured in the test come only from
            // the decoration.
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            return new Holder(row);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return dividers.length;
        }
    }

    @Test
    public void tintableImageViewTintsItsImageFromItsAttribute() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/holo_red_dark").build());

        int red = activity.getColor(android.R.color.holo_red_dark);
        // The attribute colour becomes an SRC_IN filter, which paints that colour over the image's
        // opaque pixels; the assert relies on PorterDuffColorFilter comparing by colour and mode.
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void dividerDecorationOffsetsAndDrawsOnlyTheRowsThatAskForIt() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Row 0 is the header: it asks for a divider but gets none.
        list.setAdapter(new Rows(true, true, false, true));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        // Exact 100 px width and unbounded height, so every row is laid out and the measured
        // height includes all offsets.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 100, list.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(100, list.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Height of the theme's list divider drawable, taken as the height of each line the
        // decoration draws.
        int line = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider}).getDrawable(0)
                .getIntrinsicHeight();
        // First row after the header: padding before it, plus the divider and its padding.
        assertEquals(line + 2 * padding, list.getChildAt(1).getTop() - list.getChildAt(0).getBottom());
        // Row 2 asks for no divider, so it sits right under row 1.
        assertEquals(0, list.getChildAt(2).getTop() - list.getChildAt(1).getBottom());
        // Last row: divider and padding before it, padding after it.
        assertEquals(line + padding, list.getChildAt(3).getTop() - list.getChildAt(2).getBottom());
        assertEquals(padding, list.getHeight() - list.getChildAt(3).getBottom());
        // Each line is drawn just above its row, in the space that the offsets leave.
        assertEquals(0, Color.alpha(bitmap.getPixel(50, list.getChildAt(0).getTop())));
        assertNotEquals(0, Color.alpha(bitmap.getPixel(50, list.getChildAt(1).getTop() - 1)));
        assertEquals(0, Color.alpha(bitmap.getPixel(50, list.getChildAt(2).getTop() - 1)));
        assertNotEquals(0, Color.alpha(bitmap.getPixel(50, list.getChildAt(3).getTop() - 1)));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // No layout manager is set, since only attaching and detaching matter here.
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new Rows(false, false));
        content.addView(list);

        // Removing the view detaches it from the window, and after that the adapter is expected to
        // be null.
        content.removeView(list);

        assertNull(list.getAdapter());
    }
}
