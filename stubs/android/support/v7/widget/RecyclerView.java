/*
 * Stand-in for the support library's RecyclerView, whose version the app uses is not served:
 * the framework's GridView lays the items out, its adapter asks the RecyclerView.Adapter for
 * view holders, and the layout manager is told of attaching and detaching as the real view does.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class RecyclerView extends GridView {
    private LayoutManager layout;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layout = layoutManager;
        layout.owner = this;
        layout.onOwnerSet();
        if (isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
    }

    /**
     * A null adapter throws here, whereas the support library's setAdapter accepts null to clear
     * the list.
     */
    public void setAdapter(final Adapter<?> adapter) {
        adapter.listAdapter = new ItemAdapter(adapter);
        super.setAdapter(adapter.listAdapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    public static class Recycler {
    }

    public abstract static class LayoutManager {
        RecyclerView owner;

        void onOwnerSet() {
        }

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private BaseAdapter listAdapter;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    private static final class ItemAdapter extends BaseAdapter {
        private final Adapter<ViewHolder> adapter;

        @SuppressWarnings("unchecked")
        ItemAdapter(Adapter<?> adapter) {
            this.adapter = (Adapter<ViewHolder>) adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every holder is created with view type 0, whereas the support library asks the
            // adapter's getItemViewType for each position.
            ViewHolder holder = (convertView == null) ? adapter.onCreateViewHolder(parent, 0) : (ViewHolder) convertView.getTag();

            holder.itemView.setTag(holder);
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
