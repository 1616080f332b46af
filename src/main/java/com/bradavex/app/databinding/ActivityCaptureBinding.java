/*
 * Holds typed references to the capture screen's views: a LinearLayout root, a back TextView and
 * two MaterialButtons. Callers get an instance in one of two ways: they call either inflate
 * method, which inflates the layout and passes the result to bind, or they hand an already
 * inflated root straight to bind. bind looks up each child once, so afterwards the fields need no
 * further lookups and are never null.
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

import com.google.android.material.button.MaterialButton;
import com.bradavex.app.R;

public final class ActivityCaptureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final MaterialButton createDetail;

  @NonNull
  public final MaterialButton fromAlbum;

  private ActivityCaptureBinding(@NonNull LinearLayout rootView, @NonNull TextView back,
      @NonNull MaterialButton createDetail, @NonNull MaterialButton fromAlbum) {
    this.rootView = rootView;
    this.back = back;
    this.createDetail = createDetail;
    this.fromAlbum = fromAlbum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent gives the root layout parameters built for that parent, while false keeps the
    // attachment as a separate step below.
    View root = inflater.inflate(R.layout.activity_capture, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true, since addView is called on
      // it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCaptureBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.createDetail;
      MaterialButton createDetail = ViewBindings.findChildViewById(rootView, id);
      if (createDetail == null) {
        break missingId;
      }

      id = R.id.fromAlbum;
      MaterialButton fromAlbum = ViewBindings.findChildViewById(rootView, id);
      if (fromAlbum == null) {
        break missingId;
      }

      // This is reached only when all three lookups succeeded, and the cast requires the layout's
      // root to be a LinearLayout, otherwise it throws ClassCastException.
      return new ActivityCaptureBinding((LinearLayout) rootView, back, createDetail, fromAlbum);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
