/*
 * Stand-in for the support library's GridLayoutManager, whose version the app uses is not
 * served: the span count is the column count of the framework GridView behind RecyclerView.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Accepts counts below 1; support throws.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        onOwnerSet();
    }

    @Override
    void onOwnerSet() {
        if (owner != null) {
            owner.setNumColumns(spanCount);
        }
    }
}
