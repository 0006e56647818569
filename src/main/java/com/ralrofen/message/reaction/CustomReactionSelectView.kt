/*
 * A compound view that shows reaction options in a grid and reports the tapped option to a
 * registered callback. The init block inflates the layout, reads the need_belittle attribute, and
 * then builds the grid from ChatReactionManager's three- or four-option list. The option count is
 * therefore fixed at construction from XML. Each cell loads the option's drawable with Glide, and
 * a tap forwards that option to whichever callback is set at that moment.
 */
package com.ralrofen.message.reaction

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.isAvailable
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.R
import com.ralrofen.message.entity.CustomReactionOptionInfo
import kotlin.math.min

/**
 * @Description: 自定义表情选择view
 *
 */

class CustomReactionSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var selectItem: ((CustomReactionOptionInfo) -> Unit)? = null

    private val rvReactionView: RecyclerView by bind(R.id.rvReactionView)

    private var needBelittle = false

    init {
        UIHelper.inflate(context, R.layout.custom_reaction_view_layout, this)
        val array =
            context.obtainStyledAttributes(attrs, com.ralrofen.common.R.styleable.CustomReactionSelectView)
        // When the attribute is absent it defaults to false, which gives the three-option list.
        needBelittle = array.getBoolean(com.ralrofen.common.R.styleable.CustomReactionSelectView_need_belittle, false)
        array.recycle()
        initRev()
    }

    // The adapter's data setter is internal to the BRVAH library
    @Suppress("INVISIBLE_SETTER", "INVISIBLE_MEMBER")
    private fun initRev() {
        val list = ChatReactionManager.instance.selectReactionOptionList(needBelittle)
        // The span count equals the option count capped at 4, so 3 options give 3 columns and 4
        // give 4, each fitting on a single row.
        val spanCount = min(list.size, 4)
        rvReactionView.layoutManager = GridLayoutManager(rvReactionView.context, spanCount)
        rvReactionView.addGridItemDecoration(
            spanSpace = 28.dp2Px())
        val optionAdapter = ReactionOptionAdapter()
        optionAdapter.data = list
        optionAdapter.setOnItemClickListener { _, _, position ->
            selectItem?.invoke(optionAdapter.data[position])
        }
        rvReactionView.adapter = optionAdapter
    }

    fun setCustomReactionCallback(selectCustomReactionCallback: ((CustomReactionOptionInfo) -> Unit)?) {
        // Passing null clears the callback, so later taps are ignored.
        selectItem = selectCustomReactionCallback
    }

    inner class ReactionOptionAdapter :
        BaseQuickAdapter<CustomReactionOptionInfo, BaseViewHolder>(R.layout.custom_reaction_view_layout_item) {
        override fun convert(holder: BaseViewHolder, item: CustomReactionOptionInfo) {
            val img = holder.getView<ImageView>(R.id.imgReactionOptionItem)
            // When isAvailable returns false the load is skipped and the cell is left without an
            // image.
            if (context.isAvailable()) {
                Glide.with(context).load(item.resource).into(img)
            }
        }

    }
}
