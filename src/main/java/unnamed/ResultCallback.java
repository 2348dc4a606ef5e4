/*
 * A callback that receives a single AppUtils result.
 */
package unnamed;

public interface ResultCallback {
    void onResult(AppUtils result);
}
