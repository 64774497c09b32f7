/*
 * Orders cached pings by how many upload attempts the owning task has recorded for each ping id,
 * fewest first. A missing map, a null ping or an absent entry counts as zero attempts.
 */
package app.pendinguploads;

import java.util.Comparator;

class CountComparator implements Comparator {
    final PendingUploadTask owner;

    CountComparator(PendingUploadTask task) {
        owner = task;
    }

    public int compareByCount(PingCache.CachedPing a1, PingCache.CachedPing a2) {
        Integer count1 = null;
        Integer count2 = null;
        // If either ping is null, neither count is looked up, so both count as zero.
        if(owner.pingAttempts != null && a1 != null && a2 != null) {
            count1 = owner.pingAttempts.get(a1.getPingId());
            count2 = owner.pingAttempts.get(a2.getPingId());
        }

        if (count1 == null) count1 = 0;
        if (count2 == null) count2 = 0;

        // For example, counts 3 and 1 return 2, which places the first ping after the second.
        return count1 - count2;
    }

    /**
     * Raw Comparator: a non-CachedPing argument throws ClassCastException.
     */
    public int compare(Object a1, Object a2) {
        return compareByCount((PingCache.CachedPing) a1, (PingCache.CachedPing) a2);
    }

}
