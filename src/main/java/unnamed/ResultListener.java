/*
 * Callback that receives an int result and a separate completion signal.
 */
package unnamed;

public interface ResultListener {

  void onResult(int result);

  void onDone();
}
