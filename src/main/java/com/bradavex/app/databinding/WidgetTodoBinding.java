/*
 * Wraps one inflated widget_todo layout, whose root must be a LinearLayout, and exposes
 * twenty-five views as final fields. These are five families of four views numbered 0 to 3, plus
 * widgetCount, widgetEmpty, widgetMore, widgetTitle and the root itself as widgetRoot. The inflate
 * overloads create the layout and delegate to bind, which resolves each child id in turn and
 * constructs the instance only after every lookup succeeds. A missing view stops binding at once
 * and raises a NullPointerException naming that id, so the layout and this class must agree on all
 * twenty-four child ids.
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

public final class WidgetTodoBinding implements ViewBinding {
  /**
   * The same object as widgetRoot, since both are the view handed to bind; getRoot and widgetRoot
   * are therefore interchangeable.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The digit suffix pairs this field with the meta, open, row and text fields of the same number
   * by naming only; nothing in this class links them.
   */
  @NonNull
  public final TextView check0;

  @NonNull
  public final TextView check1;

  @NonNull
  public final TextView check2;

  @NonNull
  public final TextView check3;

  @NonNull
  public final TextView meta0;

  @NonNull
  public final TextView meta1;

  @NonNull
  public final TextView meta2;

  @NonNull
  public final TextView meta3;

  /**
   * The open and row families are LinearLayouts rather than TextViews, so the layout must declare
   * those ids on LinearLayout views.
   */
  @NonNull
  public final LinearLayout open0;

  @NonNull
  public final LinearLayout open1;

  @NonNull
  public final LinearLayout open2;

  @NonNull
  public final LinearLayout open3;

  @NonNull
  public final LinearLayout row0;

  @NonNull
  public final LinearLayout row1;

  @NonNull
  public final LinearLayout row2;

  @NonNull
  public final LinearLayout row3;

  @NonNull
  public final TextView text0;

  @NonNull
  public final TextView text1;

  @NonNull
  public final TextView text2;

  @NonNull
  public final TextView text3;

  @NonNull
  public final TextView widgetCount;

  @NonNull
  public final TextView widgetEmpty;

  @NonNull
  public final TextView widgetMore;

  /**
   * Not looked up by id: bind assigns the root view itself here, so this holds the same object as
   * rootView.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetTitle;

  /**
   * Private, and bind is the only caller, passing arguments in declaration order. Adding a view
   * means changing the fields, this parameter list and the call in bind together.
   */
  private WidgetTodoBinding(@NonNull LinearLayout rootView, @NonNull TextView check0,
      @NonNull TextView check1, @NonNull TextView check2, @NonNull TextView check3,
      @NonNull TextView meta0, @NonNull TextView meta1, @NonNull TextView meta2,
      @NonNull TextView meta3, @NonNull LinearLayout open0, @NonNull LinearLayout open1,
      @NonNull LinearLayout open2, @NonNull LinearLayout open3, @NonNull LinearLayout row0,
      @NonNull LinearLayout row1, @NonNull LinearLayout row2, @NonNull LinearLayout row3,
      @NonNull TextView text0, @NonNull TextView text1, @NonNull TextView text2,
      @NonNull TextView text3, @NonNull TextView widgetCount, @NonNull TextView widgetEmpty,
      @NonNull TextView widgetMore, @NonNull LinearLayout widgetRoot,
      @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.check0 = check0;
    this.check1 = check1;
    this.check2 = check2;
    this.check3 = check3;
    this.meta0 = meta0;
    this.meta1 = meta1;
    this.meta2 = meta2;
    this.meta3 = meta3;
    this.open0 = open0;
    this.open1 = open1;
    this.open2 = open2;
    this.open3 = open3;
    this.row0 = row0;
    this.row1 = row1;
    this.row2 = row2;
    this.row3 = row3;
    this.text0 = text0;
    this.text1 = text1;
    this.text2 = text2;
    this.text3 = text3;
    this.widgetCount = widgetCount;
    this.widgetEmpty = widgetEmpty;
    this.widgetMore = widgetMore;
    this.widgetRoot = widgetRoot;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTodoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the root receives no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTodoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; addView runs afterwards only when requested, and throws
    // NullPointerException if attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.widget_todo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTodoBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, setting id before each search, so a break leaves id on the
    // first view not found. For example, if row2 is absent, the block exits with id equal to
    // R.id.row2, and row3 onward, including widgetTitle, are never searched.
    missingId: {
      id = R.id.check0;
      // The generic lookup infers TextView from the assignment, so a view of an unrelated type
      // under this id fails with ClassCastException rather than the missing-view exception.
      TextView check0 = ViewBindings.findChildViewById(rootView, id);
      if (check0 == null) {
        break missingId;
      }

      id = R.id.check1;
      TextView check1 = ViewBindings.findChildViewById(rootView, id);
      if (check1 == null) {
        break missingId;
      }

      id = R.id.check2;
      TextView check2 = ViewBindings.findChildViewById(rootView, id);
      if (check2 == null) {
        break missingId;
      }

      id = R.id.check3;
      TextView check3 = ViewBindings.findChildViewById(rootView, id);
      if (check3 == null) {
        break missingId;
      }

      id = R.id.meta0;
      TextView meta0 = ViewBindings.findChildViewById(rootView, id);
      if (meta0 == null) {
        break missingId;
      }

      id = R.id.meta1;
      TextView meta1 = ViewBindings.findChildViewById(rootView, id);
      if (meta1 == null) {
        break missingId;
      }

      id = R.id.meta2;
      TextView meta2 = ViewBindings.findChildViewById(rootView, id);
      if (meta2 == null) {
        break missingId;
      }

      id = R.id.meta3;
      TextView meta3 = ViewBindings.findChildViewById(rootView, id);
      if (meta3 == null) {
        break missingId;
      }

      id = R.id.open0;
      LinearLayout open0 = ViewBindings.findChildViewById(rootView, id);
      if (open0 == null) {
        break missingId;
      }

      id = R.id.open1;
      LinearLayout open1 = ViewBindings.findChildViewById(rootView, id);
      if (open1 == null) {
        break missingId;
      }

      id = R.id.open2;
      LinearLayout open2 = ViewBindings.findChildViewById(rootView, id);
      if (open2 == null) {
        break missingId;
      }

      id = R.id.open3;
      LinearLayout open3 = ViewBindings.findChildViewById(rootView, id);
      if (open3 == null) {
        break missingId;
      }

      id = R.id.row0;
      LinearLayout row0 = ViewBindings.findChildViewById(rootView, id);
      if (row0 == null) {
        break missingId;
      }

      id = R.id.row1;
      LinearLayout row1 = ViewBindings.findChildViewById(rootView, id);
      if (row1 == null) {
        break missingId;
      }

      id = R.id.row2;
      LinearLayout row2 = ViewBindings.findChildViewById(rootView, id);
      if (row2 == null) {
        break missingId;
      }

      id = R.id.row3;
      LinearLayout row3 = ViewBindings.findChildViewById(rootView, id);
      if (row3 == null) {
        break missingId;
      }

      id = R.id.text0;
      TextView text0 = ViewBindings.findChildViewById(rootView, id);
      if (text0 == null) {
        break missingId;
      }

      id = R.id.text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.text2;
      TextView text2 = ViewBindings.findChildViewById(rootView, id);
      if (text2 == null) {
        break missingId;
      }

      id = R.id.text3;
      TextView text3 = ViewBindings.findChildViewById(rootView, id);
      if (text3 == null) {
        break missingId;
      }

      id = R.id.widgetCount;
      TextView widgetCount = ViewBindings.findChildViewById(rootView, id);
      if (widgetCount == null) {
        break missingId;
      }

      id = R.id.widgetEmpty;
      TextView widgetEmpty = ViewBindings.findChildViewById(rootView, id);
      if (widgetEmpty == null) {
        break missingId;
      }

      id = R.id.widgetMore;
      TextView widgetMore = ViewBindings.findChildViewById(rootView, id);
      if (widgetMore == null) {
        break missingId;
      }

      // Taken from the root rather than searched, so it cannot trigger the missing-view path; the
      // cast throws ClassCastException if the root is not a LinearLayout.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetTitle;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      // All twenty-four lookups have succeeded here; rootView and widgetRoot both receive the same
      // root object.
      return new WidgetTodoBinding((LinearLayout) rootView, check0, check1, check2, check3, meta0,
          meta1, meta2, meta3, open0, open1, open2, open3, row0, row1, row2, row3, text0, text1,
          text2, text3, widgetCount, widgetEmpty, widgetMore, widgetRoot, widgetTitle);
    }
    // Reached only through a break, so id is set; getResourceName turns it into the readable name
    // shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
