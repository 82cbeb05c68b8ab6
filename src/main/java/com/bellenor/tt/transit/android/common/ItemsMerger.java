/*
 * Merges an older and a newer list of identifiable, timestamped items, using the time each side
 * was last merged to tell deletions from new items. The newer list is walked first: an item is
 * kept if the old side also has it or if it changed after the earlier merge time, and the newer of
 * the two copies wins. Old-only items survive only if they changed after that time. The result
 * comes back sorted, together with a flag that says whether it differs from the newer list and an
 * updated merge time; every step is logged in one message.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.utils.LogUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateTime;

public class ItemsMerger {
    private static final String TAG = ItemsMerger.class.getSimpleName();

    /**
     * getId() is used as a HashMap and HashSet key, so ids need consistent equals and hashCode;
     * compareTo orders the final result.
     */
    public static interface IMergeableItem extends Comparable<IMergeableItem> {
        public Object getId();
        public long getLastModifiedTime();
    }

    public static class MergeResult<TItem extends IMergeableItem> {
        private final ImmutableList<TItem> items;
        private final boolean resDifferentThanNewList;
        private final long lastTimeMerged;

        public MergeResult(ImmutableList<TItem> items, boolean resDifferentThanNewList, long lastTimeMerged) {
            this.items = items;
            this.resDifferentThanNewList = resDifferentThanNewList;
            this.lastTimeMerged = lastTimeMerged;
        }

        public ImmutableList<TItem> getItems() { return items; }
        public boolean getResDifferentThanNewList() { return resDifferentThanNewList; }
        public long getLastTimeMerged() { return lastTimeMerged; }
    }


    public static <TItem extends IMergeableItem> MergeResult<TItem> mergeItems(
            String aElemName,
            Collection<TItem> oldList,
            long oldLastTimeMerged,
            Collection<TItem> newList,
            long newLastTimeMerged
    ) {
        StringBuilder sb = new StringBuilder();
        sb.append("ItemsMerger\n");

        // The earlier of the two merge times is the point both sides are taken to have seen;
        // changes at or before it are treated as already synchronized.
        long oldMaxTime = Math.min(oldLastTimeMerged, newLastTimeMerged);
        // Starts at the current time and only rises when an item is stamped later than now.
        long retLastTimeMerged = System.currentTimeMillis();

        boolean resDifferentThanNewList = false;

        // If oldList repeats an id, the last occurrence is the one the map keeps.
        HashMap<Object, TItem> oldListMap = new HashMap<Object, TItem>();
        for (TItem elem : oldList) {
           oldListMap.put(elem.getId(), elem);
        }

        HashSet<Object> newListHandledIds = new HashSet<Object>();

        ArrayList<TItem> retList = new ArrayList<TItem>();

        sb.append(aElemName);
        sb.append(": merging new items:\n");

        // newList
        for (TItem newListElem : newList) {
            newListHandledIds.add(newListElem.getId());

            TItem retElem = oldListMap.get(newListElem.getId());

            // A new-list item that is missing from the old list and not changed after oldMaxTime
            // is taken as removed on the old side. With oldMaxTime 100, a missing item stamped 90
            // is dropped, while one stamped 120 is kept.
            if (newListElem.getLastModifiedTime() <= oldMaxTime
                    && retElem == null) {
                sb.append("skip new: ");
                sb.append(newListElem.toString());
                sb.append("\n");

                // Ignorovanie, novsia falosna modifikacia
                resDifferentThanNewList = true;
            }
            else {
                // On equal timestamps the old object is kept, but since the times match, this does
                // not set the difference flag.
                if (retElem == null || newListElem.getLastModifiedTime() > retElem.getLastModifiedTime())
                    retElem = newListElem;


                retLastTimeMerged = Math.max(retLastTimeMerged, retElem.getLastModifiedTime());

                // Differences are detected only through timestamps, not through item contents.
                if (retElem.getLastModifiedTime() != newListElem.getLastModifiedTime()) {
                    resDifferentThanNewList = true;
                }

                retList.add(retElem);

                sb.append(retElem == newListElem ? "- add new: " : "- add old: ");
                sb.append(retElem.toString());
                sb.append("  [");
                sb.append(new DateTime(retElem.getLastModifiedTime()).toString());
                sb.append("]\n");
            }
        }

        sb.append(aElemName);
        sb.append(": merging old items:\n");
        // oldList
        for (TItem oldListElem : oldList) {
            if (oldListElem.getLastModifiedTime() > oldMaxTime
                    && !newListHandledIds.contains(oldListElem.getId())) {
                retLastTimeMerged = Math.max(retLastTimeMerged, oldListElem.getLastModifiedTime());
                retList.add(oldListElem);
                resDifferentThanNewList = true;

                sb.append("- add old: ");
                sb.append(oldListElem.toString());
                sb.append("  [");
                sb.append(new DateTime(oldListElem.getLastModifiedTime()).toString());
                sb.append("]\n");
            }
            else {
                sb.append("- skip old: ");
                sb.append(oldListElem.toString());
                sb.append("  [");
                sb.append(new DateTime(oldListElem.getLastModifiedTime()).toString());
                sb.append("]\n");
            }
        }

        sb.append("\noldLastTimeMerged: ");
        sb.append(new DateTime(oldMaxTime).toString());
        sb.append("\nretLastTimeMerged: ");
        sb.append(new DateTime(retLastTimeMerged).toString());
        sb.append("\nresDifferentThanNewList: ");
        sb.append(resDifferentThanNewList);
        LogUtils.d(TAG, sb.toString());

        // retList is sorted in place with each item's compareTo and then copied into an
        // ImmutableList, so callers cannot change the result.
        Collections.sort(retList);
        return new MergeResult<TItem>(ImmutableList.copyOf(retList), resDifferentThanNewList, retLastTimeMerged);

    }
}
