/*
 * Concrete state error for reading a fragment's target fragment; its message names only the
 * fragment.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public final class TargetFragmentException extends FragmentStateException {
  public TargetFragmentException(Fragment fragment) {
    super(fragment, "Attempting to get target fragment from fragment " + fragment);
  }
}
