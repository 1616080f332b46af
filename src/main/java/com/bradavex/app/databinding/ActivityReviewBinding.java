/*
 * Gives typed access to the 16 child views of the activity_review layout, plus its LinearLayout
 * root. The inflate overloads inflate the layout, optionally add it to a parent, and pass the root
 * to bind. bind looks up each view by id in the constructor's parameter order and calls the
 * private constructor only when all of them are present. The first absent id stops the lookups and
 * is reported by resource name in a NullPointerException, so a returned binding always has every
 * field set.
 */
package com.bradavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bradavex.app.R;

public final class ActivityReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * addItem, openSettings, reparse and save all need the Material Components button class or a
   * subclass in the layout; a plain Button under these ids fails the cast in bind.
   */
  @NonNull
  public final MaterialButton addItem;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final LinearLayout cards;

  @NonNull
  public final TextView error;

  @NonNull
  public final LinearLayout imageRow;

  /**
   * Typed HorizontalScrollView, distinct from the vertical ScrollView in scroll; swapping the two
   * in the layout makes bind fail with a ClassCastException.
   */
  @NonNull
  public final HorizontalScrollView imageScroll;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final MaterialButton openSettings;

  @NonNull
  public final MaterialButton reparse;

  @NonNull
  public final MaterialButton save;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final LinearLayout sourceCard;

  @NonNull
  public final TextView sourceText;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView title;

  /**
   * Private; bind is the only caller, and it calls it only once all 16 lookups have returned
   * non-null.
   */
  private ActivityReviewBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton addItem,
      @NonNull TextView cancel, @NonNull LinearLayout cards, @NonNull TextView error,
      @NonNull LinearLayout imageRow, @NonNull HorizontalScrollView imageScroll,
      @NonNull LinearLayout loading, @NonNull TextView loadingText,
      @NonNull MaterialButton openSettings, @NonNull MaterialButton reparse,
      @NonNull MaterialButton save, @NonNull ScrollView scroll, @NonNull LinearLayout sourceCard,
      @NonNull TextView sourceText, @NonNull TextView status, @NonNull TextView title) {
    this.rootView = rootView;
    this.addItem = addItem;
    this.cancel = cancel;
    this.cards = cards;
    this.error = error;
    this.imageRow = imageRow;
    this.imageScroll = imageScroll;
    this.loading = loading;
    this.loadingText = loadingText;
    this.openSettings = openSettings;
    this.reparse = reparse;
    this.save = save;
    this.scroll = scroll;
    this.sourceCard = sourceCard;
    this.sourceText = sourceText;
    this.status = status;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and false, so the result is not attached
   * anywhere and the caller must place getRoot into a view hierarchy itself.
   */
  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to the addView step, so the
    // same root reaches bind either way.
    View root = inflater.inflate(R.layout.activity_review, parent, false);
    // attachToParent true with a null parent fails at addView, before any view lookup.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup below is an id search under rootView followed by a cast to the field's type; a
   * missing id breaks out, while a wrong class throws ClassCastException on the spot.
   */
  @NonNull
  public static ActivityReviewBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.addItem;
      MaterialButton addItem = ViewBindings.findChildViewById(rootView, id);
      if (addItem == null) {
        break missingId;
      }

      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.cards;
      LinearLayout cards = ViewBindings.findChildViewById(rootView, id);
      if (cards == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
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

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.openSettings;
      MaterialButton openSettings = ViewBindings.findChildViewById(rootView, id);
      if (openSettings == null) {
        break missingId;
      }

      id = R.id.reparse;
      MaterialButton reparse = ViewBindings.findChildViewById(rootView, id);
      if (reparse == null) {
        break missingId;
      }

      id = R.id.save;
      MaterialButton save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.sourceCard;
      LinearLayout sourceCard = ViewBindings.findChildViewById(rootView, id);
      if (sourceCard == null) {
        break missingId;
      }

      id = R.id.sourceText;
      TextView sourceText = ViewBindings.findChildViewById(rootView, id);
      if (sourceText == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Last lookup; once it passes, all 16 locals handed to the constructor are non-null.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root's cast to LinearLayout is checked only here, after every child lookup.
      return new ActivityReviewBinding((LinearLayout) rootView, addItem, cancel, cards, error,
          imageRow, imageScroll, loading, loadingText, openSettings, reparse, save, scroll,
          sourceCard, sourceText, status, title);
    }
    // id still holds the id of the failed lookup, for example R.id.loading if addItem through
    // imageScroll were found but loading was not; getResourceName renders it as package:type/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
