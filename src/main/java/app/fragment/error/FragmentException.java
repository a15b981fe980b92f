/*
 * Unchecked base for these fragment errors; carries the offending fragment, readable through
 * getFragment, along with the message.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public abstract class FragmentException extends RuntimeException {
  private final Fragment fragment;
  
  public FragmentException(Fragment fragment, String message) {
    super(message);
    this.fragment = fragment;
  }
  
  public final Fragment getFragment() {
    return this.fragment;
  }
}
