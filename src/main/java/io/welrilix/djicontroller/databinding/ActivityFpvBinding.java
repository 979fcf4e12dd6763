/*
 * Binds the activity_fpv layout to typed fields so activity code can reach its views without
 * calling findViewById. inflate builds the view tree from the layout resource and hands the root
 * to bind. bind resolves thirty child views by id and passes them, together with the root, to the
 * private constructor. Every field is final and set once, so an instance is a fixed snapshot of
 * one inflated tree. bind either returns an instance with every field filled or throws, so callers
 * never see a binding holding a null view. The root must be a DrawerLayout, because bind casts it
 * to one.
 */
package io.welrilix.djicontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dji.v5.ux.cameracore.widget.autoexposurelock.AutoExposureLockWidget;
import dji.v5.ux.cameracore.widget.cameracontrols.CameraControlsWidget;
import dji.v5.ux.cameracore.widget.cameracontrols.lenscontrol.LensControlWidget;
import dji.v5.ux.cameracore.widget.focusexposureswitch.FocusExposureSwitchWidget;
import dji.v5.ux.cameracore.widget.focusmode.FocusModeWidget;
import dji.v5.ux.cameracore.widget.fpvinteraction.FPVInteractionWidget;
import dji.v5.ux.core.panel.systemstatus.SystemStatusListPanelWidget;
import dji.v5.ux.core.panel.topbar.TopBarPanelWidget;
import dji.v5.ux.core.widget.fpv.FPVWidget;
import dji.v5.ux.core.widget.hsi.HorizontalSituationIndicatorWidget;
import dji.v5.ux.core.widget.hsi.PrimaryFlightDisplayWidget;
import dji.v5.ux.core.widget.remainingflighttime.RemainingFlightTimeWidget;
import dji.v5.ux.core.widget.setting.SettingPanelWidget;
import dji.v5.ux.flight.returnhome.ReturnHomeWidget;
import dji.v5.ux.flight.takeoff.TakeOffWidget;
import dji.v5.ux.gimbal.GimbalFineTuneWidget;
import dji.v5.ux.map.MapWidget;
import dji.v5.ux.visualcamera.CameraNDVIPanelWidget;
import dji.v5.ux.visualcamera.CameraVisiblePanelWidget;
import dji.v5.ux.visualcamera.zoom.FocalZoomWidget;

import io.welrilix.djicontroller.R;

/**
 * Implementing ViewBinding lets generic code call getRoot without knowing this layout's fields.
 */
public final class ActivityFpvBinding implements ViewBinding {
  /**
   * Holds the same object as the public rootView field; getRoot returns this one. Both come from
   * the view passed to bind.
   */
  @NonNull
  private final DrawerLayout rootView_;

  @NonNull
  public final Button btnEvents;

  @NonNull
  public final Button btnImportDjiLogs;

  @NonNull
  public final Button btnLivestreamDialog;

  @NonNull
  public final ConstraintLayout fpvHolder;

  /**
   * A Guideline draws nothing, yet bind still treats it as required and throws if it is absent.
   */
  @NonNull
  public final Guideline guidelineSecondaryFpvBias;

  @NonNull
  public final ConstraintLayout loadingOverlay;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final SettingPanelWidget manualRightNavSetting;

  @NonNull
  public final CameraNDVIPanelWidget panelNdviCamera;

  @NonNull
  public final TopBarPanelWidget panelTopBar;

  @NonNull
  public final CameraVisiblePanelWidget panelVisualCamera;

  /**
   * Public reference to the root DrawerLayout, identical to rootView_, because bind passes the
   * same cast object for both constructor arguments.
   */
  @NonNull
  public final DrawerLayout rootView;

  @NonNull
  public final GimbalFineTuneWidget settingMenuGimbalFineTune;

  @NonNull
  public final TextView tvLiveIndicator;

  @NonNull
  public final AutoExposureLockWidget widgetAutoExposureLock;

  @NonNull
  public final CameraControlsWidget widgetCameraControls;

  @NonNull
  public final FocalZoomWidget widgetFocalZoom;

  @NonNull
  public final FocusExposureSwitchWidget widgetFocusExposureSwitch;

  @NonNull
  public final FocusModeWidget widgetFocusMode;

  @NonNull
  public final PrimaryFlightDisplayWidget widgetFpvFlightDisplayWidget;

  @NonNull
  public final FPVInteractionWidget widgetFpvInteraction;

  @NonNull
  public final HorizontalSituationIndicatorWidget widgetHorizontalSituationIndicator;

  @NonNull
  public final LensControlWidget widgetLensControl;

  @NonNull
  public final MapWidget widgetMap;

  @NonNull
  public final SystemStatusListPanelWidget widgetPanelSystemStatusList;

  /**
   * widgetPrimaryFpv and widgetSecondaryFpv share the FPVWidget type and are told apart only by
   * their ids, widget_primary_fpv and widget_secondary_fpv.
   */
  @NonNull
  public final FPVWidget widgetPrimaryFpv;

  @NonNull
  public final RemainingFlightTimeWidget widgetRemainingFlightTime;

  @NonNull
  public final ReturnHomeWidget widgetReturnToHome;

  @NonNull
  public final FPVWidget widgetSecondaryFpv;

  @NonNull
  public final TakeOffWidget widgetTakeOff;

  /**
   * Private, so an instance can only come from bind, directly or through inflate, which guarantees
   * every argument was found. Several parameters share a type: two ConstraintLayouts, two
   * TextViews, two FPVWidgets and two DrawerLayouts. The argument order in bind must therefore
   * match this list exactly, since a swap would compile but bind the wrong view to a field.
   */
  private ActivityFpvBinding(@NonNull DrawerLayout rootView_, @NonNull Button btnEvents,
      @NonNull Button btnImportDjiLogs, @NonNull Button btnLivestreamDialog,
      @NonNull ConstraintLayout fpvHolder, @NonNull Guideline guidelineSecondaryFpvBias,
      @NonNull ConstraintLayout loadingOverlay, @NonNull ProgressBar loadingProgress,
      @NonNull TextView loadingText, @NonNull SettingPanelWidget manualRightNavSetting,
      @NonNull CameraNDVIPanelWidget panelNdviCamera, @NonNull TopBarPanelWidget panelTopBar,
      @NonNull CameraVisiblePanelWidget panelVisualCamera, @NonNull DrawerLayout rootView,
      @NonNull GimbalFineTuneWidget settingMenuGimbalFineTune, @NonNull TextView tvLiveIndicator,
      @NonNull AutoExposureLockWidget widgetAutoExposureLock,
      @NonNull CameraControlsWidget widgetCameraControls, @NonNull FocalZoomWidget widgetFocalZoom,
      @NonNull FocusExposureSwitchWidget widgetFocusExposureSwitch,
      @NonNull FocusModeWidget widgetFocusMode,
      @NonNull PrimaryFlightDisplayWidget widgetFpvFlightDisplayWidget,
      @NonNull FPVInteractionWidget widgetFpvInteraction,
      @NonNull HorizontalSituationIndicatorWidget widgetHorizontalSituationIndicator,
      @NonNull LensControlWidget widgetLensControl, @NonNull MapWidget widgetMap,
      @NonNull SystemStatusListPanelWidget widgetPanelSystemStatusList,
      @NonNull FPVWidget widgetPrimaryFpv,
      @NonNull RemainingFlightTimeWidget widgetRemainingFlightTime,
      @NonNull ReturnHomeWidget widgetReturnToHome, @NonNull FPVWidget widgetSecondaryFpv,
      @NonNull TakeOffWidget widgetTakeOff) {
    this.rootView_ = rootView_;
    this.btnEvents = btnEvents;
    this.btnImportDjiLogs = btnImportDjiLogs;
    this.btnLivestreamDialog = btnLivestreamDialog;
    this.fpvHolder = fpvHolder;
    this.guidelineSecondaryFpvBias = guidelineSecondaryFpvBias;
    this.loadingOverlay = loadingOverlay;
    this.loadingProgress = loadingProgress;
    this.loadingText = loadingText;
    this.manualRightNavSetting = manualRightNavSetting;
    this.panelNdviCamera = panelNdviCamera;
    this.panelTopBar = panelTopBar;
    this.panelVisualCamera = panelVisualCamera;
    this.rootView = rootView;
    this.settingMenuGimbalFineTune = settingMenuGimbalFineTune;
    this.tvLiveIndicator = tvLiveIndicator;
    this.widgetAutoExposureLock = widgetAutoExposureLock;
    this.widgetCameraControls = widgetCameraControls;
    this.widgetFocalZoom = widgetFocalZoom;
    this.widgetFocusExposureSwitch = widgetFocusExposureSwitch;
    this.widgetFocusMode = widgetFocusMode;
    this.widgetFpvFlightDisplayWidget = widgetFpvFlightDisplayWidget;
    this.widgetFpvInteraction = widgetFpvInteraction;
    this.widgetHorizontalSituationIndicator = widgetHorizontalSituationIndicator;
    this.widgetLensControl = widgetLensControl;
    this.widgetMap = widgetMap;
    this.widgetPanelSystemStatusList = widgetPanelSystemStatusList;
    this.widgetPrimaryFpv = widgetPrimaryFpv;
    this.widgetRemainingFlightTime = widgetRemainingFlightTime;
    this.widgetReturnToHome = widgetReturnToHome;
    this.widgetSecondaryFpv = widgetSecondaryFpv;
    this.widgetTakeOff = widgetTakeOff;
  }

  /**
   * Returns the DrawerLayout that bind received. It is typed more narrowly than ViewBinding's
   * View, so callers can use drawer methods without a cast.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView_;
  }

  /**
   * Shorthand for inflating with no parent and no attachment, so the root's layout attributes are
   * not resolved against any container.
   */
  @NonNull
  public static ActivityFpvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced for addView.
   */
  @NonNull
  public static ActivityFpvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and parent is passed only so the root's layout
    // attributes are resolved against it. Asking inflate to attach would make it return the parent
    // rather than the inflated root, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_fpv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a view is missing the exception is thrown after the
    // root has already been added to parent.
    return bind(root);
  }

  /**
   * The view must be the root inflated from activity_fpv. Lookups follow the alphabetical order of
   * the id names. For example, if both widget_map and widget_take_off are absent, the message
   * names widget_map, because the first failing lookup breaks out while id still holds its value.
   */
  @NonNull
  public static ActivityFpvBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // The labeled block lets every failed lookup jump to the single throw below. A run where all
    // lookups succeed never falls out of the block, because the block ends in return.
    missingId: {
      id = R.id.btn_events;
      // findChildViewById searches the views below rootView, not rootView itself, so a match at
      // any depth counts. The result type is taken from the local variable, so a view of a
      // different class under this id fails with ClassCastException rather than being reported as
      // missing.
      Button btnEvents = ViewBindings.findChildViewById(rootView, id);
      if (btnEvents == null) {
        break missingId;
      }

      id = R.id.btn_import_dji_logs;
      Button btnImportDjiLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnImportDjiLogs == null) {
        break missingId;
      }

      id = R.id.btn_livestream_dialog;
      Button btnLivestreamDialog = ViewBindings.findChildViewById(rootView, id);
      if (btnLivestreamDialog == null) {
        break missingId;
      }

      id = R.id.fpv_holder;
      ConstraintLayout fpvHolder = ViewBindings.findChildViewById(rootView, id);
      if (fpvHolder == null) {
        break missingId;
      }

      // Each remaining lookup repeats the same pattern: set id first, so that a break leaves the
      // right value for the error message.
      id = R.id.guideline_secondary_fpv_bias;
      Guideline guidelineSecondaryFpvBias = ViewBindings.findChildViewById(rootView, id);
      if (guidelineSecondaryFpvBias == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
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

      id = R.id.manual_right_nav_setting;
      SettingPanelWidget manualRightNavSetting = ViewBindings.findChildViewById(rootView, id);
      if (manualRightNavSetting == null) {
        break missingId;
      }

      id = R.id.panel_ndvi_camera;
      CameraNDVIPanelWidget panelNdviCamera = ViewBindings.findChildViewById(rootView, id);
      if (panelNdviCamera == null) {
        break missingId;
      }

      id = R.id.panel_top_bar;
      TopBarPanelWidget panelTopBar = ViewBindings.findChildViewById(rootView, id);
      if (panelTopBar == null) {
        break missingId;
      }

      id = R.id.panel_visual_camera;
      CameraVisiblePanelWidget panelVisualCamera = ViewBindings.findChildViewById(rootView, id);
      if (panelVisualCamera == null) {
        break missingId;
      }

      // The root is cast here, after the first twelve lookups. A root that is not a DrawerLayout
      // therefore passes those checks and then fails with ClassCastException, not the missing-id
      // message. rootView2 is the same object as the cast in the constructor call.
      DrawerLayout rootView2 = (DrawerLayout) rootView;

      id = R.id.setting_menu_gimbal_fine_tune;
      GimbalFineTuneWidget settingMenuGimbalFineTune = ViewBindings.findChildViewById(rootView, id);
      if (settingMenuGimbalFineTune == null) {
        break missingId;
      }

      id = R.id.tv_live_indicator;
      TextView tvLiveIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveIndicator == null) {
        break missingId;
      }

      id = R.id.widget_auto_exposure_lock;
      AutoExposureLockWidget widgetAutoExposureLock = ViewBindings.findChildViewById(rootView, id);
      if (widgetAutoExposureLock == null) {
        break missingId;
      }

      id = R.id.widget_camera_controls;
      CameraControlsWidget widgetCameraControls = ViewBindings.findChildViewById(rootView, id);
      if (widgetCameraControls == null) {
        break missingId;
      }

      id = R.id.widget_focal_zoom;
      FocalZoomWidget widgetFocalZoom = ViewBindings.findChildViewById(rootView, id);
      if (widgetFocalZoom == null) {
        break missingId;
      }

      id = R.id.widget_focus_exposure_switch;
      FocusExposureSwitchWidget widgetFocusExposureSwitch = ViewBindings.findChildViewById(rootView, id);
      if (widgetFocusExposureSwitch == null) {
        break missingId;
      }

      id = R.id.widget_focus_mode;
      FocusModeWidget widgetFocusMode = ViewBindings.findChildViewById(rootView, id);
      if (widgetFocusMode == null) {
        break missingId;
      }

      id = R.id.widget_fpv_flight_display_widget;
      PrimaryFlightDisplayWidget widgetFpvFlightDisplayWidget = ViewBindings.findChildViewById(rootView, id);
      if (widgetFpvFlightDisplayWidget == null) {
        break missingId;
      }

      id = R.id.widget_fpv_interaction;
      FPVInteractionWidget widgetFpvInteraction = ViewBindings.findChildViewById(rootView, id);
      if (widgetFpvInteraction == null) {
        break missingId;
      }

      id = R.id.widget_horizontal_situation_indicator;
      HorizontalSituationIndicatorWidget widgetHorizontalSituationIndicator = ViewBindings.findChildViewById(rootView, id);
      if (widgetHorizontalSituationIndicator == null) {
        break missingId;
      }

      id = R.id.widget_lens_control;
      LensControlWidget widgetLensControl = ViewBindings.findChildViewById(rootView, id);
      if (widgetLensControl == null) {
        break missingId;
      }

      id = R.id.widget_map;
      MapWidget widgetMap = ViewBindings.findChildViewById(rootView, id);
      if (widgetMap == null) {
        break missingId;
      }

      id = R.id.widget_panel_system_status_list;
      SystemStatusListPanelWidget widgetPanelSystemStatusList = ViewBindings.findChildViewById(rootView, id);
      if (widgetPanelSystemStatusList == null) {
        break missingId;
      }

      // This lookup and widget_secondary_fpv resolve two distinct FPVWidget instances. Both must
      // exist, even though they have the same type.
      id = R.id.widget_primary_fpv;
      FPVWidget widgetPrimaryFpv = ViewBindings.findChildViewById(rootView, id);
      if (widgetPrimaryFpv == null) {
        break missingId;
      }

      id = R.id.widget_remaining_flight_time;
      RemainingFlightTimeWidget widgetRemainingFlightTime = ViewBindings.findChildViewById(rootView, id);
      if (widgetRemainingFlightTime == null) {
        break missingId;
      }

      id = R.id.widget_return_to_home;
      ReturnHomeWidget widgetReturnToHome = ViewBindings.findChildViewById(rootView, id);
      if (widgetReturnToHome == null) {
        break missingId;
      }

      id = R.id.widget_secondary_fpv;
      FPVWidget widgetSecondaryFpv = ViewBindings.findChildViewById(rootView, id);
      if (widgetSecondaryFpv == null) {
        break missingId;
      }

      id = R.id.widget_take_off;
      TakeOffWidget widgetTakeOff = ViewBindings.findChildViewById(rootView, id);
      if (widgetTakeOff == null) {
        break missingId;
      }

      // The first argument and rootView2 are the same DrawerLayout; they fill rootView_ and
      // rootView respectively.
      return new ActivityFpvBinding((DrawerLayout) rootView, btnEvents, btnImportDjiLogs,
          btnLivestreamDialog, fpvHolder, guidelineSecondaryFpvBias, loadingOverlay, loadingProgress,
          loadingText, manualRightNavSetting, panelNdviCamera, panelTopBar, panelVisualCamera,
          rootView2, settingMenuGimbalFineTune, tvLiveIndicator, widgetAutoExposureLock,
          widgetCameraControls, widgetFocalZoom, widgetFocusExposureSwitch, widgetFocusMode,
          widgetFpvFlightDisplayWidget, widgetFpvInteraction, widgetHorizontalSituationIndicator,
          widgetLensControl, widgetMap, widgetPanelSystemStatusList, widgetPrimaryFpv,
          widgetRemainingFlightTime, widgetReturnToHome, widgetSecondaryFpv, widgetTakeOff);
    }
    // getResourceName gives the full "package:type/entry" form, e.g.
    // "io.welrilix.djicontroller:id/widget_map", so the message names the exact missing id.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break. A missing view surfaces as a NullPointerException whose
    // message carries the resource name, and nothing is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
