/*
 * Binds the main screen layout R.layout.activity_main to typed view fields. inflate creates the
 * tree without attaching it, optionally adds it to a parent, and hands the root to bind. bind
 * resolves each required child by ID in a fixed order and throws with the resource name of the
 * first missing ID if any child is absent. The root view is stored twice, privately for getRoot
 * and publicly as mainRoot, and mainRoot is taken from the root itself rather than looked up.
 */
package io.welrilix.djicontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.welrilix.djicontroller.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The same object as mainRoot; getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout accountBar;

  @NonNull
  public final LinearLayout actionButtons;

  @NonNull
  public final Button btnLogOut;

  @NonNull
  public final Guideline flyBottomGuideline;

  @NonNull
  public final ConstraintLayout loadingOverlay;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ConstraintLayout mainRoot;

  @NonNull
  public final Button showFpv;

  @NonNull
  public final TextView textAccountEmail;

  @NonNull
  public final TextView textViewAppVersion;

  @NonNull
  public final TextView textViewProductName;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so no argument is null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout accountBar, @NonNull LinearLayout actionButtons,
      @NonNull Button btnLogOut, @NonNull Guideline flyBottomGuideline,
      @NonNull ConstraintLayout loadingOverlay, @NonNull ProgressBar loadingProgress,
      @NonNull TextView loadingText, @NonNull ImageView logo, @NonNull ConstraintLayout mainRoot,
      @NonNull Button showFpv, @NonNull TextView textAccountEmail,
      @NonNull TextView textViewAppVersion, @NonNull TextView textViewProductName) {
    this.rootView = rootView;
    this.accountBar = accountBar;
    this.actionButtons = actionButtons;
    this.btnLogOut = btnLogOut;
    this.flyBottomGuideline = flyBottomGuideline;
    this.loadingOverlay = loadingOverlay;
    this.loadingProgress = loadingProgress;
    this.loadingText = loadingText;
    this.logo = logo;
    this.mainRoot = mainRoot;
    this.showFpv = showFpv;
    this.textAccountEmail = textAccountEmail;
    this.textViewAppVersion = textViewAppVersion;
    this.textViewProductName = textViewProductName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not resolved against any
    // container and the caller receives a detached view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the new root rather than the
    // parent; attaching, if requested, is done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break leaves id holding the ID of the first view not found, which the code after the block
    // turns into the error message.
    missingId: {
      id = R.id.account_bar;
      // findChildViewById checks only the views below rootView and yields null when none of them
      // has the ID.
      LinearLayout accountBar = ViewBindings.findChildViewById(rootView, id);
      if (accountBar == null) {
        break missingId;
      }

      id = R.id.action_buttons;
      LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
      if (actionButtons == null) {
        break missingId;
      }

      id = R.id.btn_log_out;
      Button btnLogOut = ViewBindings.findChildViewById(rootView, id);
      if (btnLogOut == null) {
        break missingId;
      }

      id = R.id.fly_bottom_guideline;
      Guideline flyBottomGuideline = ViewBindings.findChildViewById(rootView, id);
      if (flyBottomGuideline == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      // A nested ConstraintLayout found by its own ID, distinct from the root.
      ConstraintLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // No lookup here: mainRoot is the root view cast directly, so it can never be missing and is
      // the same object later passed as rootView. A root of another type throws ClassCastException
      // at this cast, before the remaining lookups run.
      ConstraintLayout mainRoot = (ConstraintLayout) rootView;

      id = R.id.show_fpv;
      Button showFpv = ViewBindings.findChildViewById(rootView, id);
      if (showFpv == null) {
        break missingId;
      }

      id = R.id.text_account_email;
      TextView textAccountEmail = ViewBindings.findChildViewById(rootView, id);
      if (textAccountEmail == null) {
        break missingId;
      }

      id = R.id.text_view_app_version;
      TextView textViewAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppVersion == null) {
        break missingId;
      }

      id = R.id.text_view_product_name;
      TextView textViewProductName = ViewBindings.findChildViewById(rootView, id);
      if (textViewProductName == null) {
        break missingId;
      }

      // This cast repeats the one made for mainRoot, so both the private root and mainRoot refer
      // to one view.
      return new ActivityMainBinding((ConstraintLayout) rootView, accountBar, actionButtons,
          btnLogOut, flyBottomGuideline, loadingOverlay, loadingProgress, loadingText, logo,
          mainRoot, showFpv, textAccountEmail, textViewAppVersion, textViewProductName);
    }
    // For example, if logo is absent, the block breaks with id set to R.id.logo, and the exception
    // message names that resource in the form package:id/logo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
