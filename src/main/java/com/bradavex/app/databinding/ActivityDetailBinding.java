/*
 * Binds the detail screen's layout, a LinearLayout root with twenty-five required children, to
 * public final fields so callers can read and wire them without repeated lookups. The children are
 * three EditTexts, two MaterialButtonToggleGroups, nine MaterialButtons, eight TextViews, two
 * LinearLayout containers and a HorizontalScrollView. Every instance comes from bind, which either
 * receives an already inflated root or gets one from inflate. A single missing child makes bind
 * throw instead of returning a partly filled binding.
 */
package com.bradavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.bradavex.app.R;

public final class ActivityDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final MaterialButton complete;

  @NonNull
  public final EditText content;

  @NonNull
  public final TextView created;

  @NonNull
  public final MaterialButton delete;

  @NonNull
  public final LinearLayout imageRow;

  @NonNull
  public final HorizontalScrollView imageScroll;

  @NonNull
  public final MaterialButton impHigh;

  @NonNull
  public final MaterialButton impLow;

  @NonNull
  public final MaterialButton impMedium;

  /**
   * The toggle group and the three imp buttons are separate fields, so callers can work with the
   * group as a whole or with a single button; nothing in this class links them.
   */
  @NonNull
  public final MaterialButtonToggleGroup importance;

  @NonNull
  public final EditText location;

  @NonNull
  public final MaterialButton necMust;

  @NonNull
  public final MaterialButton necOptional;

  @NonNull
  public final MaterialButton necShould;

  /**
   * As with importance, the necessity group and the three nec buttons are bound independently of
   * each other.
   */
  @NonNull
  public final MaterialButtonToggleGroup necessity;

  @NonNull
  public final EditText note;

  @NonNull
  public final TextView reparse;

  @NonNull
  public final MaterialButton save;

  @NonNull
  public final TextView sourceLabel;

  @NonNull
  public final TextView sourceText;

  @NonNull
  public final TextView timeButton;

  @NonNull
  public final TextView timeClear;

  @NonNull
  public final TextView timeOriginal;

  @NonNull
  public final LinearLayout timeQuick;

  private ActivityDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView back,
      @NonNull MaterialButton complete, @NonNull EditText content, @NonNull TextView created,
      @NonNull MaterialButton delete, @NonNull LinearLayout imageRow,
      @NonNull HorizontalScrollView imageScroll, @NonNull MaterialButton impHigh,
      @NonNull MaterialButton impLow, @NonNull MaterialButton impMedium,
      @NonNull MaterialButtonToggleGroup importance, @NonNull EditText location,
      @NonNull MaterialButton necMust, @NonNull MaterialButton necOptional,
      @NonNull MaterialButton necShould, @NonNull MaterialButtonToggleGroup necessity,
      @NonNull EditText note, @NonNull TextView reparse, @NonNull MaterialButton save,
      @NonNull TextView sourceLabel, @NonNull TextView sourceText, @NonNull TextView timeButton,
      @NonNull TextView timeClear, @NonNull TextView timeOriginal,
      @NonNull LinearLayout timeQuick) {
    this.rootView = rootView;
    this.back = back;
    this.complete = complete;
    this.content = content;
    this.created = created;
    this.delete = delete;
    this.imageRow = imageRow;
    this.imageScroll = imageScroll;
    this.impHigh = impHigh;
    this.impLow = impLow;
    this.impMedium = impMedium;
    this.importance = importance;
    this.location = location;
    this.necMust = necMust;
    this.necOptional = necOptional;
    this.necShould = necShould;
    this.necessity = necessity;
    this.note = note;
    this.reparse = reparse;
    this.save = save;
    this.sourceLabel = sourceLabel;
    this.sourceText = sourceText;
    this.timeButton = timeButton;
    this.timeClear = timeClear;
    this.timeOriginal = timeOriginal;
    this.timeQuick = timeQuick;
  }

  /**
   * Overrides ViewBinding.getRoot, which returns View, with the narrower LinearLayout type, so
   * callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // This is the same as inflating with no parent and no attachment, so the root gets no layout
    // parameters from a parent and is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but with attachToRoot false gives the root layout parameters that suit
    // parent without adding it. Because attachment happens below and only on request, bind always
    // receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    if (attachToParent) {
      // This needs parent to be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    // The labelled block lets each failed lookup break to the error path with id left at the ID
    // that failed, so one throw after the block serves all twenty-five checks.
    missingId: {
      id = R.id.back;
      // findChildViewById searches the root's descendants, so each of these views may sit at any
      // depth in the layout, not only directly under the root.
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.complete;
      MaterialButton complete = ViewBindings.findChildViewById(rootView, id);
      if (complete == null) {
        break missingId;
      }

      id = R.id.content;
      EditText content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.created;
      TextView created = ViewBindings.findChildViewById(rootView, id);
      if (created == null) {
        break missingId;
      }

      id = R.id.delete;
      MaterialButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.imageRow;
      LinearLayout imageRow = ViewBindings.findChildViewById(rootView, id);
      if (imageRow == null) {
        break missingId;
      }

      id = R.id.imageScroll;
      HorizontalScrollView imageScroll = ViewBindings.findChildViewById(rootView, id);
      if (imageScroll == null) {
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
      // The group is looked up by its own ID after its buttons, so a layout missing both impHigh
      // and the group reports impHigh.
      MaterialButtonToggleGroup importance = ViewBindings.findChildViewById(rootView, id);
      if (importance == null) {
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

      id = R.id.reparse;
      TextView reparse = ViewBindings.findChildViewById(rootView, id);
      if (reparse == null) {
        break missingId;
      }

      id = R.id.save;
      MaterialButton save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.sourceLabel;
      TextView sourceLabel = ViewBindings.findChildViewById(rootView, id);
      if (sourceLabel == null) {
        break missingId;
      }

      id = R.id.sourceText;
      TextView sourceText = ViewBindings.findChildViewById(rootView, id);
      if (sourceText == null) {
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

      id = R.id.timeQuick;
      LinearLayout timeQuick = ViewBindings.findChildViewById(rootView, id);
      if (timeQuick == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a LinearLayout, so a layout whose root has another
      // type throws ClassCastException here even when every child was found.
      return new ActivityDetailBinding((LinearLayout) rootView, back, complete, content, created,
          delete, imageRow, imageScroll, impHigh, impLow, impMedium, importance, location, necMust,
          necOptional, necShould, necessity, note, reparse, save, sourceLabel, sourceText,
          timeButton, timeClear, timeOriginal, timeQuick);
    }
    // For example, if every child up to timeOriginal exists but timeQuick does not, id here is
    // R.id.timeQuick and the message ends with a name of the form package:id/timeQuick.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind or inflate either get a fully
    // populated binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
