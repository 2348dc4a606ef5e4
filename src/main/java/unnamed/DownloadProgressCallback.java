/*
 * Progress callback for a download that receives the byte count so far as a Long. It stores the
 * count in a shared counter and publishes progress through Canceller at most once per 100 ms,
 * tracked in lastUpdate.
 */
package unnamed;

import org.json.JSONObject;

public final class DownloadProgressCallback implements Function {
   public final ByteCounter received;
   public final ByteCounter lastUpdate;
   public final long total;
   public final long resumeOffset;
   public final JSONObject task;
   public final Canceller canceller;
   public final ClientSession session;

   public DownloadProgressCallback(ByteCounter received, ByteCounter lastUpdate, long total, long resumeOffset, JSONObject task, Canceller canceller, ClientSession session) {
      this.received = received;
      this.lastUpdate = lastUpdate;
      this.total = total;
      this.resumeOffset = resumeOffset;
      this.task = task;
      this.canceller = canceller;
      this.session = session;
   }

   @Override
   public final Object apply(Object o) {
      long bytes = (Long) o;
      this.received.value = bytes;
      long now = System.currentTimeMillis();
      ByteCounter lastUpdate = this.lastUpdate;
      // Report progress at most once every 100 ms.
      if (now - lastUpdate.value > 100L) {
         lastUpdate.value = now;
         long current = this.received.value;
         String message;
         // While a resumed download is still below its resume offset, the bytes are being checked,
         // not fetched. For example, with an offset of 5000 and 3000 bytes, the checking message
         // is shown.
         if (this.resumeOffset > 0L && bytes < this.resumeOffset) {
            message = "正在核对已下载内容…";
         } else {
            message = "正在下载…";
         }

         // The status is always "running", and total is passed through unchanged.
         Canceller.publishProgress(this.task, this.canceller, this.session, "running", current, this.total, message);
      }

      return Unit.INSTANCE;
   }
}
