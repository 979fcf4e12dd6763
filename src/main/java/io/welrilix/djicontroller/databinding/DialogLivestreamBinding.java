/*
 * Binds the livestream dialog layout R.layout.dialog_livestream, whose root is a LinearLayout, to
 * typed fields for its buttons, room name input and status texts. inflate always inflates without
 * attaching, optionally adds the result to a parent, and passes the root to bind. bind finds each
 * child by ID in a fixed order and builds the binding only if none is missing. A missing view
 * stops the search at once and raises a NullPointerException naming that view's resource.
 */
package io.welrilix.djicontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.welrilix.djicontroller.R;

public final class DialogLivestreamBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout, so callers can use it without casting.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button dialogBtnCancel;

  @NonNull
  public final Button dialogBtnLivestream;

  @NonNull
  public final Button dialogBtnSelectDrone;

  @NonNull
  public final Button dialogBtnSelectMission;

  @NonNull
  public final EditText dialogEtRoomName;

  @NonNull
  public final TextView dialogTvDrone;

  @NonNull
  public final TextView dialogTvMission;

  @NonNull
  public final TextView dialogTvRoomCode;

  @NonNull
  public final TextView dialogTvSignalStrength;

  /**
   * Reached only through bind, after every lookup has succeeded.
   */
  private DialogLivestreamBinding(@NonNull LinearLayout rootView, @NonNull Button dialogBtnCancel,
      @NonNull Button dialogBtnLivestream, @NonNull Button dialogBtnSelectDrone,
      @NonNull Button dialogBtnSelectMission, @NonNull EditText dialogEtRoomName,
      @NonNull TextView dialogTvDrone, @NonNull TextView dialogTvMission,
      @NonNull TextView dialogTvRoomCode, @NonNull TextView dialogTvSignalStrength) {
    this.rootView = rootView;
    this.dialogBtnCancel = dialogBtnCancel;
    this.dialogBtnLivestream = dialogBtnLivestream;
    this.dialogBtnSelectDrone = dialogBtnSelectDrone;
    this.dialogBtnSelectMission = dialogBtnSelectMission;
    this.dialogEtRoomName = dialogEtRoomName;
    this.dialogTvDrone = dialogTvDrone;
    this.dialogTvMission = dialogTvMission;
    this.dialogTvRoomCode = dialogTvRoomCode;
    this.dialogTvSignalStrength = dialogTvSignalStrength;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLivestreamBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the caller receives a detached root and is responsible
    // for placing it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLivestreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeps attachToRoot false so that the returned view is the new LinearLayout root, not the
    // parent, which bind could not use.
    View root = inflater.inflate(R.layout.dialog_livestream, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLivestreamBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so breaking out of this block leaves it holding the ID that
    // failed.
    missingId: {
      id = R.id.dialog_btn_cancel;
      Button dialogBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnCancel == null) {
        break missingId;
      }

      id = R.id.dialog_btn_livestream;
      Button dialogBtnLivestream = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnLivestream == null) {
        break missingId;
      }

      id = R.id.dialog_btn_select_drone;
      Button dialogBtnSelectDrone = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnSelectDrone == null) {
        break missingId;
      }

      id = R.id.dialog_btn_select_mission;
      Button dialogBtnSelectMission = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtnSelectMission == null) {
        break missingId;
      }

      id = R.id.dialog_et_room_name;
      EditText dialogEtRoomName = ViewBindings.findChildViewById(rootView, id);
      if (dialogEtRoomName == null) {
        break missingId;
      }

      id = R.id.dialog_tv_drone;
      TextView dialogTvDrone = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvDrone == null) {
        break missingId;
      }

      id = R.id.dialog_tv_mission;
      TextView dialogTvMission = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvMission == null) {
        break missingId;
      }

      id = R.id.dialog_tv_room_code;
      TextView dialogTvRoomCode = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvRoomCode == null) {
        break missingId;
      }

      id = R.id.dialog_tv_signal_strength;
      TextView dialogTvSignalStrength = ViewBindings.findChildViewById(rootView, id);
      if (dialogTvSignalStrength == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // throws ClassCastException.
      return new DialogLivestreamBinding((LinearLayout) rootView, dialogBtnCancel,
          dialogBtnLivestream, dialogBtnSelectDrone, dialogBtnSelectMission, dialogEtRoomName,
          dialogTvDrone, dialogTvMission, dialogTvRoomCode, dialogTvSignalStrength);
    }
    // For example, if dialog_btn_cancel is present but dialog_btn_livestream is not, the search
    // stops at the second lookup and the message names the dialog_btn_livestream resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
