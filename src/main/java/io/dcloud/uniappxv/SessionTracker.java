/*
 * Tracks one page-closing request at a time. The first open call while IDLE increments the
 * sequence and moves the state to CLOSING_PAGES. Calls made while not IDLE keep the current
 * sequence, report false and may replace the label.
 */
package io.dcloud.uniappxv;

import kotlin.text.StringsKt;

public final class SessionTracker {
   public long sequence;
   public String label;
   public PageState state;

   public SessionTracker() {
      this.state = PageState.IDLE;
   }

   public final RequestResult open(String label) {
      // The label is trimmed, and a null, empty or whitespace-only label becomes null.
      String normalized = label == null ? null : StringsKt.trim((CharSequence)label).toString();
      if (normalized == null || normalized.length() <= 0) {
         normalized = null;
      }

      RequestResult result;
      if (this.state != PageState.IDLE) {
         // In the busy case a blank label keeps the previously stored label rather than clearing
         // it.
         if (normalized != null) {
            this.label = normalized;
         }

         result = new RequestResult(this.sequence, this.label, false);
      } else {
         // Example: from sequence 0 and IDLE, open(" a ") returns (1, "a", true). A following
         // open("b") returns (1, "b", false).
         ++this.sequence;
         this.label = normalized;
         this.state = PageState.CLOSING_PAGES;
         result = new RequestResult(this.sequence, normalized, true);
      }

      return result;
   }
}
