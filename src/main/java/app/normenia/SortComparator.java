/*
 * Comparator with three modes chosen by kind. Kind 0 orders ApplicationInfo by package update
 * time. Kind 1 wraps another comparator and breaks its ties by label collation. Any other kind
 * wraps a SortComparator and breaks its ties by rank.
 */
package app.normenia;

import android.content.pm.ApplicationInfo;

import entries.AppEntry;
import labels.LabelKey;
import util.CommonUtils;

import java.util.Comparator;

public final class SortComparator implements Comparator {
   public final int kind;
   public final Object source;

   public SortComparator(int kind, Object source) {
      this.kind = kind;
      this.source = source;
   }

   /**
    * A shortcut for kind 1 around an existing comparator.
    */
   public SortComparator(Comparator source) {
      this.kind = 1;
      this.source = source;
   }

   @Override
   public final int compare(Object first, Object second) {
      switch (this.kind) {
         case 0: {
            // Most recently updated package first; unknown packages count as never updated.
            AppListSender sender = (AppListSender)this.source;
            ApplicationInfo secondInfo = (ApplicationInfo)second;
            long firstTime = 0L;
            long secondTime = 0L;
            try {
               // If the lookup fails, the time stays 0, so such a package sorts after any package
               // with a recorded update.
               secondTime = sender.getPackageManager().getPackageInfo(secondInfo.packageName, 0).lastUpdateTime;
            } catch (Exception e) {
            }
            Long secondUpdated = secondTime;
            ApplicationInfo firstInfo = (ApplicationInfo)first;
            try {
               firstTime = sender.getPackageManager().getPackageInfo(firstInfo.packageName, 0).lastUpdateTime;
            } catch (Exception e) {
            }
            // The arguments are swapped to give descending order. For example, first 200 and
            // second 100 compares 100 with 200, which is negative, so the newer first package
            // comes first.
            return CommonUtils.compareValues(secondUpdated, firstTime);
         }
         case 1: {
            int result = ((Comparator)this.source).compare(first, second);
            if (result == 0) {
               LabelKey firstLabel = ((AppEntry)first).label;
               LabelKey secondLabel = ((AppEntry)second).label;
               // Labels are compared with the shared collator only when the wrapped comparator
               // reports a tie.
               result = LabelKey.COLLATOR.compare(firstLabel, secondLabel);
            }
            return result;
         }
         default: {
            // Ties in the wrapped comparator fall back to ascending rank; for example, ranks 3 and
            // 5 give a negative result.
            int result = ((SortComparator)this.source).compare(first, second);
            return result == 0
                  ? CommonUtils.compareValues(Integer.valueOf(((AppEntry)first).rank), Integer.valueOf(((AppEntry)second).rank))
                  : result;
         }
      }
   }
}
