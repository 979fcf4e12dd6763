/*
 * Binds the activity_live_stream layout to typed fields. inflate builds the tree, and bind looks
 * up eleven children under the root. bind then casts the root to ConstraintLayout and hands
 * everything to the private constructor. A missing child stops bind with a NullPointerException
 * naming that id, so a returned binding always has every field set.
 */
package io.welrilix.djicontroller.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dji.v5.ux.core.panel.topbar.TopBarPanelWidget;
import dji.v5.ux.flight.returnhome.ReturnHomeWidget;
import dji.v5.ux.flight.takeoff.TakeOffWidget;
import dji.v5.ux.map.MapWidget;

import io.welrilix.djicontroller.R;

public final class ActivityLiveStreamBinding implements ViewBinding {
  /**
   * The root is held only privately here, so getRoot is the only way to reach it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnToggle;

  @NonNull
  public final RadioButton rbCameraFpv;

  @NonNull
  public final RadioButton rbCameraLeft;

  @NonNull
  public final RadioButton rbCameraRight;

  @NonNull
  public final RadioButton rbCameraUp;

  @NonNull
  public final RadioGroup rgCamera;

  @NonNull
  public final SurfaceView svCameraStream;

  @NonNull
  public final MapWidget widgetMap;

  @NonNull
  public final ReturnHomeWidget widgetReturnToHome;

  @NonNull
  public final TakeOffWidget widgetTakeOff;

  @NonNull
  public final TopBarPanelWidget widgetTopBarPanel;

  /**
   * Four RadioButton parameters sit next to each other, so their order must match the call in
   * bind. A swap would compile but attach the wrong button to a field.
   */
  private ActivityLiveStreamBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnToggle, @NonNull RadioButton rbCameraFpv,
      @NonNull RadioButton rbCameraLeft, @NonNull RadioButton rbCameraRight,
      @NonNull RadioButton rbCameraUp, @NonNull RadioGroup rgCamera,
      @NonNull SurfaceView svCameraStream, @NonNull MapWidget widgetMap,
      @NonNull ReturnHomeWidget widgetReturnToHome, @NonNull TakeOffWidget widgetTakeOff,
      @NonNull TopBarPanelWidget widgetTopBarPanel) {
    this.rootView = rootView;
    this.btnToggle = btnToggle;
    this.rbCameraFpv = rbCameraFpv;
    this.rbCameraLeft = rbCameraLeft;
    this.rbCameraRight = rbCameraRight;
    this.rbCameraUp = rbCameraUp;
    this.rgCamera = rgCamera;
    this.svCameraStream = svCameraStream;
    this.widgetMap = widgetMap;
    this.widgetReturnToHome = widgetReturnToHome;
    this.widgetTakeOff = widgetTakeOff;
    this.widgetTopBarPanel = widgetTopBarPanel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveStreamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static ActivityLiveStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only supplies layout parameters. That way bind receives
    // the inflated root, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_live_stream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run alphabetically by id name, so the first absent id in that order is the one
   * reported.
   */
  @NonNull
  public static ActivityLiveStreamBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // Any failed lookup breaks here to reach the single throw, with id still holding the failing
    // value.
    missingId: {
      id = R.id.btn_toggle;
      ImageButton btnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle == null) {
        break missingId;
      }

      id = R.id.rb_camera_fpv;
      RadioButton rbCameraFpv = ViewBindings.findChildViewById(rootView, id);
      if (rbCameraFpv == null) {
        break missingId;
      }

      id = R.id.rb_camera_left;
      RadioButton rbCameraLeft = ViewBindings.findChildViewById(rootView, id);
      if (rbCameraLeft == null) {
        break missingId;
      }

      id = R.id.rb_camera_right;
      RadioButton rbCameraRight = ViewBindings.findChildViewById(rootView, id);
      if (rbCameraRight == null) {
        break missingId;
      }

      id = R.id.rb_camera_up;
      RadioButton rbCameraUp = ViewBindings.findChildViewById(rootView, id);
      if (rbCameraUp == null) {
        break missingId;
      }

      // rg_camera is required in its own right, separate from the radio buttons. Because
      // findChildViewById searches at any depth, buttons nested inside the group are still found.
      id = R.id.rg_camera;
      RadioGroup rgCamera = ViewBindings.findChildViewById(rootView, id);
      if (rgCamera == null) {
        break missingId;
      }

      // The SurfaceView is only located here; nothing in this class touches its surface.
      id = R.id.sv_camera_stream;
      SurfaceView svCameraStream = ViewBindings.findChildViewById(rootView, id);
      if (svCameraStream == null) {
        break missingId;
      }

      id = R.id.widget_map;
      MapWidget widgetMap = ViewBindings.findChildViewById(rootView, id);
      if (widgetMap == null) {
        break missingId;
      }

      id = R.id.widget_return_to_home;
      ReturnHomeWidget widgetReturnToHome = ViewBindings.findChildViewById(rootView, id);
      if (widgetReturnToHome == null) {
        break missingId;
      }

      id = R.id.widget_take_off;
      TakeOffWidget widgetTakeOff = ViewBindings.findChildViewById(rootView, id);
      if (widgetTakeOff == null) {
        break missingId;
      }

      id = R.id.widget_top_bar_panel;
      TopBarPanelWidget widgetTopBarPanel = ViewBindings.findChildViewById(rootView, id);
      if (widgetTopBarPanel == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after all eleven lookups succeed. A root of any
      // other type then throws ClassCastException instead of the missing-id message.
      return new ActivityLiveStreamBinding((ConstraintLayout) rootView, btnToggle, rbCameraFpv,
          rbCameraLeft, rbCameraRight, rbCameraUp, rgCamera, svCameraStream, widgetMap,
          widgetReturnToHome, widgetTakeOff, widgetTopBarPanel);
    }
    // The name is in "package:type/entry" form, e.g. "io.welrilix.djicontroller:id/rg_camera".
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown NullPointerException is the only signal of a missing view; bind never returns
    // null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
