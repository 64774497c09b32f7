/*
 * Turns a RecyclerView into a scrolling chapter list for a player. The constructor installs a
 * linear layout manager in the requested orientation, plus an adapter that holds the chapters.
 * setChapters replaces the list and routes row taps to ChapterClickListener, which seeks the
 * player. highlightAt takes a playback position in milliseconds and sets each chapter's enabled
 * flag according to whether that position falls inside it. Rows draw a highlighted border for
 * enabled chapters.
 */
package com.branovex.playmaker.app.views;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TimeWindow;
import com.branovex.playmaker.app.ItemClickSupport;
import com.branovex.playmaker.app.R;
import com.branovex.utils.StringFormatter;

import java.util.ArrayList;
import java.util.List;

public class ChaptersViewDecorator {

    private final RecyclerView recyclerView;
    /**
     * Package-visible so ChapterClickListener can look up the tapped chapter.
     */
    ChapterAdapter adapter;

    public ChaptersViewDecorator(RecyclerView recyclerView, int orientation) {
        this.recyclerView = recyclerView;
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), orientation, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Adapter updates do not change the RecyclerView's own size, which lets it skip resizing
        // itself on item changes.
        recyclerView.setHasFixedSize(true);
        adapter = new ChapterAdapter();
        recyclerView.setAdapter(adapter);

    }

    /**
     * Only chapters whose flag actually changes are notified and redrawn. highlightPosition keeps
     * the last chapter that became enabled. If no chapter newly became enabled, no scroll happens;
     * this covers the same chapter staying current and a position outside every chapter. Example:
     * moving from index 2 into index 3 disables 2, enables 3 and scrolls to 3.
     */
    public void highlightAt(long positionMs) {
        int highlightPosition = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final TimeWindow timeWindow = adapter.getChapter(i);
            final boolean enabled = timeWindow.isInRange(positionMs);
            if (enabled != timeWindow.isEnabled()) {
                timeWindow.setEnabled(enabled);
                adapter.notifyItemChanged(i);
                if (enabled) {
                    highlightPosition = i;
                }
            }
        }

        // Scroll the newly highlighted chapter into view
        if (highlightPosition >= 0) {
            recyclerView.smoothScrollToPosition(highlightPosition);
        }
    }

    /**
     * A new ChapterClickListener bound to the given player is set on every call.
     */
    public void setChapters(List<TimeWindow> chapterInfos, PlayerController player) {
        adapter.replaceChapters(chapterInfos);

        // Handle user clicks
        ItemClickSupport.get(recyclerView).setOnItemClickListener(new ChapterClickListener(this, player));
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.image)
        ImageView image;
        @Bind(R.id.text)
        TextView text;
        @Bind(R.id.time)
        TextView time;
        private final View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            ButterKnife.bind(this, itemView);
        }

        public void bindChapter(TimeWindow chapterInfo) {
            text.setText(chapterInfo.label);
            // startTime is in milliseconds, and dividing by 1000 gives whole seconds: 125 400 ms
            // passes 125 to formatTime.
            time.setText(StringFormatter.formatTime((int) (chapterInfo.startTime / 1000L), true));
            // Without a uri, any image load on this recycled row is cleared. That keeps a previous
            // chapter's thumbnail from remaining visible.
            if (chapterInfo.uri != null) {
                DrawableTypeRequest<Uri> loader = Glide.with(itemView.getContext()).load(chapterInfo.uri);
                loader.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                loader.into(image);
            } else {
                Glide.clear(image);
            }


            // Both branches set the background, because a recycled row may still carry the border
            // from an earlier chapter.
            if (chapterInfo.isEnabled()) {
                itemView.setBackgroundResource(R.drawable.bg_highlighted_border_dark);
            } else {
                itemView.setBackground(null);
            }
        }
    }

    class ChapterAdapter extends RecyclerView.Adapter {

        /**
         * The adapter keeps its own list: replaceChapters copies the elements in, so later adds or
         * removes on the caller's list do not reach the adapter.
         */
        List<TimeWindow> chapters = new ArrayList<>();

        private ChapterAdapter() {}

        public TimeWindow getChapter(int i) {
            return chapters.get(i);
        }

        public void replaceChapters(List<TimeWindow> newChapters) {
            chapters.clear();
            chapters.addAll(newChapters);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return chapters.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            TimeWindow chapterInfo = chapters.get(i);
            ((ViewHolder) holder).bindChapter(chapterInfo);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater viewInflator = LayoutInflater.from(viewGroup.getContext());
            View v = viewInflator.inflate(R.layout.chapter_item_vertical, viewGroup, false);
            return new ViewHolder(v);
        }
    }

}
