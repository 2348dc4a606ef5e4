/*
 * Holds a run's identifiers, JSON config and target hub, plus a per-run HandleRegistry that takes
 * no part in equality, hashing or toString.
 */
package unnamed;

import org.json.JSONObject;

public final class Run {

  public final String id;
  public final String sessionId;
  public final String instanceId;

  public final JSONObject config;

  public final SessionHub targets;

  public final HandleRegistry extras = new HandleRegistry((byte) 0);

  public Run(String id, String sessionId, String instanceId, JSONObject config, SessionHub targets) {
    this.id = id;
    this.sessionId = sessionId;
    this.instanceId = instanceId;
    this.config = config;
    this.targets = targets;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Run)) return false;

    Run o = (Run) other;
    // Config is compared through Check.areEqual, while targets must be the very same object.
    return id.equals(o.id) &&
        sessionId.equals(o.sessionId) &&
        instanceId.equals(o.instanceId) &&
        Check.areEqual(config, o.config) &&
        (targets == o.targets);
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier combination; every one of the five fields is dereferenced, so a null
    // field makes this throw NullPointerException.
    int hash = id.hashCode();
    hash = 31 * hash + sessionId.hashCode();
    hash = 31 * hash + instanceId.hashCode();
    hash = 31 * hash + config.hashCode();
    hash = 31 * hash + targets.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    return "Run(id=" + id + ", sessionId=" + sessionId + ", instanceId=" + instanceId + ", config="
        + config + ", targets=" + targets + ')';
  }
}
