/*
 * Single-method callback that MainActivity's permission dialog runs when the user picks Yes.
 */
package app.task;

public interface Task {
  void run();
}
