// Stand-in for Leanback's HorizontalGridView (android.support.v17.leanback.widget), not served by a
// registry: a RecyclerView that lays its items out in rows scrolling sideways.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HorizontalGridView extends RecyclerView {
    private int mRowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public HorizontalGridView(Context context) {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
    }

    public void setNumRows(int numRows) {
        ((GridLayoutManager) getLayoutManager()).setSpanCount(numRows);
    }

    /**
     * Each item takes this height (a pixel size, or WRAP_CONTENT / MATCH_PARENT).
     */
    public void setRowHeight(int height) {
        mRowHeight = height;
        requestLayout();
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // the child is measured after it is attached, so the height applies to this layout pass
        if (params != null) {
            params.height = mRowHeight;
        }
    }
}
