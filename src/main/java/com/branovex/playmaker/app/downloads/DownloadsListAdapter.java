/*
 * Adapter for the downloads list. setItems copies the incoming downloads and keeps only those
 * whose numeric id maps to a known Asset. Each row's holder then fills its views from that Asset
 * and from the download's state and sizes. A row tap goes straight to the ItemActionListener. The
 * more button opens a popup whose entries reach the same listener through the holder's adapter
 * field. Positions passed to the listener are the ones captured at bind time and index this
 * filtered list.
 */
package com.branovex.playmaker.app.downloads;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.views.AssetFeaturesView;
import com.branovex.sdk.downloader.Download;

import java.util.ArrayList;
import java.util.List;

class DownloadsListAdapter extends RecyclerView.Adapter<DownloadsListAdapter.ViewHolder> {
    /**
     * Null until the first setItems call; afterwards always a fresh list owned by the adapter.
     */
    private List<Download> items;
    interface ItemActionListener {
        void onItemClick(View view, Download item);
        void onResumeOrPause(View view, int position, Download item, boolean doResume);
        void onDelete(View view, int position, Download item);
        void onFetchLicense(View view, int position, Download item);
    }


    final ItemActionListener listener;
    /**
     * -1 means no selection; setItems keeps the value only when the new list has the same size as
     * the old one.
     */
    private int selectedPosition = -1;

    DownloadsListAdapter(ItemActionListener itemActionListener) {
        this.listener = itemActionListener;
    }

    /**
     * Indexes the filtered list, so a position here can differ from the same download's index in
     * the list given to setItems.
     */
    public Download getItem(int pos) {
        return items.get(pos);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {

        @Bind(R.id.thumbImage)
        ImageView thumbImage;

        @Bind(R.id.title)
        TextView title;

        @Bind(R.id.byline)
        TextView byline;

        @Bind(R.id.manifest)
        TextView manifest;

        @Bind(R.id.features)
        AssetFeaturesView features;

        @Bind(R.id.moreBtn)
        ImageButton more;

        @Bind(R.id.progressBar)
        ProgressBar progressBar;

        // Outer adapter, reached by the item menu listeners
        final DownloadsListAdapter adapter = DownloadsListAdapter.this;

        public ViewHolder(View itemView) {
            super(itemView);
            // Views are bound before the click listeners are set on the row, so the fields are
            // filled by the time any click can arrive.
            ButterKnife.bind(this, itemView);
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bind(final Download item, final int position) {
            // setItems admits only ids for which Asset.get returns an asset, so rows built from
            // its list find their asset here.
            final Asset asset = Asset.get(Long.valueOf(item.getDownloadId()));
            title.setText(asset.name);
            byline.setText(asset.byline);
            // The byline row collapses when the asset has no byline text, either null or empty.
            byline.setVisibility(asset.byline != null && !asset.byline.isEmpty() ? View.VISIBLE : View.GONE);
            manifest.setText(asset.manifest);
            features.updateFromAsset(asset);

            if (asset.thumb != null && !asset.thumb.isEmpty()) {
                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(itemView.getContext()).load(asset.thumb);
                request.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE);
                request.placeholder(R.drawable.large_movie_poster);
                request.into(thumbImage);
            } else {
                // Any pending image load is cleared first so a recycled row cannot later receive
                // the previous item's thumbnail over the placeholder.
                com.bumptech.glide.Glide.clear(thumbImage);
                thumbImage.setImageResource(R.drawable.large_movie_poster);
            }

            // States 3 and 2 hide the bar; every other state shows progress.
            if (item.getState() == 3 || item.getState() == 2) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // The scale is per mille. For example, 250 downloaded out of 1000 gives 1000 ×
                // 0.25 = 250. The division is done in double so it does not truncate to zero
                // before scaling.
                progressBar.setMax(1000);
                long totalToDownload = item.computeSize();
                long downloaded = item.getTotalSize();
                progressBar.setProgress((int) ((double) progressBar.getMax() * ((double) downloaded / totalToDownload)));
            }


            more.setVisibility(View.VISIBLE);
            // A fresh listener per bind captures this item and position, so a recycled holder
            // never opens the menu for its old download.
            more.setOnClickListener(new ItemMenuClickListener(this, item, position));

        }

        @Override
        public boolean onLongClick(View v) {
            // Long presses are consumed without further action, so they do not fall through to a
            // click.
            return true;
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the row is being removed or the layout is pending;
            // such taps are dropped.
            int pos = getLayoutPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, getItem(pos));
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Guards against binding a position beyond a list that shrank or was never set.
        if (items != null && position < items.size()) {
            Download item = items.get(position);
            holder.bind(item, position);
        }
    }

    public void setItems(List<Download> items) {
        // Make sure we keep the selection
        int newPos = -1;
        // The selection survives only a same-size refresh. For example, 5 rows followed by 5 rows
        // keeps it, while 5 followed by 4 resets it to -1.
        if (items != null && this.items != null && this.items.size() == items.size()) {
            newPos = selectedPosition;
        }
        selectedPosition = newPos;
        this.items = new ArrayList<>();

        if (items != null) {
            for (Download item : items) {
                // Only keep downloads whose id is a known asset id

                try {
                    // A non-numeric id is logged and skipped; a numeric id with no matching asset
                    // is skipped silently.
                    Long l = Long.parseLong(item.getDownloadId());
                    Asset a = Asset.get(l);
                    if (a != null) {
                        this.items.add(item);
                    }
                } catch (NumberFormatException ex) {
                    Log.e("DownloadsListAdapter", "Invalid download Id: " + ex.getMessage());
                }
            }
        }
        // The whole list is refreshed, since filtering makes positions hard to map from old to
        // new.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.stream_item, parent, false);
        return new ViewHolder(v);
    }

}
