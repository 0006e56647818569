/*
 * Binds the personality row of a user profile list: a label, an expandable text built from the
 * profile user's personality description, and a flow of tag views from the preset personality
 * entries selected by that user's personality key. Tags are first limited to what fits in three
 * measured lines. A "more" view, shown only when tags were cut off, rebuilds the flow with all of
 * them when clicked. The row shrinks to zero height when it has neither text nor tags.
 */
package com.ralrofen.profile.adapter

import android.text.Layout
import android.text.TextPaint
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.ExpandableView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.profile.R

class UserProfileFlowAndContentProvider(private var isPreview: Boolean = false) : BaseItemProvider<Any>() {

    /**
     * The view type is the personality type string parsed as an integer, and convert matches items
     * against that same string, so the two must agree.
     */
    override val itemViewType = UserProfileBaseAdapter.TYPE_MY_PERSONALITY.toInt()
    override val layoutId = R.layout.item_profile_flow_and_content

    override fun convert(helper: BaseViewHolder, item: Any) {
        // The profile shown comes from the owning adapter, so this provider only works inside a
        // UserProfileBaseAdapter; any other adapter makes the cast throw.
        val user = (getAdapter() as UserProfileBaseAdapter).user

        val tvContent = helper.getView<ExpandableView>(R.id.tv_content_about_me)
        val tvLabel = helper.getView<TextView>(R.id.tv_label_flow)
        val flowLayout = helper.getView<FlowLayout>(R.id.fl_layout)
        val tvFlowMore = helper.getView<TextView>(R.id.tv_flow_more)

        when (item) {
            UserProfileBaseAdapter.TYPE_MY_PERSONALITY -> initMyPersonality(user, tvLabel, tvFlowMore, flowLayout, helper, tvContent)
        }
    }

    private fun initMyPersonality(
        user: UserEntity, tvLabel: TextView, tvFlowMore: TextView, flowLayout: FlowLayout,
        helper: BaseViewHolder, tvContent: ExpandableView
    ) {
        tvLabel.text = string(com.ralrofen.common.R.string.label_my_personality)
        // The description goes through replaceBlankLeaveOne with a newline argument, and the same
        // string later decides whether the row keeps its height.
        val aboutMeContent = user.personalityDesc.replaceBlankLeaveOne("\n")
        tvContent.setText(aboutMeContent)
        initFlowLayout(
            flowLayout,
            TypeConfig.instance.typePersonalityShort,
            tvFlowMore,
            user.personality,
            helper,
            aboutMeContent
        )
    }

    private fun initFlowLayout(
        flowLayout: FlowLayout,
        typeEntityList: TypeEntityList,
        tvFlowMore: TextView,
        selectKey: Long,
        helper: BaseViewHolder,
        content: String
    ) {
        // Tags come from the profile user's key; the second list uses the signed-in user's key, or
        // 0 when nobody is signed in.
        val dataList: List<String> = typeEntityList.getValueListByKey(selectKey)
        val myDataList: List<String> = typeEntityList.getValueListByKey(UserManager.instance.user?.personality ?: 0L)

        if (initFlowData(flowLayout, dataList, myDataList)) {
            tvFlowMore.visible()
        } else {
            tvFlowMore.gone()
        }

        // The listener is replaced on every bind and captures this bind's lists, so a reused
        // holder expands the data it currently shows; it hides itself after one expansion.
        tvFlowMore.click {
            tvFlowMore.gone()
            flowLayout.specifyLines(dataList.size)
            initFlowData(flowLayout, dataList, myDataList, true)
        }
        // Both branches set the height because holders are reused: a row set to 0 for an empty
        // profile needs WRAP_CONTENT back when later bound to one with content.
        if (dataList.isNotEmpty() || content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initFlowData(
        flowLayout: FlowLayout,
        dataList: List<String>,
        myDataList: List<String>,
        expand: Boolean = false
    ): Boolean {
        // Clearing first keeps the expand click from stacking the full set on top of the collapsed
        // tags.
        flowLayout.removeAllViews()
        val maxIndex: Int
        var showMoreButton = false
        if (expand) {
            maxIndex = dataList.size - 1
        } else {
            // With 10 tags and a fit index of 5, six tags show and the button is requested; a fit
            // index of 9 shows all ten with no button.
            maxIndex = calculateItemLine(dataList)
            if (maxIndex < dataList.size - 1) {
                showMoreButton = true
            }
        }
        for ((index, item) in dataList.withIndex()) {
            val tagView = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            val tvOption = tagView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
            tvOption.text = item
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
        // A freshly inflated tag supplies the paint, so text is measured as the real tag draws it;
        // each line may hold the screen width minus 32dp.
        val tagView = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
        val tvOption = tagView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        val width = context.resources.displayMetrics.widthPixels - 32.dp2Px()
        var remainWidth = width
        var index = 0
        val smallPaint: TextPaint = tvOption.paint
        contentList.forEach { content ->
            val itemWidth = Layout.getDesiredWidth(content, 0, content.length, smallPaint)
                .toInt() + 36.dp2Px()
            if (remainWidth < itemWidth) {
                ++line
                if (line > maxLine) return index - 1
                remainWidth = width
            }
            remainWidth -= itemWidth
            index++
        }
        // Reaching the end means every tag fits, giving size - 1, or -1 for an empty list.
        return index - 1
    }
}
