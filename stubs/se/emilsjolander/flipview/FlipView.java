// Stand-in for the FlipView page-flipping widget: a FrameLayout that shows one adapter page at a
// time. The pages before and after the current one are kept as hidden children, so views of the
// neighbour pages can still be found with findViewById. A fling (horizontal or vertical) or
// flipTo(int) changes the page; no flip animation is drawn.
package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        void onFlippedToPage(FlipView v, int position, long id);

        void onBeginFlipPage(FlipView v, int position, long id);

        void onEndFlip(FlipView v, int position, long id);
    }

    private ListAdapter adapter;
    private OnFlipListener listener;
    private int currentPage;
    private final SparseArray<View> pages = new SparseArray<View>();
    private boolean building;
    private boolean dirty;
    private int flingDirection;
    private final GestureDetector gestures;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updatePages(true);
        }
    };

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                float v = Math.abs(vx) > Math.abs(vy) ? vx : vy;
                flingDirection = v < 0 ? 1 : -1;
                return true;
            }
        });
    }

    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        currentPage = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        updatePages(true);
    }

    /** The peek at the next page is not drawn by this stand-in. */
    public void peakNext(boolean peak) {
    }

    public void setOnFlipListener(OnFlipListener onFlipListener) {
        listener = onFlipListener;
    }

    public void flipTo(int page) {
        if (adapter == null || page < 0 || page >= adapter.getCount() || page == currentPage) {
            return;
        }
        if (listener != null) {
            listener.onBeginFlipPage(this, currentPage, adapter.getItemId(currentPage));
        }
        currentPage = page;
        updatePages(false);
        if (listener != null) {
            long id = adapter.getItemId(page);
            listener.onFlippedToPage(this, page, id);
            listener.onEndFlip(this, page, id);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        flingDirection = 0;
        gestures.onTouchEvent(ev);
        if (flingDirection == 0) {
            return super.dispatchTouchEvent(ev);
        }
        // The gesture was a page flip: the touched child gets a cancel instead of a click.
        int direction = flingDirection;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        flipTo(currentPage + direction);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Keeps receiving the gesture when no page view takes the touch.
        return true;
    }

    /**
     * Keeps the pages currentPage-1 .. currentPage+1 as children, only the current one visible.
     * A data change while a page is being built (the adapter's getView can notify) rebuilds all
     * pages once the build in progress is done.
     */
    private void updatePages(boolean clear) {
        if (building) {
            dirty = true;
            return;
        }
        building = true;
        dirty = clear;
        try {
            do {
                if (dirty) {
                    dirty = false;
                    removeAllViews();
                    pages.clear();
                }
                int count = adapter == null ? 0 : adapter.getCount();
                if (currentPage >= count) {
                    currentPage = Math.max(0, count - 1);
                }
                for (int i = pages.size() - 1; i >= 0; i--) {
                    int p = pages.keyAt(i);
                    if (p < currentPage - 1 || p > currentPage + 1 || p >= count) {
                        removeView(pages.valueAt(i));
                        pages.removeAt(i);
                    }
                }
                for (int p = Math.max(0, currentPage - 1); p <= currentPage + 1 && p < count && !dirty; p++) {
                    if (pages.get(p) == null) {
                        View page = adapter.getView(p, null, this);
                        pages.put(p, page);
                        addView(page);
                    }
                }
                for (int i = 0; i < pages.size(); i++) {
                    pages.valueAt(i).setVisibility(pages.keyAt(i) == currentPage ? VISIBLE : INVISIBLE);
                }
            } while (dirty);
        } finally {
            building = false;
        }
    }
}
