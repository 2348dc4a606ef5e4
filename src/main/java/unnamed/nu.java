/*
 * Interface with a single method, c, returning a pu.
 */
package unnamed;

public interface nu {
   pu c();
}
