package com.tormeren.bts_kpop_piano;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A custom RecyclerView that cleans up its state when being detached from a window.
 */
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
        // After the superclass detach, the adapter is dropped and its views recycled, so
        // reattaching shows an empty list until an adapter is set again.
        super.onDetachedFromWindow();

        // wipe the adapter
        swapAdapter(null, true);
    }
}
