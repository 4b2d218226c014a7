/*
 * Base RecyclerView adapter that keeps its items in a Vector sorted by natural order. Subclasses
 * read and change that Vector directly through the package-private items field.
 */
package app.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public abstract class ListBaseAdapter<T extends RecyclerView.ViewHolder, U extends Comparable> extends RecyclerView.Adapter<T> {
    final List<U> items;

    ListBaseAdapter(List<U> newItems) {
        super();
        if (newItems == null) {
            newItems = new Vector<>(0);
        }
        // Copies the argument, so sorting never reorders the caller's list; a null argument yields
        // an empty list.
        this.items = new Vector<>(newItems);
        Collections.sort(items);
    }

    public List<U> getItems() {
        // Returns a copy, so callers can't change the adapter's list without a notify call.
        return new ArrayList<>(items);
    }

    public void clearItems() {
        if (!items.isEmpty()) {
            // The size is captured before clear, because it is needed for the
            // notifyItemRangeRemoved call.
            int size = items.size();
            items.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    public void sortItems() {
        Collections.sort(items);
        notifyDataSetChanged();
    }

    /**
     * @return items count
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one view type.
        return 1;
    }
}
