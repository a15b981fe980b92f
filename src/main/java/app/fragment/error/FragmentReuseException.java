/*
 * Raised when a fragment is reused under an earlier ID; both the fragment and that previous ID
 * appear in the message.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public final class FragmentReuseException extends FragmentException {
  private final String previousFragmentId;
  
  public FragmentReuseException(Fragment fragment, String previousFragmentId) {
    super(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId);
    this.previousFragmentId = previousFragmentId;
  }
}
