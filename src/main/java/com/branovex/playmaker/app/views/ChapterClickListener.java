/*
 * Seeks the player to the start of a chapter when its row in the chapter list is tapped. The
 * chapter is fetched from the decorator's adapter by the clicked position. Its start time, held in
 * milliseconds, is converted to microseconds before seekToAdjusted is called; for example, 90 000
 * ms becomes 90 000 000 µs.
 */
package com.branovex.playmaker.app.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TimeWindow;
import com.branovex.playmaker.app.ItemClickSupport;

import java.util.concurrent.TimeUnit;

class ChapterClickListener implements ItemClickSupport.OnItemClickListener {
    final ChaptersViewDecorator decorator;
    final PlayerController player;

    ChapterClickListener(ChaptersViewDecorator decorator, PlayerController player) {
        this.decorator = decorator;
        this.player = player;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        TimeWindow chapterInfo = decorator.adapter.getChapter(position);
        player.seekToAdjusted(TimeUnit.MICROSECONDS.convert(chapterInfo.startTime, TimeUnit.MILLISECONDS));
    }
}
