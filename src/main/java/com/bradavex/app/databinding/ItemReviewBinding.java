/*
 * Holds typed references to the views of the item_review layout, a LinearLayout root with 17
 * required views below it. These are three EditText fields, two MaterialButtonToggleGroup views,
 * six MaterialButton views, five TextView views and one LinearLayout. Both inflate methods hand
 * the inflated root to bind, which looks up each id in a fixed order and builds the binding only
 * after all of them are found. A missing id makes bind throw NullPointerException naming that
 * view, so no instance ever exists with a null field.
 */
package com.bradavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.bradavex.app.R;

/**
 * Each instance is tied to the single view tree passed to bind. Binding a second inflated tree
 * yields a separate instance with its own fields.
 */
public final class ItemReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText content;

  @NonNull
  public final MaterialButton impHigh;

  @NonNull
  public final MaterialButton impLow;

  @NonNull
  public final MaterialButton impMedium;

  @NonNull
  public final MaterialButtonToggleGroup importance;

  @NonNull
  public final TextView index;

  @NonNull
  public final EditText location;

  @NonNull
  public final MaterialButton necMust;

  @NonNull
  public final MaterialButton necOptional;

  @NonNull
  public final MaterialButton necShould;

  @NonNull
  public final MaterialButtonToggleGroup necessity;

  @NonNull
  public final EditText note;

  @NonNull
  public final TextView remove;

  @NonNull
  public final TextView timeButton;

  @NonNull
  public final TextView timeClear;

  @NonNull
  public final TextView timeOriginal;

  @NonNull
  public final LinearLayout timeQuick;

  /**
   * Private and unchecked. bind is the only caller, and it passes the root plus 17 views already
   * known to be non-null.
   */
  private ItemReviewBinding(@NonNull LinearLayout rootView, @NonNull EditText content,
      @NonNull MaterialButton impHigh, @NonNull MaterialButton impLow,
      @NonNull MaterialButton impMedium, @NonNull MaterialButtonToggleGroup importance,
      @NonNull TextView index, @NonNull EditText location, @NonNull MaterialButton necMust,
      @NonNull MaterialButton necOptional, @NonNull MaterialButton necShould,
      @NonNull MaterialButtonToggleGroup necessity, @NonNull EditText note,
      @NonNull TextView remove, @NonNull TextView timeButton, @NonNull TextView timeClear,
      @NonNull TextView timeOriginal, @NonNull LinearLayout timeQuick) {
    this.rootView = rootView;
    this.content = content;
    this.impHigh = impHigh;
    this.impLow = impLow;
    this.impMedium = impMedium;
    this.importance = importance;
    this.index = index;
    this.location = location;
    this.necMust = necMust;
    this.necOptional = necOptional;
    this.necShould = necShould;
    this.necessity = necessity;
    this.note = note;
    this.remove = remove;
    this.timeButton = timeButton;
    this.timeClear = timeClear;
    this.timeOriginal = timeOriginal;
    this.timeQuick = timeQuick;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent and no attaching, so the caller places the root. Without a container, the root's XML
   * layout_ attributes are not applied.
   */
  @NonNull
  public static ItemReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the layout root that bind needs. The parent is passed
    // only to shape the root's layout params.
    View root = inflater.inflate(R.layout.item_review, parent, false);
    // A non-null parent is required when attachToParent is true. With a null parent, this addView
    // call throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in declaration order, so if both content and timeQuick are missing, the message
   * names content, the first one checked.
   */
  @NonNull
  public static ItemReviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // All 17 lookups break to the one throw after this block, with id left on the view that
    // failed.
    missingId: {
      id = R.id.content;
      EditText content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.impHigh;
      MaterialButton impHigh = ViewBindings.findChildViewById(rootView, id);
      if (impHigh == null) {
        break missingId;
      }

      id = R.id.impLow;
      MaterialButton impLow = ViewBindings.findChildViewById(rootView, id);
      if (impLow == null) {
        break missingId;
      }

      id = R.id.impMedium;
      MaterialButton impMedium = ViewBindings.findChildViewById(rootView, id);
      if (impMedium == null) {
        break missingId;
      }

      id = R.id.importance;
      // The result is cast to MaterialButtonToggleGroup on assignment, so a view of any other
      // class under this id throws ClassCastException rather than giving null.
      MaterialButtonToggleGroup importance = ViewBindings.findChildViewById(rootView, id);
      if (importance == null) {
        break missingId;
      }

      id = R.id.index;
      TextView index = ViewBindings.findChildViewById(rootView, id);
      if (index == null) {
        break missingId;
      }

      id = R.id.location;
      EditText location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.necMust;
      MaterialButton necMust = ViewBindings.findChildViewById(rootView, id);
      if (necMust == null) {
        break missingId;
      }

      id = R.id.necOptional;
      MaterialButton necOptional = ViewBindings.findChildViewById(rootView, id);
      if (necOptional == null) {
        break missingId;
      }

      id = R.id.necShould;
      MaterialButton necShould = ViewBindings.findChildViewById(rootView, id);
      if (necShould == null) {
        break missingId;
      }

      id = R.id.necessity;
      MaterialButtonToggleGroup necessity = ViewBindings.findChildViewById(rootView, id);
      if (necessity == null) {
        break missingId;
      }

      id = R.id.note;
      EditText note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.remove;
      TextView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.timeButton;
      TextView timeButton = ViewBindings.findChildViewById(rootView, id);
      if (timeButton == null) {
        break missingId;
      }

      id = R.id.timeClear;
      TextView timeClear = ViewBindings.findChildViewById(rootView, id);
      if (timeClear == null) {
        break missingId;
      }

      id = R.id.timeOriginal;
      TextView timeOriginal = ViewBindings.findChildViewById(rootView, id);
      if (timeOriginal == null) {
        break missingId;
      }

      // timeQuick is the last lookup, and once it passes the return runs.
      id = R.id.timeQuick;
      LinearLayout timeQuick = ViewBindings.findChildViewById(rootView, id);
      if (timeQuick == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only here, after every lookup. A root of any other class
      // throws ClassCastException at this point.
      return new ItemReviewBinding((LinearLayout) rootView, content, impHigh, impLow, impMedium,
          importance, index, location, necMust, necOptional, necShould, necessity, note, remove,
          timeButton, timeClear, timeOriginal, timeQuick);
    }
    // The message carries the full resource name, such as com.bradavex.app:id/timeQuick.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException so that bind keeps its @NonNull return. No partly filled
    // binding is ever built.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
