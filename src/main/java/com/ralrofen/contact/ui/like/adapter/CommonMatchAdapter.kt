/*
 * Binds matched-user rows by running ContactLikeMeAdapter's binding and then overriding parts of
 * it. The gold label needs a gold user whose profile is not hidden. The wink button needs canWink
 * of 1, no block and no hidden profile. The match icon and expiry time are always hidden. Chat and
 * wink callbacks pass to the parent, while unMatchTv calls unMatch with the row's item.
 */
package com.ralrofen.contact.ui.like.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.util.DateUtils
import com.ralrofen.contact.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import java.util.Date

class CommonMatchAdapter(
    val winkUser: (ListUserEntity) -> Unit,
    val goChat: (ListUserEntity) -> Unit,
    val unMatch: (ListUserEntity) -> Unit
) : ContactLikeMeAdapter (winkUser, goChat) {
    private val sixMonth by lazy {
        DateUtils.ONE_DAY_TIME * 180
    }

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        // The parent binds first so that the visibility choices below override its own.
        super.convert(helper, item)
        val ibLike = helper.getView<ImageButton>(R.id.ib_like)
        val tvExpiredOnTime = helper.getView<TextView>(R.id.tv_expired_on_time)
        val ibMessage = helper.getView<ImageButton>(R.id.ib_message)
        val topLayer = helper.getView<View>(R.id.top_layer)
        val tvPhotoLyt = helper.getView<View>(R.id.tv_photo_lyt)
        val unMatchTv = helper.getView<ImageView>(R.id.unMatchTv)
        val tvGold = helper.getView<TextView>(R.id.tvGold)
        val hideProfile = item.isHideProfile()
        tvGold.visible(
            item.isGold && !hideProfile
        )
        unMatchTv.click {
            unMatch.invoke(item)
        }

        ibLike.setImageResource(com.ralrofen.common.R.drawable.icon_liked_wink)
        if(item.canWink == 1) {
            ibLike.run {
                if(item.isBlockedMe() || item.isHideProfile()) {
                    gone()
                }else{
                    visible()
                }
            }
        }else ibLike.gone()

        helper.setGone(R.id.iv_match, true)
        tvExpiredOnTime.gone()

        // Both conditions must hold. An expired match from a user who has not blocked and is not
        // hidden still keeps the message button.
        if(item.matchedExpired() && (item.isBlockedMe() || item.isHideProfile())){
            ibMessage.gone()
        }else{
            ibMessage.visible()
        }
        // Turning GONE into INVISIBLE keeps the photo area's space, so rows keep the same layout.
        // A visible view is left as it is.
        if(tvPhotoLyt.visibility == View.GONE) {
            tvPhotoLyt.invisible()
        }
    }

    private fun format(time: Long): String {
        return DateUtils.matchMessageTime(Date(time))
    }

    override val layoutId: Int get() {
        return R.layout.item_contacts_likes_me
    }

    /**
     * Type 1 keeps these rows apart from the type-2 banner rows in the same list.
     */
    override val itemViewType: Int get() {
        return 1
    }

    override fun noGoldHideInfo(): Boolean {
        return false
    }

}
