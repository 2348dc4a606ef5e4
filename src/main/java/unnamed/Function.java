/*
 * Single-method interface mapping one object to another, extending BaseInterface.
 */
package unnamed;

public interface Function extends BaseInterface {
    Object apply(Object input);
}
