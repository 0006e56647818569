/*
 * Binds a tag-flow row of a user profile list for either hobbies or favorite music, chosen by
 * which adapter type string the item equals. Tag texts are looked up in a TypeConfig list by the
 * profile user's key. For hobbies, the profile's customized hobby texts come first. Tags that also
 * appear among the signed-in user's own hobbies show that user's avatar unless the provider is in
 * preview. Tags are cut to three measured lines, with a "more" view that rebuilds the flow with
 * all of them. The row shrinks to zero height when there are no tags, and notifyHobby asks the
 * adapter to rebind the hobbies row.
 */
package com.ralrofen.profile.adapter

import android.text.Layout
import android.text.TextPaint
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.profile.R

class UserProfileFlowProvider(private var isPreview: Boolean = false) : BaseItemProvider<Any>() {

    /**
     * Only the hobbies type string is declared as the view type, while convert also recognizes the
     * music type string.
     */
    override val itemViewType = UserProfileBaseAdapter.TYPE_USER_HOBBIES_INFO.toInt()
    override val layoutId = R.layout.item_profile_flow

    override fun convert(helper: BaseViewHolder, item: Any) {
        // The cast ties this provider to UserProfileBaseAdapter; attached to any other adapter it
        // throws.
        val user = (getAdapter() as UserProfileBaseAdapter).user

        val tvLabel = helper.getView<TextView>(R.id.tv_label_flow)
        val flowLayout = helper.getView<FlowLayout>(R.id.fl_layout)
        val tvFlowMore = helper.getView<TextView>(R.id.tv_flow_more)

        when (item) {
            UserProfileBaseAdapter.TYPE_USER_HOBBIES_INFO -> initUserHobbies(user, tvLabel, tvFlowMore, flowLayout, helper)
            UserProfileBaseAdapter.TYPE_MY_FAVORITE_MUSIC -> initMyFavoriteMusic(user, tvLabel, tvFlowMore, flowLayout, helper)
        }
    }

    private fun initUserHobbies(
        user: UserEntity,
        tvLabel: TextView,
        tvFlowMore: TextView,
        flowLayout: FlowLayout,
        helper: BaseViewHolder
    ) {
        tvLabel.text = string(com.ralrofen.common.R.string.my_hobbies_interests)
        initFlowLayout(
            flowLayout,
            TypeConfig.instance.typeInterestShort,
            tvFlowMore,
            user.hobby,
            helper,
            UserProfileBaseAdapter.TYPE_USER_HOBBIES_INFO
        )
    }

    private fun initMyFavoriteMusic(
        user: UserEntity,
        tvLabel: TextView,
        tvFlowMore: TextView,
        flowLayout: FlowLayout,
        helper: BaseViewHolder
    ) {
        tvLabel.text = string(com.ralrofen.common.R.string.label_my_favorite_music)
        initFlowLayout(
            flowLayout,
            TypeConfig.instance.typeMusic,
            tvFlowMore,
            user.favoriteMusic,
            helper,
            UserProfileBaseAdapter.TYPE_MY_FAVORITE_MUSIC
        )
    }

    private fun initFlowLayout(
        flowLayout: FlowLayout,
        typeEntityList: TypeEntityList,
        tvFlowMore: TextView,
        selectKey: Long,
        helper: BaseViewHolder,
        type: String
    ) {
        var dataList = mutableListOf<String>()
        var myDataList = mutableListOf<String>()
        if (type == UserProfileBaseAdapter.TYPE_USER_HOBBIES_INFO) {
            // Hobby tags put the profile user's customized hobby texts before the preset entries
            // selected by the hobby key; the signed-in user's list is built the same way for
            // matching, with key 0 when nobody is signed in.
            dataList.addAll((getAdapter() as UserProfileBaseAdapter).user.customizedHobbyList.map { it.content })
            dataList.addAll(typeEntityList.getValueListByKey(selectKey).toMutableList())
            val myInterests: List<String> = typeEntityList.getValueListByKey(UserManager.instance.user?.hobby ?: 0L)
            myDataList.addAll(UserManager.instance.user?.customizedHobbyList?.map { it.content } ?: listOf())
            myDataList.addAll(myInterests)
        } else {
            // Music rows use preset entries only and leave the signed-in user's list empty.
            dataList = typeEntityList.getValueListByKey(selectKey).toMutableList()
        }

        if (initFlowData(flowLayout, dataList, myDataList, type = type)) {
            tvFlowMore.visible()
        } else {
            tvFlowMore.gone()
        }

        // Replaced on every bind, the listener captures this bind's lists and type, so a reused
        // holder expands what it shows now.
        tvFlowMore.click {
            tvFlowMore.gone()
            flowLayout.specifyLines(dataList.size)
            initFlowData(flowLayout, dataList, myDataList, true, type)
        }

        // Only tags decide visibility here, and both branches are set so a reused holder that was
        // shrunk to 0 regains its height.
        if (dataList.isEmpty()) {
            helper.itemView.layoutParams.height = 0
        } else {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    private fun initFlowData(
        flowLayout: FlowLayout,
        dataList: List<String>,
        myDataList: List<String>,
        expand: Boolean = false,
        type: String
    ): Boolean {
        // Clearing first keeps the expanded rebuild from adding to the collapsed tags.
        flowLayout.removeAllViews()

        val maxIndex: Int
        val showMoreButton: Boolean
        if (expand) {
            maxIndex = dataList.size - 1
            showMoreButton = false
        } else {
            maxIndex = calculateItemLine(dataList)
            // The button is wanted when the last fitting index falls short of the final one, e.g.
            // 8 tags with a fit index of 4 show five tags plus the button.
            showMoreButton = maxIndex < dataList.size - 1
        }

        for ((index, item) in dataList.withIndex()) {
            val tagView = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            val tv_tag_root = tagView.findViewById<ConstraintLayout>(com.ralrofen.common.R.id.cs_tag_root)
            val tvOption = tagView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
            val ivAvatar = tagView.findViewById<ImageView>(com.ralrofen.common.R.id.iv_tag_avatar)
            // The shown text goes through replaceBlankLeaveOne with a tab argument, while matching
            // below uses the unchanged item.
            tvOption.text = item.replaceBlankLeaveOne("\t")

            // Mark the hobbies shared with the current user with their avatar
            if (isPreview.not() && type == UserProfileBaseAdapter.TYPE_USER_HOBBIES_INFO) {
                // Matching is exact string equality against the signed-in user's customized and
                // preset hobby texts.
                if (myDataList.contains(item)) {
                    ivAvatar.visible()
                    ivAvatar.load(UserManager.instance.user!!.avatar, "option_circle")
                } else {
                    ivAvatar.gone()
                }
            }
            flowLayout.addView(tagView)
            // The check follows addView, so the tag at maxIndex is included and a non-empty list
            // always shows its first tag.
            if (index >= maxIndex) {
                break
            }
        }

        return showMoreButton
    }

    // Returns the index of the last tag that still fits within maxLine lines.
    private fun calculateItemLine(contentList: List<String>, maxLine: Int = 3): Int {
        var line = 1
        // Measuring with an inflated tag's paint sizes text as the tag draws it, and each line may
        // hold the screen width minus 32dp.
        val tagView = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
        val tvOption = tagView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        val width = context.resources.displayMetrics.widthPixels - 32.dp2Px()
        var remainWidth = width
        var index = 0
        val textPaint: TextPaint = tvOption.paint

        contentList.forEach { content ->
            val itemWidth = Layout.getDesiredWidth(content, 0, content.length, textPaint).toInt() + 36.dp2Px()
            if (remainWidth < itemWidth) {
                ++line
                if (line > maxLine) return index - 1
                remainWidth = width
            }
            remainWidth -= itemWidth
            index++
        }

        // If every tag fits, the result is size - 1, or -1 for an empty list.
        return index - 1
    }

    fun notifyHobby() {
        getAdapter()?.let {
            // The hobbies row is found by its type string in the adapter data and rebound, which
            // reruns convert so tags and shared-hobby avatars reflect the current user data.
            val flowIndex = it.data.indexOfFirst { data -> UserProfileBaseAdapter.TYPE_USER_HOBBIES_INFO == data }
            it.notifyItemChanged(flowIndex)
        }
    }
}
