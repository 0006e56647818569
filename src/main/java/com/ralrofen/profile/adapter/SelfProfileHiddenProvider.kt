/*
 * Renders the hidden-profile notice row: a tip chosen from the cached user's hidden flag, followed
 * by a tappable UNHIDE span. A tap sends a privacy request that sets either the gender-only or the
 * full hiding field to 0. On success it updates the cached user flags from the result, posts
 * ProfileHideChangeEvent, and then calls removeHiddenProfile. The loading dialog is shown before
 * the request and dismissed in the subscriber's third callback. The request is tied to
 * lifecycleOwner through the subscriber.
 */
package com.ralrofen.profile.adapter

import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.profile.R

class SelfProfileHiddenProvider(
    val lifecycleOwner: LifecycleOwner,
    private val removeHiddenProfile: () -> Unit
) :
    BaseItemProvider<Any>() {
    /**
     * Built on its first use in unhideProfile and reused for every later tap.
     */
    private val loadingDialog by lazy { LoadingDialog(context) }

    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_SELF_PROFILE_HIDDEN.toInt()
    override val layoutId: Int = R.layout.item_self_profile_hidden

    override fun convert(helper: BaseViewHolder, item: Any) {
        val tvContent = helper.getView<TextView>(R.id.tvContent)
        tvContent.keepOriginTextSize(15f)
        tvContent.buildSpannableString {
            val user = UserManager.getInstance().user
            // A null user, or any hidden value other than 1, gets the other tip.
            if (user != null && user.hidden == 1) {
                addText(
                    text = string(R.string.label_self_profile_hidden_tip),
                    addTextNeedSpace = true
                )
            } else {
                addText(
                    text = string(R.string.label_self_profile_other_hidden_tip),
                    addTextNeedSpace = true
                )
            }


            addText(text = "UNHIDE", addTextNeedSpace = true) {
                config(
                    color(context, com.ralrofen.common.R.color.text_theme),
                    true,
                    false,
                    color(context, com.ralrofen.common.R.color.text_theme),
                    null
                ) {
                    // removeHiddenProfile runs only from the request's success callback. A failed
                    // request leaves the row in place and shows a toast.
                    unhideProfile {
                        removeHiddenProfile.invoke()
                    }
                }
            }
        }
    }

    private fun unhideProfile(rightFun: (() -> Unit)?) {
        // A null user throws here, before the dialog opens or any request is sent.
        val userEntity = UserManager.getInstance().user!!
        val type = userEntity.hiddenGender
        // A positive hiddenGender picks the gender-only field; for example, hiddenGender 2 sends
        // "hidden_gender" with 0. Zero or a negative value sends "hidden_all".
        val map = if (type > 0) {
            "hidden_gender"
        } else {
            "hidden_all"
        }
        loadingDialog.show()
        ApiService.getApi().setProfilePrivacy(map, 0).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(lifecycleOwner, {
                if (type > 0) {
                    // A true result writes 0 to both gender flags and a false result writes 1. The
                    // flags are only touched when hiddenGender was positive before the request.
                    UserManager.getInstance().user?.hiddenGender = if (!it.result) 1 else 0
                    UserManager.getInstance().user?.hiddenFromGender = if (!it.result) 1 else 0
                } else {
                    UserManager.getInstance().user?.hidden = if (!it.result) 1 else 0
                }
                // Posted before rightFun, so subscribers see the updated flags before the row is
                // removed.
                EventBusHelper.post(ProfileHideChangeEvent())
                rightFun?.invoke()
            }, {
                ToastUtils.textToast(it.message)
            }, {
                loadingDialog.dismiss()
            }))
    }
}
