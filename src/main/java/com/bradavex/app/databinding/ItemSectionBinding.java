/*
 * Binds the item_section layout, whose root is itself the single TextView. rootView and
 * sectionTitle therefore refer to the same view, and bind needs no id lookup.
 */
package com.bradavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bradavex.app.R;

public final class ItemSectionBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView sectionTitle;

  private ItemSectionBinding(@NonNull TextView rootView, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSectionBinding bind(@NonNull View rootView) {
    // The explicit check gives a NullPointerException naming rootView. Without it, the casts below
    // would let a null through, since casting null succeeds.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the title view, and a root of any other class throws ClassCastException here.
    TextView sectionTitle = (TextView) rootView;

    return new ItemSectionBinding((TextView) rootView, sectionTitle);
  }
}
