/*
 * Binds the five child views of the call head layout (two image buttons, an avatar image and two
 * text views) to final fields, so callers reach them without repeated lookups. The inflate
 * overloads inflate the layout, optionally add it to a parent, then pass the root to bind. bind
 * looks up each child by id and throws if any one is missing. The root must be a ConstraintLayout
 * because bind casts it.
 */
package io.agora.chat.callkit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;

import io.agora.chat.callkit.R;

/**
 * Instances come only from bind, because the constructor is private, so every field holds a view
 * that was found.
 */
public final class EaseCallHeadViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnCallHeadAgree;

  @NonNull
  public final ImageButton btnCallHeadRefuse;

  @NonNull
  public final SimpleDraweeView imgAgoraAvatar;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSubtitle;

  private EaseCallHeadViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnCallHeadAgree, @NonNull ImageButton btnCallHeadRefuse,
      @NonNull SimpleDraweeView imgAgoraAvatar, @NonNull TextView tvName,
      @NonNull TextView tvSubtitle) {
    this.rootView = rootView;
    this.btnCallHeadAgree = btnCallHeadAgree;
    this.btnCallHeadRefuse = btnCallHeadRefuse;
    this.imgAgoraAvatar = imgAgoraAvatar;
    this.tvName = tvName;
    this.tvSubtitle = tvSubtitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view that was passed to bind, which is the layout root after inflation.
    return rootView;
  }

  @NonNull
  public static EaseCallHeadViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root comes back detached and the caller must add it
    // to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EaseCallHeadViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach off so the result is the layout root itself, then attaches by hand;
    // with attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.ease_call_head_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EaseCallHeadViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of this labeled block with id still holding that view's id; the
    // binding is returned only after all five lookups succeed.
    missingId: {
      id = R.id.btn_call_head_agree;
      ImageButton btnCallHeadAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnCallHeadAgree == null) {
        break missingId;
      }

      id = R.id.btn_call_head_refuse;
      ImageButton btnCallHeadRefuse = ViewBindings.findChildViewById(rootView, id);
      if (btnCallHeadRefuse == null) {
        break missingId;
      }

      id = R.id.imgAgoraAvatar;
      SimpleDraweeView imgAgoraAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAgoraAvatar == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // If the root is not a ConstraintLayout, this cast throws ClassCastException.
      return new EaseCallHeadViewBinding((ConstraintLayout) rootView, btnCallHeadAgree,
          btnCallHeadRefuse, imgAgoraAvatar, tvName, tvSubtitle);
    }
    // Converts the numeric id into its full resource name, so a missing tv_subtitle is reported by
    // its resource name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
