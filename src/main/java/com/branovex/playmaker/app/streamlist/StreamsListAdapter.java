/*
 * RecyclerView adapter for the stream list that filters in place rather than rebuilding. items
 * holds the visible assets, and removedItems holds those hidden by the current filters together
 * with the index each had when hidden. setItems replaces the list, optionally sorts it, then
 * applies the base filter (played-only or accept-all) combined with the search filter;
 * setSearchQuery swaps the search filter and reapplies. applyFilter moves assets between the two
 * lists and reports each move with per-item notify calls. Clicks on a row reach the registered
 * OnItemClickListener with the asset at that row.
 */
package com.branovex.playmaker.app.streamlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.branovex.playmaker.app.AcceptAllFilter;
import com.branovex.playmaker.app.AllOfFilter;
import com.branovex.playmaker.app.AssetFilter;
import com.branovex.playmaker.app.NameOrIdFilter;
import com.branovex.playmaker.app.PlayedFilter;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.views.AssetFeaturesView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StreamsListAdapter extends RecyclerView.Adapter<StreamsListAdapter.ViewHolder> {

    private final List<Asset> items;
    private final List<RemovedItem> removedItems;
    private final AssetFilter baseFilter;
    /**
     * Kept between setItems calls, so a new list is filtered by the current query.
     */
    private AssetFilter searchFilter;
    private OnItemClickListener listener;
    private final Comparator<? super Asset> comparator;

    public StreamsListAdapter() {
        this(false);
    }

    public StreamsListAdapter(final boolean onlyFilterForPlayedAssets) {
        this(onlyFilterForPlayedAssets, null);
    }

    public StreamsListAdapter(final boolean onlyFilterForPlayedAssets, final Comparator<? super Asset> comparator) {
        this.comparator = comparator;
        baseFilter = onlyFilterForPlayedAssets ? new PlayedFilter() : new AcceptAllFilter();
        searchFilter = new AcceptAllFilter();
        items = new ArrayList<>();
        removedItems = new ArrayList<>();
    }

    /**
     * Hides visible assets that fail filter and restores hidden ones that now pass; e.g. items
     * [A,B,C] with B failing leaves [A,C] and records B at index 1.
     */
    private void applyFilter(final AssetFilter filter) {
        final List<RemovedItem> removedItemsTmpList = new ArrayList<>();
        // Walks backwards so that removing index i does not shift the indices still to be visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            final Asset item = items.get(i);
            if (!filter.matches(item)) {
                items.remove(i);
                removedItemsTmpList.add(new RemovedItem(i, item));
                notifyItemRemoved(i);
            }
        }

        for (int i = removedItems.size() - 1; i >= 0; i--) {
            final RemovedItem removedItem = removedItems.get(i);
            final Asset item = removedItem.asset;
            if (filter.matches(item)) {
                removedItems.remove(i);
                // A stored index past the end is clamped to the end; e.g. index 5 with three
                // visible items inserts at 3.
                int position = removedItem.position >= items.size() ? items.size() : removedItem.position;
                items.add(position, item);
                notifyItemInserted(position);
            }
        }

        // Added only after the restore loop, so this pass restores only assets hidden by earlier
        // calls.
        removedItems.addAll(removedItemsTmpList);
    }

    public Asset getItem(final int position) {
        return items.get(position);
    }

    /**
     * Read-only view of the visible assets, not counting hidden ones.
     */
    public List<Asset> getItems() {
        return Collections.unmodifiableList(items);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSearchQuery(final String query) {
        // A null or whitespace-only query matches every asset.
        if (query == null || query.trim().isEmpty()) {
            searchFilter = new AcceptAllFilter();
        } else {
            searchFilter = new NameOrIdFilter(query);
        }
        applyFilter(new AllOfFilter(baseFilter, searchFilter));
    }

    public void setItems(final List<Asset> items) {
        this.items.clear();
        this.items.addAll(items);
        if (comparator != null) {
            // Sorting happens before filtering, so hidden assets remember their indices in sorted
            // order.
            Collections.sort(this.items, this.comparator);
        }

        // Assets hidden under the previous list are discarded, and the full list is announced
        // before filtering issues its per-item removals.
        removedItems.clear();
        notifyDataSetChanged();

        applyFilter(new AllOfFilter(baseFilter, searchFilter));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * An asset hidden by a filter, paired with the index it had in items at that moment.
     */
    class RemovedItem {
        final int position;
        final Asset asset;

        RemovedItem(final int position, final Asset asset) {
            this.position = position;
            this.asset = asset;

        }
    }

    public interface OnItemClickListener {
        void onItemLongClick(View view, Asset item);
        void onItemClick(View view, Asset item);
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {

        @Bind(R.id.title) TextView title;
        @Bind(R.id.byline) TextView byline;
        @Bind(R.id.manifest) TextView manifest;
        @Bind(R.id.thumbImage) ImageView thumbImage;
        @Bind(R.id.features) AssetFeaturesView features;


        public ViewHolder(View root) {
            super(root);
            ButterKnife.bind(this, root);
            root.setOnLongClickListener(this);
            root.setOnClickListener(this);
        }


        public void bind(final Asset a) {
            // Joins id and name with a space; e.g. id 3 and name "Foo" give "3 Foo".
            title.setText(a.id + " " + a.name);

            byline.setText(a.byline);
            byline.setVisibility(a.byline == null || a.byline.isEmpty() ? View.GONE : View.VISIBLE);
            manifest.setText(a.manifest);

            features.updateFromAsset(a);

            // Thumbnails load with Glide, which caches the source image on disk and shows the
            // poster placeholder meanwhile.
            if (a.thumb != null && !a.thumb.isEmpty()) {
                final com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(itemView.getContext()).load(a.thumb);
                request.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE);
                request.placeholder(R.drawable.large_movie_poster);
                request.into(thumbImage);
            } else {
                // Cancels any pending load on this recycled view so an earlier asset's thumbnail
                // cannot arrive late, then shows the poster.
                com.bumptech.glide.Glide.clear(thumbImage);
                thumbImage.setImageResource(R.drawable.large_movie_poster);
            }

        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored when there is no listener or the holder has no layout position.
            int pos = getLayoutPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(view, getItem(pos));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int pos = getLayoutPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemLongClick(v, getItem(pos));
            }
            // Always consumes the long press, even when no listener is set.
            return true;
        }
    }
}
