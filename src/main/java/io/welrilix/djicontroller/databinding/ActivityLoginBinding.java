/*
 * Gives callers typed references to the views of the login layout, so they never look views up
 * themselves. Either inflate overload builds the view tree from R.layout.activity_login and passes
 * its root to bind. bind looks up every required child by ID and builds the binding only when all
 * of them exist; otherwise it throws and names the first missing ID. Each view is stored in a
 * final field, so one binding always refers to the views of a single inflated tree, and getRoot
 * hands back the top ConstraintLayout.
 */
package io.welrilix.djicontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.welrilix.djicontroller.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final Button btnSignIn;

  @NonNull
  public final ImageButton btnTogglePassword;

  @NonNull
  public final ScrollView formContainer;

  @NonNull
  public final Guideline guideCenter;

  @NonNull
  public final EditText inputEmail;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final TextView linkApp;

  @NonNull
  public final TextView linkWeb;

  @NonNull
  public final LinearLayout offlineContainer;

  @NonNull
  public final ProgressBar progressLaunch;

  @NonNull
  public final ProgressBar progressSignIn;

  @NonNull
  public final TextView textBrand;

  @NonNull
  public final TextView textError;

  /**
   * Private so that bind is the only way in; bind calls it only after every lookup has returned a
   * view, which is why each field can be marked non-null.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnRetry,
      @NonNull Button btnSignIn, @NonNull ImageButton btnTogglePassword,
      @NonNull ScrollView formContainer, @NonNull Guideline guideCenter,
      @NonNull EditText inputEmail, @NonNull EditText inputPassword, @NonNull TextView linkApp,
      @NonNull TextView linkWeb, @NonNull LinearLayout offlineContainer,
      @NonNull ProgressBar progressLaunch, @NonNull ProgressBar progressSignIn,
      @NonNull TextView textBrand, @NonNull TextView textError) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.btnSignIn = btnSignIn;
    this.btnTogglePassword = btnTogglePassword;
    this.formContainer = formContainer;
    this.guideCenter = guideCenter;
    this.inputEmail = inputEmail;
    this.inputPassword = inputPassword;
    this.linkApp = linkApp;
    this.linkWeb = linkWeb;
    this.offlineContainer = offlineContainer;
    this.progressLaunch = progressLaunch;
    this.progressSignIn = progressSignIn;
    this.textBrand = textBrand;
    this.textError = textError;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes have no container to be resolved against,
    // so this form returns a detached root that the caller must place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, because with attachToRoot true LayoutInflater would
    // return the parent and bind needs the new root; the parent is still used to build the root's
    // layout params.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // Attaching happens by hand after inflation, so parent must be non-null whenever
      // attachToParent is true, or this line throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its ID to id before searching, so breaking out of this labelled block
    // leaves id holding exactly the ID that was not found; the lookups run in a fixed order and
    // stop at the first miss.
    missingId: {
      id = R.id.btn_retry;
      // findChildViewById searches the views below rootView and returns null when none carries the
      // ID.
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btn_sign_in;
      Button btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.btn_toggle_password;
      ImageButton btnTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePassword == null) {
        break missingId;
      }

      id = R.id.form_container;
      ScrollView formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      id = R.id.guide_center;
      Guideline guideCenter = ViewBindings.findChildViewById(rootView, id);
      if (guideCenter == null) {
        break missingId;
      }

      id = R.id.input_email;
      EditText inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.input_password;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.link_app;
      TextView linkApp = ViewBindings.findChildViewById(rootView, id);
      if (linkApp == null) {
        break missingId;
      }

      id = R.id.link_web;
      TextView linkWeb = ViewBindings.findChildViewById(rootView, id);
      if (linkWeb == null) {
        break missingId;
      }

      id = R.id.offline_container;
      LinearLayout offlineContainer = ViewBindings.findChildViewById(rootView, id);
      if (offlineContainer == null) {
        break missingId;
      }

      id = R.id.progress_launch;
      ProgressBar progressLaunch = ViewBindings.findChildViewById(rootView, id);
      if (progressLaunch == null) {
        break missingId;
      }

      id = R.id.progress_sign_in;
      ProgressBar progressSignIn = ViewBindings.findChildViewById(rootView, id);
      if (progressSignIn == null) {
        break missingId;
      }

      id = R.id.text_brand;
      TextView textBrand = ViewBindings.findChildViewById(rootView, id);
      if (textBrand == null) {
        break missingId;
      }

      id = R.id.text_error;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      // Reached only when all lookups have succeeded; the cast assumes the layout's root element
      // is a ConstraintLayout, and any other root type throws ClassCastException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, btnRetry, btnSignIn,
          btnTogglePassword, formContainer, guideCenter, inputEmail, inputPassword, linkApp,
          linkWeb, offlineContainer, progressLaunch, progressSignIn, textBrand, textError);
    }
    // getResourceName turns the numeric ID into a readable name. For example, if btn_retry is
    // found but btn_sign_in is not, id still holds R.id.btn_sign_in and the message ends with a
    // name of the form package:id/btn_sign_in.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
