/*
 * Acts as a verification progress callback: given the byte count so far, it sends a copy of the
 * transfer JSON marked "verifying" with a verification object, wrapped in a "transfer" message
 * built from the session JSON. Sends are throttled to one per 100 ms through the shared
 * ByteCounter timestamp. Any throwable, checked JSON errors included, is rethrown unchanged.
 */
package unnamed;

import org.json.JSONObject;

public final class TransferVerificationUpdater implements Function {

  public final Function              readBytesProvider;
  public final long                  totalBytes;
  public final ByteCounter            throttle;
  public final JSONObject transfer;
  public final String      name;
  public final Canceller               transfers;
  public final ClientSession         session;

  public TransferVerificationUpdater(Function readBytesProvider, long totalBytes,
      ByteCounter throttle, JSONObject transfer, String name,
      Canceller transfers, ClientSession session) {

    this.readBytesProvider = readBytesProvider;
    this.totalBytes        = totalBytes;
    this.throttle          = throttle;
    this.transfer          = transfer;
    this.name              = name;
    this.transfers         = transfers;
    this.session           = session;
  }

  @Override public Object apply(Object o) {
    try {
      Long clientBytes = (Long) o;
      long bytes = clientBytes;
      // The provider runs on every call, even when the update is then throttled away.
      long readBytes = ((Number) readBytesProvider.apply(clientBytes)).longValue();

      long now = System.currentTimeMillis();
      long total = totalBytes;
      ByteCounter throttle = this.throttle;
      // Example: total 1000, last send at t=5000; bytes 400 at t=5050 is skipped, but bytes 0 or
      // 1000 at t=5050 still go out.
      if (bytes != 0 && bytes < total && now - throttle.value < 100) {
        return Unit.INSTANCE;
      }
      // Set before the requirement check, so a failed check still restarts the throttle window.
      throttle.value = now;

      JSONObject transfer = CollectionBase.wrapTask(this.transfer);
      if (!(total >= 0 && bytes >= 0)) {
        Platform.reportFailure("Failed requirement.");
        return null;
      }
      // The string round trip yields a new object, so these puts leave the wrapTask result
      // untouched; bytes over total are clamped, so 1200 of 1000 reports 1000.
      transfer = new JSONObject(transfer.toString()).put("status", "verifying")
          .put("verification", new JSONObject()
              .put("bytes", bytes > total ? total : bytes)
              .put("total", total));

      transfer.getJSONObject("verification")
          .put("readBytes", readBytes);

      String name = this.name;
      if (name != null) {
        transfer.getJSONObject("verification")
            .put("name", name);
      }

      transfers.sink
          .send(
              session.toJson()
                  .put("type", "transfer")
                  .put("transfer", CollectionBase.wrapTask(transfer)));

      return Unit.INSTANCE;
    } catch (Throwable t) {
      throw TransferVerificationUpdater.<RuntimeException>sneakyThrow(t);
    }
  }

  // Rethrows checked exceptions (such as JSONException) without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
