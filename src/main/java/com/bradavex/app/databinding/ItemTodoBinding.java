/*
 * Wraps one inflated item_todo layout, whose root must be a LinearLayout, and exposes its ten
 * required child views as final fields. Callers either inflate the layout through one of the two
 * inflate overloads or hand an existing view to bind. Both routes end in bind, which looks up
 * every child by id and builds the instance only when all of them are present. Once built, the
 * fields and root never change.
 */
package com.bradavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bradavex.app.R;

public final class ItemTodoBinding implements ViewBinding {
  /**
   * The view that bind received, cast to LinearLayout; getRoot returns this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View bar;

  @NonNull
  public final AppCompatCheckBox check;

  @NonNull
  public final TextView content;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView importance;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView necessity;

  @NonNull
  public final TextView note;

  @NonNull
  public final AppCompatImageButton quickDelete;

  @NonNull
  public final ImageView thumb;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ItemTodoBinding(@NonNull LinearLayout rootView, @NonNull View bar,
      @NonNull AppCompatCheckBox check, @NonNull TextView content, @NonNull View divider,
      @NonNull TextView importance, @NonNull TextView meta, @NonNull TextView necessity,
      @NonNull TextView note, @NonNull AppCompatImageButton quickDelete, @NonNull ImageView thumb) {
    this.rootView = rootView;
    this.bar = bar;
    this.check = check;
    this.content = content;
    this.divider = divider;
    this.importance = importance;
    this.meta = meta;
    this.necessity = necessity;
    this.note = note;
    this.quickDelete = quickDelete;
    this.thumb = thumb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTodoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is
    // attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTodoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates detached and attaches afterwards by hand; if attachToParent is true, parent
    // must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_todo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTodoBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break out of this labeled block leaves id
    // naming the first view that was not found. For example, if note is absent, the search stops
    // there, and quickDelete and thumb are never looked up.
    missingId: {
      id = R.id.bar;
      View bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      id = R.id.check;
      AppCompatCheckBox check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.importance;
      TextView importance = ViewBindings.findChildViewById(rootView, id);
      if (importance == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.necessity;
      TextView necessity = ViewBindings.findChildViewById(rootView, id);
      if (necessity == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.quickDelete;
      AppCompatImageButton quickDelete = ViewBindings.findChildViewById(rootView, id);
      if (quickDelete == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when every
      // child was found.
      return new ItemTodoBinding((LinearLayout) rootView, bar, check, content, divider, importance,
          meta, necessity, note, quickDelete, thumb);
    }
    // Reached only through a break; the resource name of the stored id makes the message point at
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
