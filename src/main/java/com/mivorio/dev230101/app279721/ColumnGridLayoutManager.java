/*
 * Picks the column count of a grid RecyclerView from its measured width. On large screens it tries
 * span counts upward from the current one and keeps the count whose column width comes closest to
 * the screen width divided by the current span; on other screens the span is left unchanged. The
 * count is computed when the view is attached, or after the first global layout if the view has no
 * width yet. setSpanCount keeps the spanCount field in step with the span actually in use.
 */
package com.mivorio.dev230101.app279721;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; it is cleared on detach, which
     * makes calculateSpanCount fall back to its input.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Returns initialSpan unchanged when the view is detached or unmeasured. Example: a 1600
     * screen, a 1200 view and initialSpan 2 give a target of 800. Span 2 yields 600 (diff 200) and
     * span 3 yields 400 (diff 400), so the rising diff stops the loop and 2 is kept.
     */
    protected final int calculateSpanCount(int initialSpan) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpan;
        }
        if (recyclerView.getWidth() == 0) {
            // A width of 0 means layout has not happened yet; the listener reruns the calculation
            // once a size is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return initialSpan;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            int targetWidth = ScreenUtils.getScreenWidth(context) / initialSpan;
            int offset = 0;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpan = initialSpan;
            int lastDiff = Integer.MAX_VALUE;
            // Try up to 9 span counts from initialSpan upwards and keep the one
            // whose column width is closest to the target width.
            while (offset < 9) {
                int candidate = initialSpan + offset;
                int diff = Math.abs(width / candidate - targetWidth);
                if (diff < bestDiff) {
                    bestSpan = candidate;
                    bestDiff = diff;
                } else if (diff > lastDiff) {
                    break;
                }
                offset++;
                lastDiff = diff;
            }
            return bestSpan;
        }
        return initialSpan;
    }

    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Overridden so spanCount always holds the span last set, which later recalculations start
     * from.
     */
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    public ColumnGridLayoutManager(Context inContext, int inSpanCount) {
        super(inContext, inSpanCount);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView inView) {
            this.recyclerView = inView;
        }

        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean, so older versions use the
            // deprecated name; removing the listener makes it run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
