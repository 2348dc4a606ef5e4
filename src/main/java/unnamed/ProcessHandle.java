/*
 * Pairs a fixed Results object with a Sender assigned later.
 */
package unnamed;

public final class ProcessHandle {
  public final Results results;
  public Sender sender;

  public ProcessHandle(Results results) {
    this.results = results;
  }
}
