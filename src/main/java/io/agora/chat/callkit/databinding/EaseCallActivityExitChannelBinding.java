/*
 * Wraps the views of the exit-channel layout so callers get typed fields instead of repeated
 * lookups. Both inflate methods create the layout's root and hand it to bind, which finds the six
 * child views and is the only place that calls the private constructor. If any child is missing,
 * bind throws before a binding object exists.
 */
package io.agora.chat.callkit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.agora.chat.callkit.R;

public final class EaseCallActivityExitChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLeft;

  @NonNull
  public final Button btnRight;

  @NonNull
  public final TextView content;

  @NonNull
  public final View driverLine;

  @NonNull
  public final View split;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so every instance comes from bind with all six children already found and non-null.
   */
  private EaseCallActivityExitChannelBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnLeft, @NonNull Button btnRight, @NonNull TextView content,
      @NonNull View driverLine, @NonNull View split, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnLeft = btnLeft;
    this.btnRight = btnRight;
    this.content = content;
    this.driverLine = driverLine;
    this.split = split;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EaseCallActivityExitChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent with no attach returns a detached root that the caller must add to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EaseCallActivityExitChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the returned view is always the layout's own root;
    // attaching is done separately below, which requires a non-null parent whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.ease_call_activity_exit_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EaseCallActivityExitChannelBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Every break exits this labelled block and skips the return, so control reaches the throw
    // with id still set to the lookup that failed.
    missingId: {
      id = R.id.btn_left;
      Button btnLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btn_right;
      Button btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.driverLine;
      View driverLine = ViewBindings.findChildViewById(rootView, id);
      if (driverLine == null) {
        break missingId;
      }

      id = R.id.split;
      View split = ViewBindings.findChildViewById(rootView, id);
      if (split == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast relies on the layout's root being a LinearLayout; any other root type makes it
      // throw ClassCastException.
      return new EaseCallActivityExitChannelBinding((LinearLayout) rootView, btnLeft, btnRight,
          content, driverLine, split, tvTitle);
    }
    // Turns the numeric ID into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
