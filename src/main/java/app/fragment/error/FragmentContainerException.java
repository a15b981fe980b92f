/*
 * Signals that a fragment tag tried to add a fragment into a container; keeps that container
 * beside the fragment held by the base class.
 */
package app.fragment.error;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public final class FragmentContainerException extends FragmentException {
  private final ViewGroup container;
  
  public FragmentContainerException(Fragment fragment, ViewGroup container) {
    super(fragment, "Attempting to use <fragment> tag to add fragment " + fragment + " to container " + container);
    this.container = container;
  }
}
