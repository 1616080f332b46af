/*
 * Gives typed access to the data screen's layout: a LinearLayout root, a back TextView and three
 * MaterialButtons named clearDone, exportTodos and importTodos. Inflating and binding share one
 * path: inflate creates the view tree without attaching it, adds it to the parent only on request,
 * and then calls bind. bind throws if any of the four children is absent.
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

public final class ActivityDataBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final MaterialButton clearDone;

  @NonNull
  public final MaterialButton exportTodos;

  @NonNull
  public final MaterialButton importTodos;

  private ActivityDataBinding(@NonNull LinearLayout rootView, @NonNull TextView back,
      @NonNull MaterialButton clearDone, @NonNull MaterialButton exportTodos,
      @NonNull MaterialButton importTodos) {
    this.rootView = rootView;
    this.back = back;
    this.clearDone = clearDone;
    this.exportTodos = exportTodos;
    this.importTodos = importTodos;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_data, parent, false);
    // Passing true with a null parent would fail at addView, so callers that pass true must also
    // pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDataBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    // Lookups run in field order, so when several children are missing only the first is named. If
    // both exportTodos and importTodos are absent, the exception names exportTodos.
    missingId: {
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.clearDone;
      MaterialButton clearDone = ViewBindings.findChildViewById(rootView, id);
      if (clearDone == null) {
        break missingId;
      }

      id = R.id.exportTodos;
      MaterialButton exportTodos = ViewBindings.findChildViewById(rootView, id);
      if (exportTodos == null) {
        break missingId;
      }

      id = R.id.importTodos;
      MaterialButton importTodos = ViewBindings.findChildViewById(rootView, id);
      if (importTodos == null) {
        break missingId;
      }

      return new ActivityDataBinding((LinearLayout) rootView, back, clearDone, exportTodos,
          importTodos);
    }
    // getResourceName returns the package:type/entry form, so the message shows the ID's name
    // rather than its raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
