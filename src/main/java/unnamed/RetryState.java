/*
 * Tracks retry scheduling for a repeated attempt: reset starts a new generation, and finishAttempt
 * records success or an exponential backoff only for the current generation, so reports from
 * attempts begun before a reset are ignored.
 */
package unnamed;

public final class RetryState {

  public long     generation;
  public boolean  inFlight;
  public long     nextAttemptTime;
  public int      failureCount;
  public Long lastSuccessTime;
  public Long lastSuccessTimeForced;

  public Long startTime;
  public Long pendingToken;

  public synchronized void finishAttempt(long generation, long now, boolean forced, boolean success) {
    if ((generation != this.generation))
      return;
    inFlight = false;
    if (success) {
      lastSuccessTime = now;
      if (forced) lastSuccessTimeForced = now;
      failureCount    = 0;
      nextAttemptTime = 0;
    } else {
      int failureCount = this.failureCount + 1;
      // The cap keeps the shift small, so the delay never overflows.
      if (failureCount > 5) failureCount = 5;
      this.failureCount    = failureCount;
      // Example: the third failure gives 2^3 * 15 s = 120 s, and from the fifth on, 480 s is
      // capped to 300 s.
      long backoffMs = (1L << failureCount) * 15_000L;
      long retryDelayMs = Math.min(5 * 60_000L, backoffMs);
      this.nextAttemptTime = now + retryDelayMs;
    }
  }

  public synchronized void reset(long now) {
    ++generation;
    inFlight          = false;
    lastSuccessTimeForced = lastSuccessTime = now;
    startTime         = now;
    nextAttemptTime   = 0;
    failureCount      = 0;
    pendingToken      = null;
  }
}
