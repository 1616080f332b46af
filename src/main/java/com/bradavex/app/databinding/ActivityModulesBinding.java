/*
 * Binds the activity_modules layout: either inflate overload inflates it, and bind looks up the
 * back and pages views by id. The binding is built only if both exist; otherwise bind throws a
 * NullPointerException that names the first missing id.
 */
package com.bradavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bradavex.app.R;

public final class ActivityModulesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final LinearLayout pages;

  private ActivityModulesBinding(@NonNull LinearLayout rootView, @NonNull TextView back,
      @NonNull LinearLayout pages) {
    this.rootView = rootView;
    this.back = back;
    this.pages = pages;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityModulesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * As in the other bindings, parent serves only for layout params here and must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static ActivityModulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_modules, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModulesBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.pages;
      LinearLayout pages = ViewBindings.findChildViewById(rootView, id);
      if (pages == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the root is cast to LinearLayout here, so a root
      // of another type throws ClassCastException.
      return new ActivityModulesBinding((LinearLayout) rootView, back, pages);
    }
    // id still holds whichever lookup failed, with back checked before pages.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
