/*
 * Binds the views of the ease_call_activity_single layout to typed fields, so callers reach them
 * without doing their own id lookups. A binding comes either from inflate, which inflates the
 * layout and passes its root to bind, or from bind alone on a view tree that is already inflated.
 * bind looks up each required child by id and casts it to its field's type. It then either builds
 * the binding or throws an exception naming the first id it could not find. All fields are final,
 * so a binding stays tied to the one view tree it was built from.
 */
package io.agora.chat.callkit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.agora.chat.callkit.R;
import io.agora.chat.callkit.widget.EaseCallChronometer;
import io.agora.chat.callkit.widget.EaseCallImageView;

/**
 * Holds one typed reference per required view of the layout. The only way to get an instance is
 * through inflate or bind, because the constructor is private, and both guarantee that no field is
 * null.
 */
public final class EaseCallActivitySingleBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is the same object that rootLayout points to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnAnswerCall;

  @NonNull
  public final ImageButton btnAnswerVideoCalled;

  @NonNull
  public final ImageButton btnCallFloat;

  @NonNull
  public final ImageButton btnHangupCall;

  /**
   * Typed as a plain Button rather than an ImageButton like most btn fields; calls that need
   * ImageButton methods will not compile against it.
   */
  @NonNull
  public final Button btnRecordVideo;

  @NonNull
  public final ImageButton btnRefuseCall;

  @NonNull
  public final ImageButton btnRefuseVideoCalled;

  @NonNull
  public final ImageButton btnSwitchCamera;

  @NonNull
  public final ImageButton btnVideoHangupCall;

  /**
   * A RelativeLayout, not a button, so click listeners and visibility changes set here apply to
   * the whole container and its children.
   */
  @NonNull
  public final RelativeLayout btnVideoTranse;

  /**
   * Also a RelativeLayout container; bind checks it separately from btnVideoTranse, so each must
   * exist under its own id.
   */
  @NonNull
  public final RelativeLayout btnVideoTranseComming;

  @NonNull
  public final ImageButton btnVoiceTrans;

  /**
   * Custom widget type from this library's widget package; bind fails with ClassCastException if
   * the view under this id is of another class.
   */
  @NonNull
  public final EaseCallChronometer chronometer;

  @NonNull
  public final ConstraintLayout cslMuteSmallview;

  /**
   * A ConstraintLayout Group, so setting its visibility changes every view it references at once
   * instead of one view at a time.
   */
  @NonNull
  public final Group groupOngoingSettings;

  @NonNull
  public final Group groupUseInfo;

  @NonNull
  public final ImageView imgTrtcReport;

  /**
   * EaseCallImageView, like ivAvatarVoice, ivCallClose, ivCallRedial and ivMuteSmall; the other iv
   * fields are plain ImageViews.
   */
  @NonNull
  public final EaseCallImageView ivAvatar;

  @NonNull
  public final EaseCallImageView ivAvatarVoice;

  @NonNull
  public final EaseCallImageView ivCallClose;

  @NonNull
  public final EaseCallImageView ivCallRedial;

  @NonNull
  public final ImageView ivMute;

  @NonNull
  public final EaseCallImageView ivMuteSmall;

  @NonNull
  public final ImageView ivSpeaker;

  @NonNull
  public final ImageView ivVideoMute;

  @NonNull
  public final ImageView ivVidiconVideoCalled;

  @NonNull
  public final ImageView ivVidiconVideoCalling;

  /**
   * Despite the ll prefix this and the following ll fields are Group helpers, not layouts; they
   * hold no children and only toggle the views they reference.
   */
  @NonNull
  public final Group llBottomContainer;

  @NonNull
  public final Group llComingCallVoice;

  @NonNull
  public final Group llVideoCalled;

  @NonNull
  public final Group llVideoCalledControl;

  @NonNull
  public final Group llVideoCallingHead;

  @NonNull
  public final Group llVideoCallingOutAndOngoingControl;

  @NonNull
  public final Group llVideoCloseControl;

  @NonNull
  public final Group llVoiceCallingControl;

  @NonNull
  public final Group llVoiceCallingHead;

  /**
   * RelativeLayout containers; this one and oppositeSurfaceLayout are looked up separately, so
   * each must exist under its own id.
   */
  @NonNull
  public final RelativeLayout localSurfaceLayout;

  @NonNull
  public final RelativeLayout oppositeSurfaceLayout;

  /**
   * Not found by id but taken from the root itself, so it is always the same object as rootView.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView tvAnswer;

  @NonNull
  public final TextView tvCallMonitor;

  @NonNull
  public final TextView tvCallState;

  @NonNull
  public final TextView tvCallStateVoice;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final TextView tvHandsfree;

  @NonNull
  public final TextView tvHangupVoice;

  @NonNull
  public final TextView tvMute;

  @NonNull
  public final TextView tvNetworkStatus;

  @NonNull
  public final TextView tvNick;

  @NonNull
  public final TextView tvNickVoice;

  @NonNull
  public final TextView tvRedial;

  @NonNull
  public final TextView tvRefuse;

  @NonNull
  public final TextView tvSwitchCamera;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvVoiceTrans;

  private EaseCallActivitySingleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnAnswerCall, @NonNull ImageButton btnAnswerVideoCalled,
      @NonNull ImageButton btnCallFloat, @NonNull ImageButton btnHangupCall,
      @NonNull Button btnRecordVideo, @NonNull ImageButton btnRefuseCall,
      @NonNull ImageButton btnRefuseVideoCalled, @NonNull ImageButton btnSwitchCamera,
      @NonNull ImageButton btnVideoHangupCall, @NonNull RelativeLayout btnVideoTranse,
      @NonNull RelativeLayout btnVideoTranseComming, @NonNull ImageButton btnVoiceTrans,
      @NonNull EaseCallChronometer chronometer, @NonNull ConstraintLayout cslMuteSmallview,
      @NonNull Group groupOngoingSettings, @NonNull Group groupUseInfo,
      @NonNull ImageView imgTrtcReport, @NonNull EaseCallImageView ivAvatar,
      @NonNull EaseCallImageView ivAvatarVoice, @NonNull EaseCallImageView ivCallClose,
      @NonNull EaseCallImageView ivCallRedial, @NonNull ImageView ivMute,
      @NonNull EaseCallImageView ivMuteSmall, @NonNull ImageView ivSpeaker,
      @NonNull ImageView ivVideoMute, @NonNull ImageView ivVidiconVideoCalled,
      @NonNull ImageView ivVidiconVideoCalling, @NonNull Group llBottomContainer,
      @NonNull Group llComingCallVoice, @NonNull Group llVideoCalled,
      @NonNull Group llVideoCalledControl, @NonNull Group llVideoCallingHead,
      @NonNull Group llVideoCallingOutAndOngoingControl, @NonNull Group llVideoCloseControl,
      @NonNull Group llVoiceCallingControl, @NonNull Group llVoiceCallingHead,
      @NonNull RelativeLayout localSurfaceLayout, @NonNull RelativeLayout oppositeSurfaceLayout,
      @NonNull ConstraintLayout rootLayout, @NonNull TextView tvAnswer,
      @NonNull TextView tvCallMonitor, @NonNull TextView tvCallState,
      @NonNull TextView tvCallStateVoice, @NonNull TextView tvClose, @NonNull TextView tvHandsfree,
      @NonNull TextView tvHangupVoice, @NonNull TextView tvMute, @NonNull TextView tvNetworkStatus,
      @NonNull TextView tvNick, @NonNull TextView tvNickVoice, @NonNull TextView tvRedial,
      @NonNull TextView tvRefuse, @NonNull TextView tvSwitchCamera, @NonNull TextView tvTime,
      @NonNull TextView tvVoiceTrans) {
    // Plain assignments in parameter order; adding a view means adding a field, a parameter here
    // and a matching lookup in bind, or the argument lists fall out of step.
    this.rootView = rootView;
    this.btnAnswerCall = btnAnswerCall;
    this.btnAnswerVideoCalled = btnAnswerVideoCalled;
    this.btnCallFloat = btnCallFloat;
    this.btnHangupCall = btnHangupCall;
    this.btnRecordVideo = btnRecordVideo;
    this.btnRefuseCall = btnRefuseCall;
    this.btnRefuseVideoCalled = btnRefuseVideoCalled;
    this.btnSwitchCamera = btnSwitchCamera;
    this.btnVideoHangupCall = btnVideoHangupCall;
    this.btnVideoTranse = btnVideoTranse;
    this.btnVideoTranseComming = btnVideoTranseComming;
    this.btnVoiceTrans = btnVoiceTrans;
    this.chronometer = chronometer;
    this.cslMuteSmallview = cslMuteSmallview;
    this.groupOngoingSettings = groupOngoingSettings;
    this.groupUseInfo = groupUseInfo;
    this.imgTrtcReport = imgTrtcReport;
    this.ivAvatar = ivAvatar;
    this.ivAvatarVoice = ivAvatarVoice;
    this.ivCallClose = ivCallClose;
    this.ivCallRedial = ivCallRedial;
    this.ivMute = ivMute;
    this.ivMuteSmall = ivMuteSmall;
    this.ivSpeaker = ivSpeaker;
    this.ivVideoMute = ivVideoMute;
    this.ivVidiconVideoCalled = ivVidiconVideoCalled;
    this.ivVidiconVideoCalling = ivVidiconVideoCalling;
    this.llBottomContainer = llBottomContainer;
    this.llComingCallVoice = llComingCallVoice;
    this.llVideoCalled = llVideoCalled;
    this.llVideoCalledControl = llVideoCalledControl;
    this.llVideoCallingHead = llVideoCallingHead;
    this.llVideoCallingOutAndOngoingControl = llVideoCallingOutAndOngoingControl;
    this.llVideoCloseControl = llVideoCloseControl;
    this.llVoiceCallingControl = llVoiceCallingControl;
    this.llVoiceCallingHead = llVoiceCallingHead;
    this.localSurfaceLayout = localSurfaceLayout;
    this.oppositeSurfaceLayout = oppositeSurfaceLayout;
    this.rootLayout = rootLayout;
    this.tvAnswer = tvAnswer;
    this.tvCallMonitor = tvCallMonitor;
    this.tvCallState = tvCallState;
    this.tvCallStateVoice = tvCallStateVoice;
    this.tvClose = tvClose;
    this.tvHandsfree = tvHandsfree;
    this.tvHangupVoice = tvHangupVoice;
    this.tvMute = tvMute;
    this.tvNetworkStatus = tvNetworkStatus;
    this.tvNick = tvNick;
    this.tvNickVoice = tvNickVoice;
    this.tvRedial = tvRedial;
    this.tvRefuse = tvRefuse;
    this.tvSwitchCamera = tvSwitchCamera;
    this.tvTime = tvTime;
    this.tvVoiceTrans = tvVoiceTrans;
  }

  /**
   * Returns the ConstraintLayout root; callers pass this to setContentView or add it to a parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching. With a null parent, LayoutInflater has nothing to
   * build LayoutParams from, so the root's own layout size attributes take effect only once the
   * view is added somewhere.
   */
  @NonNull
  public static EaseCallActivitySingleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it. When a parent is given, it supplies the LayoutParams for the
   * root, and attachToParent decides whether the root is also added to it.
   */
  @NonNull
  public static EaseCallActivitySingleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the layout root itself; with true it would
    // return the parent, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.ease_call_activity_single, parent, false);
    // Attaching is done by hand after inflation, so a true attachToParent requires a non-null
    // parent or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so a missing view throws only once the root is already in
    // the parent.
    return bind(root);
  }

  /**
   * Searches rootView's subtree for each required id in a fixed order and returns a full binding,
   * or throws. It never returns a partly filled binding and never returns null.
   */
  @NonNull
  public static EaseCallActivitySingleBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id so the error below can name it.
    int id;
    missingId: {
      // The lookup order fixes which id the error reports. For example, if both btn_answer_call
      // and tv_time are absent, the check here breaks out first, and the message names
      // btn_answer_call.
      id = R.id.btn_answer_call;
      // findChildViewById is generic, so the result is cast to ImageButton at this assignment; a
      // view with this id but another class throws ClassCastException here instead of giving null.
      ImageButton btnAnswerCall = ViewBindings.findChildViewById(rootView, id);
      if (btnAnswerCall == null) {
        break missingId;
      }

      id = R.id.btn_answer_video_called;
      ImageButton btnAnswerVideoCalled = ViewBindings.findChildViewById(rootView, id);
      if (btnAnswerVideoCalled == null) {
        break missingId;
      }

      id = R.id.btn_call_float;
      ImageButton btnCallFloat = ViewBindings.findChildViewById(rootView, id);
      if (btnCallFloat == null) {
        break missingId;
      }

      id = R.id.btn_hangup_call;
      ImageButton btnHangupCall = ViewBindings.findChildViewById(rootView, id);
      if (btnHangupCall == null) {
        break missingId;
      }

      id = R.id.btn_record_video;
      // Cast to Button; an ImageButton under this id would fail the cast, since ImageButton is not
      // a Button subclass.
      Button btnRecordVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordVideo == null) {
        break missingId;
      }

      id = R.id.btn_refuse_call;
      ImageButton btnRefuseCall = ViewBindings.findChildViewById(rootView, id);
      if (btnRefuseCall == null) {
        break missingId;
      }

      id = R.id.btn_refuse_video_called;
      ImageButton btnRefuseVideoCalled = ViewBindings.findChildViewById(rootView, id);
      if (btnRefuseVideoCalled == null) {
        break missingId;
      }

      id = R.id.btn_switch_camera;
      ImageButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.btn_video_hangup_call;
      ImageButton btnVideoHangupCall = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoHangupCall == null) {
        break missingId;
      }

      id = R.id.btn_video_transe;
      // Found as a RelativeLayout; any view inside that container that has its own id is reached
      // by the lookups that follow, because the search covers the whole subtree.
      RelativeLayout btnVideoTranse = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoTranse == null) {
        break missingId;
      }

      id = R.id.btn_video_transe_comming;
      RelativeLayout btnVideoTranseComming = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoTranseComming == null) {
        break missingId;
      }

      id = R.id.btn_voice_trans;
      ImageButton btnVoiceTrans = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceTrans == null) {
        break missingId;
      }

      id = R.id.chronometer;
      // A missing chronometer breaks with id still set to R.id.chronometer, which is what lets the
      // error message name it.
      EaseCallChronometer chronometer = ViewBindings.findChildViewById(rootView, id);
      if (chronometer == null) {
        break missingId;
      }

      id = R.id.csl_mute_smallview;
      ConstraintLayout cslMuteSmallview = ViewBindings.findChildViewById(rootView, id);
      if (cslMuteSmallview == null) {
        break missingId;
      }

      id = R.id.group_ongoing_settings;
      // Group helpers are child views of the ConstraintLayout, so they are found by the same id
      // search as visible widgets.
      Group groupOngoingSettings = ViewBindings.findChildViewById(rootView, id);
      if (groupOngoingSettings == null) {
        break missingId;
      }

      id = R.id.group_use_info;
      Group groupUseInfo = ViewBindings.findChildViewById(rootView, id);
      if (groupUseInfo == null) {
        break missingId;
      }

      id = R.id.img_trtc_report;
      ImageView imgTrtcReport = ViewBindings.findChildViewById(rootView, id);
      if (imgTrtcReport == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      EaseCallImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_avatar_voice;
      EaseCallImageView ivAvatarVoice = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatarVoice == null) {
        break missingId;
      }

      id = R.id.iv_call_close;
      EaseCallImageView ivCallClose = ViewBindings.findChildViewById(rootView, id);
      if (ivCallClose == null) {
        break missingId;
      }

      id = R.id.iv_call_redial;
      EaseCallImageView ivCallRedial = ViewBindings.findChildViewById(rootView, id);
      if (ivCallRedial == null) {
        break missingId;
      }

      id = R.id.iv_mute;
      ImageView ivMute = ViewBindings.findChildViewById(rootView, id);
      if (ivMute == null) {
        break missingId;
      }

      id = R.id.iv_mute_small;
      EaseCallImageView ivMuteSmall = ViewBindings.findChildViewById(rootView, id);
      if (ivMuteSmall == null) {
        break missingId;
      }

      id = R.id.iv_speaker;
      ImageView ivSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (ivSpeaker == null) {
        break missingId;
      }

      id = R.id.iv_video_mute;
      ImageView ivVideoMute = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoMute == null) {
        break missingId;
      }

      id = R.id.iv_vidicon_video_called;
      ImageView ivVidiconVideoCalled = ViewBindings.findChildViewById(rootView, id);
      if (ivVidiconVideoCalled == null) {
        break missingId;
      }

      id = R.id.iv_vidicon_video_calling;
      ImageView ivVidiconVideoCalling = ViewBindings.findChildViewById(rootView, id);
      if (ivVidiconVideoCalling == null) {
        break missingId;
      }

      id = R.id.ll_bottom_container;
      Group llBottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (llBottomContainer == null) {
        break missingId;
      }

      id = R.id.ll_coming_call_voice;
      Group llComingCallVoice = ViewBindings.findChildViewById(rootView, id);
      if (llComingCallVoice == null) {
        break missingId;
      }

      id = R.id.ll_video_called;
      Group llVideoCalled = ViewBindings.findChildViewById(rootView, id);
      if (llVideoCalled == null) {
        break missingId;
      }

      id = R.id.ll_video_called_control;
      Group llVideoCalledControl = ViewBindings.findChildViewById(rootView, id);
      if (llVideoCalledControl == null) {
        break missingId;
      }

      id = R.id.ll_video_calling_head;
      Group llVideoCallingHead = ViewBindings.findChildViewById(rootView, id);
      if (llVideoCallingHead == null) {
        break missingId;
      }

      id = R.id.ll_video_calling_out_and_ongoing_control;
      Group llVideoCallingOutAndOngoingControl = ViewBindings.findChildViewById(rootView, id);
      if (llVideoCallingOutAndOngoingControl == null) {
        break missingId;
      }

      id = R.id.ll_video_close_control;
      Group llVideoCloseControl = ViewBindings.findChildViewById(rootView, id);
      if (llVideoCloseControl == null) {
        break missingId;
      }

      id = R.id.ll_voice_calling_control;
      Group llVoiceCallingControl = ViewBindings.findChildViewById(rootView, id);
      if (llVoiceCallingControl == null) {
        break missingId;
      }

      id = R.id.ll_voice_calling_head;
      Group llVoiceCallingHead = ViewBindings.findChildViewById(rootView, id);
      if (llVoiceCallingHead == null) {
        break missingId;
      }

      id = R.id.local_surface_layout;
      RelativeLayout localSurfaceLayout = ViewBindings.findChildViewById(rootView, id);
      if (localSurfaceLayout == null) {
        break missingId;
      }

      id = R.id.opposite_surface_layout;
      RelativeLayout oppositeSurfaceLayout = ViewBindings.findChildViewById(rootView, id);
      if (oppositeSurfaceLayout == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so no null check is needed; a layout whose root is
      // not a ConstraintLayout throws ClassCastException here instead of the missing-view error.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      // Lookups resume after the root cast; the break checks below still report their own ids
      // because each one sets id before it searches.
      id = R.id.tv_answer;
      TextView tvAnswer = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswer == null) {
        break missingId;
      }

      id = R.id.tv_call_monitor;
      TextView tvCallMonitor = ViewBindings.findChildViewById(rootView, id);
      if (tvCallMonitor == null) {
        break missingId;
      }

      id = R.id.tv_call_state;
      TextView tvCallState = ViewBindings.findChildViewById(rootView, id);
      if (tvCallState == null) {
        break missingId;
      }

      id = R.id.tv_call_state_voice;
      TextView tvCallStateVoice = ViewBindings.findChildViewById(rootView, id);
      if (tvCallStateVoice == null) {
        break missingId;
      }

      id = R.id.tv_close;
      TextView tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tv_handsfree;
      TextView tvHandsfree = ViewBindings.findChildViewById(rootView, id);
      if (tvHandsfree == null) {
        break missingId;
      }

      id = R.id.tv_hangup_voice;
      TextView tvHangupVoice = ViewBindings.findChildViewById(rootView, id);
      if (tvHangupVoice == null) {
        break missingId;
      }

      id = R.id.tv_mute;
      TextView tvMute = ViewBindings.findChildViewById(rootView, id);
      if (tvMute == null) {
        break missingId;
      }

      id = R.id.tv_network_status;
      TextView tvNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkStatus == null) {
        break missingId;
      }

      id = R.id.tv_nick;
      TextView tvNick = ViewBindings.findChildViewById(rootView, id);
      if (tvNick == null) {
        break missingId;
      }

      id = R.id.tv_nick_voice;
      TextView tvNickVoice = ViewBindings.findChildViewById(rootView, id);
      if (tvNickVoice == null) {
        break missingId;
      }

      id = R.id.tv_redial;
      TextView tvRedial = ViewBindings.findChildViewById(rootView, id);
      if (tvRedial == null) {
        break missingId;
      }

      id = R.id.tv_refuse;
      TextView tvRefuse = ViewBindings.findChildViewById(rootView, id);
      if (tvRefuse == null) {
        break missingId;
      }

      id = R.id.tv_switch_camera;
      TextView tvSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (tvSwitchCamera == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Last lookup; if it succeeds, each local below is non-null, and the return leaves the
      // method before the error path is reached.
      id = R.id.tv_voice_trans;
      TextView tvVoiceTrans = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceTrans == null) {
        break missingId;
      }

      // rootView is cast again for the rootView field, so the binding holds the same object twice,
      // as rootView and as rootLayout.
      return new EaseCallActivitySingleBinding((ConstraintLayout) rootView, btnAnswerCall,
          btnAnswerVideoCalled, btnCallFloat, btnHangupCall, btnRecordVideo, btnRefuseCall,
          btnRefuseVideoCalled, btnSwitchCamera, btnVideoHangupCall, btnVideoTranse,
          btnVideoTranseComming, btnVoiceTrans, chronometer, cslMuteSmallview,
          groupOngoingSettings, groupUseInfo, imgTrtcReport, ivAvatar, ivAvatarVoice, ivCallClose,
          ivCallRedial, ivMute, ivMuteSmall, ivSpeaker, ivVideoMute, ivVidiconVideoCalled,
          ivVidiconVideoCalling, llBottomContainer, llComingCallVoice, llVideoCalled,
          llVideoCalledControl, llVideoCallingHead, llVideoCallingOutAndOngoingControl,
          llVideoCloseControl, llVoiceCallingControl, llVoiceCallingHead, localSurfaceLayout,
          oppositeSurfaceLayout, rootLayout, tvAnswer, tvCallMonitor, tvCallState,
          tvCallStateVoice, tvClose, tvHandsfree, tvHangupVoice, tvMute, tvNetworkStatus, tvNick,
          tvNickVoice, tvRedial, tvRefuse, tvSwitchCamera, tvTime, tvVoiceTrans);
    }
    // Reached only through a break, so id holds the one lookup that returned null; getResourceName
    // turns it into a readable name of the form package:id/tv_time.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException with the resource name appended, so the failure names the
    // layout entry to restore rather than showing a raw integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
