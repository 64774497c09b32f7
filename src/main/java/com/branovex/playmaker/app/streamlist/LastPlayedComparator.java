/*
 * Sorts assets most recently played first; an asset whose lastPlayed is null counts as timestamp
 * 0, so never-played assets end up last.
 */
package com.branovex.playmaker.app.streamlist;

import com.branovex.playmaker.app.data.Asset;

import java.util.Comparator;

class LastPlayedComparator implements Comparator<Asset> {
    final RecentStreamsFragment owner;

    LastPlayedComparator(RecentStreamsFragment owner) {
        this.owner = owner;
    }

    @Override
    public int compare(final Asset lhs, final Asset rhs) {
        final long lhsTs = lhs.lastPlayed == null ? 0 :lhs.lastPlayed.getTime();
        final long rhsTs = rhs.lastPlayed == null ? 0 :rhs.lastPlayed.getTime();
        final long diff = rhsTs - lhsTs;
        // The sign comes from comparing the timestamps directly, e.g. lhs 2000 and rhs 1000 give
        // -1, putting lhs first.
        return diff == 0 ? 0 : (rhsTs < lhsTs ? -1 : 1);
    }
}
