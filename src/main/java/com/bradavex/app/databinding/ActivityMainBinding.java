/*
 * Holds typed references to the views of the activity_main layout, so the screen's code can reach
 * each one without doing its own lookups. Either inflate overload inflates that layout and passes
 * the root to bind. bind finds 34 child views by id in a fixed order and builds the binding only
 * when all of them exist. If one is missing, bind throws a NullPointerException with the resource
 * name of the first absent id, so a half-filled binding is never returned. getRoot hands back the
 * root, which bind casts to LinearLayout.
 */
package com.bradavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bradavex.app.R;
import com.bradavex.app.ui.ListRefreshLayout;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same view that was passed to bind,
   * cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout clipBanner;

  @NonNull
  public final TextView clipBannerIgnore;

  @NonNull
  public final TextView clipBannerSave;

  @NonNull
  public final TextView clipBannerText;

  @NonNull
  public final LinearLayout composer;

  @NonNull
  public final TextView emptyFilter;

  @NonNull
  public final ScrollView emptyIntro;

  @NonNull
  public final MaterialButton emptySettings;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final TextView filterDone;

  @NonNull
  public final TextView filterMust;

  @NonNull
  public final TextView filterOpen;

  @NonNull
  public final TextView filterOverdue;

  @NonNull
  public final TextView filterToday;

  /**
   * The layout must declare a RecyclerView or a subclass under R.id.list, or bind fails with a
   * ClassCastException.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView menuAlbum;

  @NonNull
  public final TextView menuClearDone;

  @NonNull
  public final TextView menuCreate;

  @NonNull
  public final TextView menuExport;

  @NonNull
  public final TextView menuImport;

  @NonNull
  public final TextView menuSettings;

  @NonNull
  public final TextView more;

  @NonNull
  public final LinearLayout morePanel;

  @NonNull
  public final TextView notifyBanner;

  @NonNull
  public final EditText quickAdd;

  @NonNull
  public final TextView quickHint;

  @NonNull
  public final MaterialButton quickSave;

  /**
   * Typed as the app's own ListRefreshLayout, so the view under R.id.refresh must be that class or
   * a subclass of it.
   */
  @NonNull
  public final ListRefreshLayout refresh;

  @NonNull
  public final EditText search;

  @NonNull
  public final TextView searchClear;

  @NonNull
  public final TextView serverHealth;

  @NonNull
  public final View settingsDot;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView swipeHint;

  /**
   * Private, so instances come only from bind, which calls it after every lookup has returned a
   * non-null view; each public field is therefore set and never changes afterwards.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout clipBanner,
      @NonNull TextView clipBannerIgnore, @NonNull TextView clipBannerSave,
      @NonNull TextView clipBannerText, @NonNull LinearLayout composer,
      @NonNull TextView emptyFilter, @NonNull ScrollView emptyIntro,
      @NonNull MaterialButton emptySettings, @NonNull TextView emptyTitle,
      @NonNull TextView filterDone, @NonNull TextView filterMust, @NonNull TextView filterOpen,
      @NonNull TextView filterOverdue, @NonNull TextView filterToday, @NonNull RecyclerView list,
      @NonNull TextView menuAlbum, @NonNull TextView menuClearDone, @NonNull TextView menuCreate,
      @NonNull TextView menuExport, @NonNull TextView menuImport, @NonNull TextView menuSettings,
      @NonNull TextView more, @NonNull LinearLayout morePanel, @NonNull TextView notifyBanner,
      @NonNull EditText quickAdd, @NonNull TextView quickHint, @NonNull MaterialButton quickSave,
      @NonNull ListRefreshLayout refresh, @NonNull EditText search, @NonNull TextView searchClear,
      @NonNull TextView serverHealth, @NonNull View settingsDot, @NonNull TextView summary,
      @NonNull TextView swipeHint) {
    this.rootView = rootView;
    this.clipBanner = clipBanner;
    this.clipBannerIgnore = clipBannerIgnore;
    this.clipBannerSave = clipBannerSave;
    this.clipBannerText = clipBannerText;
    this.composer = composer;
    this.emptyFilter = emptyFilter;
    this.emptyIntro = emptyIntro;
    this.emptySettings = emptySettings;
    this.emptyTitle = emptyTitle;
    this.filterDone = filterDone;
    this.filterMust = filterMust;
    this.filterOpen = filterOpen;
    this.filterOverdue = filterOverdue;
    this.filterToday = filterToday;
    this.list = list;
    this.menuAlbum = menuAlbum;
    this.menuClearDone = menuClearDone;
    this.menuCreate = menuCreate;
    this.menuExport = menuExport;
    this.menuImport = menuImport;
    this.menuSettings = menuSettings;
    this.more = more;
    this.morePanel = morePanel;
    this.notifyBanner = notifyBanner;
    this.quickAdd = quickAdd;
    this.quickHint = quickHint;
    this.quickSave = quickSave;
    this.refresh = refresh;
    this.search = search;
    this.searchClear = searchClear;
    this.serverHealth = serverHealth;
    this.settingsDot = settingsDot;
    this.summary = summary;
    this.swipeHint = swipeHint;
  }

  /**
   * Returns the root given to bind, which is also the freshly inflated layout when the binding was
   * built through inflate.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so no container supplies layout params for the inflated root;
   * use the three-argument overload when a parent is known.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, because the attach step calls
   * parent.addView directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true, so the parent is used only to build the
    // root's layout params, and the attach is done by the explicit addView below, before binding.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  /**
   * rootView must be the layout's LinearLayout root; the cast happens only after every lookup
   * succeeds, so a wrong root type shows up as a ClassCastException at construction rather than as
   * a missing-view error.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block lets any failed lookup jump to the error path with one break, while the
    // success path returns from inside it; code after the block runs only when a view is missing.
    missingId: {
      // id is set before each lookup, not after, so at a break it still names the view that
      // failed; for example, if composer is the first absent view, id equals R.id.composer and the
      // message names it.
      id = R.id.clipBanner;
      // findChildViewById looks for id among the views under rootView, and the result is cast to
      // the declared type on assignment, so a view of the wrong class throws ClassCastException
      // here instead of breaking out.
      LinearLayout clipBanner = ViewBindings.findChildViewById(rootView, id);
      if (clipBanner == null) {
        break missingId;
      }

      id = R.id.clipBannerIgnore;
      TextView clipBannerIgnore = ViewBindings.findChildViewById(rootView, id);
      if (clipBannerIgnore == null) {
        break missingId;
      }

      id = R.id.clipBannerSave;
      TextView clipBannerSave = ViewBindings.findChildViewById(rootView, id);
      if (clipBannerSave == null) {
        break missingId;
      }

      id = R.id.clipBannerText;
      TextView clipBannerText = ViewBindings.findChildViewById(rootView, id);
      if (clipBannerText == null) {
        break missingId;
      }

      id = R.id.composer;
      LinearLayout composer = ViewBindings.findChildViewById(rootView, id);
      if (composer == null) {
        break missingId;
      }

      id = R.id.emptyFilter;
      TextView emptyFilter = ViewBindings.findChildViewById(rootView, id);
      if (emptyFilter == null) {
        break missingId;
      }

      id = R.id.emptyIntro;
      ScrollView emptyIntro = ViewBindings.findChildViewById(rootView, id);
      if (emptyIntro == null) {
        break missingId;
      }

      id = R.id.emptySettings;
      MaterialButton emptySettings = ViewBindings.findChildViewById(rootView, id);
      if (emptySettings == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.filterDone;
      TextView filterDone = ViewBindings.findChildViewById(rootView, id);
      if (filterDone == null) {
        break missingId;
      }

      id = R.id.filterMust;
      TextView filterMust = ViewBindings.findChildViewById(rootView, id);
      if (filterMust == null) {
        break missingId;
      }

      id = R.id.filterOpen;
      TextView filterOpen = ViewBindings.findChildViewById(rootView, id);
      if (filterOpen == null) {
        break missingId;
      }

      id = R.id.filterOverdue;
      TextView filterOverdue = ViewBindings.findChildViewById(rootView, id);
      if (filterOverdue == null) {
        break missingId;
      }

      id = R.id.filterToday;
      TextView filterToday = ViewBindings.findChildViewById(rootView, id);
      if (filterToday == null) {
        break missingId;
      }

      // Lookups run in the same order as the constructor's parameters, so when several ids are
      // absent, the one earliest in that order is the one reported.
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.menuAlbum;
      TextView menuAlbum = ViewBindings.findChildViewById(rootView, id);
      if (menuAlbum == null) {
        break missingId;
      }

      id = R.id.menuClearDone;
      TextView menuClearDone = ViewBindings.findChildViewById(rootView, id);
      if (menuClearDone == null) {
        break missingId;
      }

      id = R.id.menuCreate;
      TextView menuCreate = ViewBindings.findChildViewById(rootView, id);
      if (menuCreate == null) {
        break missingId;
      }

      id = R.id.menuExport;
      TextView menuExport = ViewBindings.findChildViewById(rootView, id);
      if (menuExport == null) {
        break missingId;
      }

      id = R.id.menuImport;
      TextView menuImport = ViewBindings.findChildViewById(rootView, id);
      if (menuImport == null) {
        break missingId;
      }

      id = R.id.menuSettings;
      TextView menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.more;
      TextView more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.morePanel;
      LinearLayout morePanel = ViewBindings.findChildViewById(rootView, id);
      if (morePanel == null) {
        break missingId;
      }

      id = R.id.notifyBanner;
      TextView notifyBanner = ViewBindings.findChildViewById(rootView, id);
      if (notifyBanner == null) {
        break missingId;
      }

      id = R.id.quickAdd;
      EditText quickAdd = ViewBindings.findChildViewById(rootView, id);
      if (quickAdd == null) {
        break missingId;
      }

      id = R.id.quickHint;
      TextView quickHint = ViewBindings.findChildViewById(rootView, id);
      if (quickHint == null) {
        break missingId;
      }

      id = R.id.quickSave;
      MaterialButton quickSave = ViewBindings.findChildViewById(rootView, id);
      if (quickSave == null) {
        break missingId;
      }

      id = R.id.refresh;
      ListRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchClear;
      TextView searchClear = ViewBindings.findChildViewById(rootView, id);
      if (searchClear == null) {
        break missingId;
      }

      id = R.id.serverHealth;
      TextView serverHealth = ViewBindings.findChildViewById(rootView, id);
      if (serverHealth == null) {
        break missingId;
      }

      // View is the widest type, so this lookup can fail only because the id is absent, never
      // because of a class mismatch.
      id = R.id.settingsDot;
      View settingsDot = ViewBindings.findChildViewById(rootView, id);
      if (settingsDot == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // Last of the 34 lookups; once it succeeds, every local passed below is non-null.
      id = R.id.swipeHint;
      TextView swipeHint = ViewBindings.findChildViewById(rootView, id);
      if (swipeHint == null) {
        break missingId;
      }

      // Reached only when no lookup broke out; the root's type is checked last, by this cast.
      return new ActivityMainBinding((LinearLayout) rootView, clipBanner, clipBannerIgnore,
          clipBannerSave, clipBannerText, composer, emptyFilter, emptyIntro, emptySettings,
          emptyTitle, filterDone, filterMust, filterOpen, filterOverdue, filterToday, list,
          menuAlbum, menuClearDone, menuCreate, menuExport, menuImport, menuSettings, more,
          morePanel, notifyBanner, quickAdd, quickHint, quickSave, refresh, search, searchClear,
          serverHealth, settingsDot, summary, swipeHint);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message is
    // readable instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Because bind throws instead of returning null, callers never need a null check on the result
    // of bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
