/*
 * Abstract middle layer grouping fragment errors about state; it only forwards its arguments.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public abstract class FragmentStateException extends FragmentException {
  public FragmentStateException(Fragment fragment, String message) {
    super(fragment, message);
  }
}
