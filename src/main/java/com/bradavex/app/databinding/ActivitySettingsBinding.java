/*
 * Holds typed references to the views of the activity_settings layout, whose root is a
 * LinearLayout with 38 required views below it. A caller either inflates the layout through one of
 * the two inflate methods or passes an already inflated tree to bind. Both paths end in bind,
 * which looks up every child by id and only then calls the private constructor. If any id is
 * absent, bind throws NullPointerException naming that view instead of returning a partial
 * binding, so every field of a returned instance is non-null. All fields are final and set once,
 * which ties each instance to the one view tree it was built from.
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
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bradavex.app.R;

/**
 * Implements ViewBinding, so code that only knows the interface can still reach the root through
 * getRoot. The public fields give direct access to each checked child.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, whose return type is narrowed from View to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the view whose id has the same name in R.id. Fields are declared in
   * the same order that bind checks them.
   */
  @NonNull
  public final TextView accountStatus;

  @NonNull
  public final EditText aiApiKey;

  @NonNull
  public final EditText aiBaseUrl;

  @NonNull
  public final EditText aiModel;

  @NonNull
  public final TextView aiPresetNote;

  @NonNull
  public final LinearLayout aiSection;

  @NonNull
  public final TextView back;

  @NonNull
  public final MaterialButton changePassword;

  @NonNull
  public final TextView changelog;

  @NonNull
  public final TextView checkUpdate;

  @NonNull
  public final EditText displayName;

  @NonNull
  public final MaterialButton github;

  @NonNull
  public final TextView labelChangePassword;

  @NonNull
  public final TextView labelDisplayName;

  @NonNull
  public final TextView labelPassword;

  @NonNull
  public final TextView labelUsername;

  @NonNull
  public final MaterialButton login;

  @NonNull
  public final MaterialButton logout;

  @NonNull
  public final EditText newPassword;

  @NonNull
  public final EditText oldPassword;

  @NonNull
  public final LinearLayout pageAbout;

  @NonNull
  public final LinearLayout pageAccount;

  @NonNull
  public final LinearLayout pageServer;

  @NonNull
  public final EditText password;

  @NonNull
  public final MaterialButton presetDeepseek;

  @NonNull
  public final MaterialButton presetGrok;

  @NonNull
  public final MaterialButton probeServer;

  @NonNull
  public final MaterialButton register;

  @NonNull
  public final MaterialButton saveAi;

  @NonNull
  public final MaterialButton saveProfile;

  @NonNull
  public final TextView serverHealth;

  @NonNull
  public final EditText serverUrl;

  @NonNull
  public final AppCompatCheckBox showAiKey;

  @NonNull
  public final AppCompatCheckBox showPassword;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView updateStatus;

  @NonNull
  public final EditText username;

  @NonNull
  public final TextView version;

  /**
   * Private, so bind is the only way to obtain an instance. It does no null checks of its own
   * because bind passes the root and 38 views it has already checked.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView accountStatus,
      @NonNull EditText aiApiKey, @NonNull EditText aiBaseUrl, @NonNull EditText aiModel,
      @NonNull TextView aiPresetNote, @NonNull LinearLayout aiSection, @NonNull TextView back,
      @NonNull MaterialButton changePassword, @NonNull TextView changelog,
      @NonNull TextView checkUpdate, @NonNull EditText displayName, @NonNull MaterialButton github,
      @NonNull TextView labelChangePassword, @NonNull TextView labelDisplayName,
      @NonNull TextView labelPassword, @NonNull TextView labelUsername, @NonNull MaterialButton login,
      @NonNull MaterialButton logout, @NonNull EditText newPassword, @NonNull EditText oldPassword,
      @NonNull LinearLayout pageAbout, @NonNull LinearLayout pageAccount,
      @NonNull LinearLayout pageServer, @NonNull EditText password,
      @NonNull MaterialButton presetDeepseek, @NonNull MaterialButton presetGrok,
      @NonNull MaterialButton probeServer, @NonNull MaterialButton register,
      @NonNull MaterialButton saveAi, @NonNull MaterialButton saveProfile,
      @NonNull TextView serverHealth, @NonNull EditText serverUrl,
      @NonNull AppCompatCheckBox showAiKey, @NonNull AppCompatCheckBox showPassword,
      @NonNull TextView status, @NonNull TextView updateStatus, @NonNull EditText username,
      @NonNull TextView version) {
    this.rootView = rootView;
    this.accountStatus = accountStatus;
    this.aiApiKey = aiApiKey;
    this.aiBaseUrl = aiBaseUrl;
    this.aiModel = aiModel;
    this.aiPresetNote = aiPresetNote;
    this.aiSection = aiSection;
    this.back = back;
    this.changePassword = changePassword;
    this.changelog = changelog;
    this.checkUpdate = checkUpdate;
    this.displayName = displayName;
    this.github = github;
    this.labelChangePassword = labelChangePassword;
    this.labelDisplayName = labelDisplayName;
    this.labelPassword = labelPassword;
    this.labelUsername = labelUsername;
    this.login = login;
    this.logout = logout;
    this.newPassword = newPassword;
    this.oldPassword = oldPassword;
    this.pageAbout = pageAbout;
    this.pageAccount = pageAccount;
    this.pageServer = pageServer;
    this.password = password;
    this.presetDeepseek = presetDeepseek;
    this.presetGrok = presetGrok;
    this.probeServer = probeServer;
    this.register = register;
    this.saveAi = saveAi;
    this.saveProfile = saveProfile;
    this.serverHealth = serverHealth;
    this.serverUrl = serverUrl;
    this.showAiKey = showAiKey;
    this.showPassword = showPassword;
    this.status = status;
    this.updateStatus = updateStatus;
    this.username = username;
    this.version = version;
  }

  /**
   * Returns the stored root, which is the very object bind received, so every call yields the same
   * instance.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the caller decides where the root goes. With
   * no container, the inflater builds no layout params for the root, so the layout_ attributes set
   * on the root in the XML are dropped.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, because with true the inflater would return the parent instead of the
    // layout's root, and bind needs the root. The parent is still passed so the inflater can build
    // layout params for the root that suit that parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching happens by hand after inflation. A null parent with attachToParent true throws
    // NullPointerException on the addView call, so a parent is required whenever attaching is
    // asked for.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so freshly inflated trees and passed-in trees go through the
    // same id checks.
    return bind(root);
  }

  /**
   * Checks each id under rootView in declaration order and stops at the first one missing, so if
   * several are absent the message names only the earliest one checked. For example, with both
   * accountStatus and version missing, it names accountStatus.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The labeled block lets all 38 checks share the single throw after it instead of repeating
    // one per view. The label name is reused for a String local after the block, which Java allows
    // because labels and variables live in separate namespaces.
    missingId: {
      // id is set before each lookup, so at a break it still holds the id that was just not found.
      id = R.id.accountStatus;
      // findChildViewById is generic in its return type, so the assignment to TextView is a cast.
      // A view of another class under this id throws ClassCastException here rather than yielding
      // null.
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.aiApiKey;
      EditText aiApiKey = ViewBindings.findChildViewById(rootView, id);
      if (aiApiKey == null) {
        break missingId;
      }

      id = R.id.aiBaseUrl;
      EditText aiBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (aiBaseUrl == null) {
        break missingId;
      }

      id = R.id.aiModel;
      EditText aiModel = ViewBindings.findChildViewById(rootView, id);
      if (aiModel == null) {
        break missingId;
      }

      id = R.id.aiPresetNote;
      TextView aiPresetNote = ViewBindings.findChildViewById(rootView, id);
      if (aiPresetNote == null) {
        break missingId;
      }

      // Containers are required just like leaf widgets. The search covers every level below
      // rootView, so whether aiApiKey and the other ai views sit inside this section makes no
      // difference to the lookup.
      id = R.id.aiSection;
      LinearLayout aiSection = ViewBindings.findChildViewById(rootView, id);
      if (aiSection == null) {
        break missingId;
      }

      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.changePassword;
      MaterialButton changePassword = ViewBindings.findChildViewById(rootView, id);
      if (changePassword == null) {
        break missingId;
      }

      id = R.id.changelog;
      TextView changelog = ViewBindings.findChildViewById(rootView, id);
      if (changelog == null) {
        break missingId;
      }

      id = R.id.checkUpdate;
      TextView checkUpdate = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdate == null) {
        break missingId;
      }

      id = R.id.displayName;
      EditText displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }

      id = R.id.github;
      MaterialButton github = ViewBindings.findChildViewById(rootView, id);
      if (github == null) {
        break missingId;
      }

      id = R.id.labelChangePassword;
      TextView labelChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (labelChangePassword == null) {
        break missingId;
      }

      id = R.id.labelDisplayName;
      TextView labelDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (labelDisplayName == null) {
        break missingId;
      }

      id = R.id.labelPassword;
      TextView labelPassword = ViewBindings.findChildViewById(rootView, id);
      if (labelPassword == null) {
        break missingId;
      }

      id = R.id.labelUsername;
      TextView labelUsername = ViewBindings.findChildViewById(rootView, id);
      if (labelUsername == null) {
        break missingId;
      }

      id = R.id.login;
      MaterialButton login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.logout;
      MaterialButton logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.newPassword;
      EditText newPassword = ViewBindings.findChildViewById(rootView, id);
      if (newPassword == null) {
        break missingId;
      }

      id = R.id.oldPassword;
      EditText oldPassword = ViewBindings.findChildViewById(rootView, id);
      if (oldPassword == null) {
        break missingId;
      }

      // The three page layouts are looked up independently, and bind does not check how they or
      // their contents are nested.
      id = R.id.pageAbout;
      LinearLayout pageAbout = ViewBindings.findChildViewById(rootView, id);
      if (pageAbout == null) {
        break missingId;
      }

      id = R.id.pageAccount;
      LinearLayout pageAccount = ViewBindings.findChildViewById(rootView, id);
      if (pageAccount == null) {
        break missingId;
      }

      id = R.id.pageServer;
      LinearLayout pageServer = ViewBindings.findChildViewById(rootView, id);
      if (pageServer == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.presetDeepseek;
      MaterialButton presetDeepseek = ViewBindings.findChildViewById(rootView, id);
      if (presetDeepseek == null) {
        break missingId;
      }

      id = R.id.presetGrok;
      MaterialButton presetGrok = ViewBindings.findChildViewById(rootView, id);
      if (presetGrok == null) {
        break missingId;
      }

      id = R.id.probeServer;
      MaterialButton probeServer = ViewBindings.findChildViewById(rootView, id);
      if (probeServer == null) {
        break missingId;
      }

      id = R.id.register;
      MaterialButton register = ViewBindings.findChildViewById(rootView, id);
      if (register == null) {
        break missingId;
      }

      id = R.id.saveAi;
      MaterialButton saveAi = ViewBindings.findChildViewById(rootView, id);
      if (saveAi == null) {
        break missingId;
      }

      id = R.id.saveProfile;
      MaterialButton saveProfile = ViewBindings.findChildViewById(rootView, id);
      if (saveProfile == null) {
        break missingId;
      }

      id = R.id.serverHealth;
      TextView serverHealth = ViewBindings.findChildViewById(rootView, id);
      if (serverHealth == null) {
        break missingId;
      }

      id = R.id.serverUrl;
      EditText serverUrl = ViewBindings.findChildViewById(rootView, id);
      if (serverUrl == null) {
        break missingId;
      }

      // The view found here must be an AppCompatCheckBox instance. A view of any other class under
      // this id fails the implied cast with ClassCastException.
      id = R.id.showAiKey;
      AppCompatCheckBox showAiKey = ViewBindings.findChildViewById(rootView, id);
      if (showAiKey == null) {
        break missingId;
      }

      id = R.id.showPassword;
      AppCompatCheckBox showPassword = ViewBindings.findChildViewById(rootView, id);
      if (showPassword == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // This is the last check, and getting past it means all 38 lookups succeeded.
      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only here, after every lookup. A root of any other class
      // throws ClassCastException at this point rather than the NullPointerException below.
      return new ActivitySettingsBinding((LinearLayout) rootView, accountStatus, aiApiKey, aiBaseUrl,
          aiModel, aiPresetNote, aiSection, back, changePassword, changelog, checkUpdate,
          displayName, github, labelChangePassword, labelDisplayName, labelPassword, labelUsername,
          login, logout, newPassword, oldPassword, pageAbout, pageAccount, pageServer, password,
          presetDeepseek, presetGrok, probeServer, register, saveAi, saveProfile, serverHealth,
          serverUrl, showAiKey, showPassword, status, updateStatus, username, version);
    }
    // Reached only through a break. This turns id into its full resource name, of the form
    // package:id/entry, for example com.bradavex.app:id/version, so the message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type keeps the @NonNull contract of bind, which never returns null. A caller
    // that wants to detect a layout lacking one of these views has to catch NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
