/*
 * A RecyclerView that swaps its adapter out for null each time it is detached from the window; the
 * three constructors only pass their arguments to the base class.
 */
package com.mivorio.dev230101.app279721;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already laid out instead of keeping them
        // attached.
        this.swapAdapter(null, true);
    }
}
