package com.ralrofen.profile.adapter

import android.view.ViewGroup
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.profile.R

/**
 * The profile comments row: how many comments the profile has and the latest one; a tap on
 * llViewCommentProfile (handled by the adapter) opens them all. A preview shows no comments row.
 */
class UserProfilePostCommentProvider(private var isPreview: Boolean) : BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_POST_COMMENT.toInt()
    override val layoutId: Int = R.layout.item_profile_post_comment

    private var commentList: List<ProfileCommentEntity> = emptyList()
    private var commentNumber = 0
    private var pageFrom: String? = null

    fun setCommentEntityList(list: List<ProfileCommentEntity>?) {
        commentList = list ?: emptyList()
    }

    fun setProfileCommentNumber(number: Int) {
        commentNumber = number
    }

    fun setPageFrom(from: String?) {
        pageFrom = from
    }

    fun setPreview(preview: Boolean) {
        isPreview = preview
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        helper.itemView.layoutParams.height = if (isPreview) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        helper.setText(R.id.tv_comment_count, "$commentNumber")
        helper.setText(R.id.tv_comment_content, commentList.firstOrNull { !it.isHide() }?.let { it.text.ifEmpty { it.comment } } ?: "")
    }
}
