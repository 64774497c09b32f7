/*
 * List variant that keeps only played assets, because the true flag selects PlayedFilter, and
 * orders them newest-played first.
 */
package com.branovex.playmaker.app.streamlist;

public class RecentStreamsFragment extends StreamsFragment {
    @Override
    protected StreamsListAdapter createAdapter() {
        return new StreamsListAdapter(true, new LastPlayedComparator(RecentStreamsFragment.this));
    }
}
