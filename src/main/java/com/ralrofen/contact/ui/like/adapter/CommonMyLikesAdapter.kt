/*
 * Binds rows of users the current user liked, on top of ContactLikeMeAdapter's binding. The gold
 * label and wink button follow the same rules as matched rows, and the new tip is always hidden.
 * The unMatchTv icon is shown on every row and opens unLikeDialog for that row's item.
 */
package com.ralrofen.contact.ui.like.adapter

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.contact.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

class CommonMyLikesAdapter(
    val winkUser: (ListUserEntity) -> Unit,
    val goChat: (ListUserEntity) -> Unit,
    val unLikeDialog: (ListUserEntity) -> Unit
) : ContactLikeMeAdapter (winkUser, goChat) {
    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        // Parent binding runs first, so the visibility settings below take precedence.
        super.convert(helper, item)
        val tvNewTip = helper.getView<TextView>(R.id.tv_new_tip)

        val ibLike = helper.getView<ImageButton>(R.id.ib_like)

        val tvGold = helper.getView<TextView>(R.id.tvGold)
        val hideProfile = item.isHideProfile()
        tvGold.visible(
            item.isGold && !hideProfile
        )

        ibLike.setImageResource(com.ralrofen.common.R.drawable.icon_liked_wink)
        // Any canWink value other than 1 hides the button, even for an unblocked, visible profile.
        if(item.canWink == 1) {
            if(item.isBlockedMe() || item.isHideProfile()) {
                ibLike.gone()
            }else{
                ibLike.visible()
            }
        }
        else ibLike.gone()

        tvNewTip.visible(false)

        val unMatchTv = helper.getView<ImageView>(R.id.unMatchTv)

        // Forced visible on every row, whatever state the parent binding left it in.
        unMatchTv.visible()
        unMatchTv.click {
            unLikeDialog.invoke(item)
        }

    }

    override fun toString(): String {
        return "MyLikesAdapter(owner=${super.toString()})"
    }


    override fun noGoldHideInfo(): Boolean {
        return false

    }
}
