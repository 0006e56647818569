/*
 * Shows the user's favorite things in the profile editor: a hint when none are set, otherwise tags
 * in a flow layout. attach underlines the "more" link, sends clicks on the whole section to the
 * favorite-thing screen and fills the content; update refills it only once isInitialized is true.
 * initContent matches the stored comma-separated ids against the type config and builds the tag
 * views through initFlowData. It then waits for the first layout to decide whether to clip the
 * tags to three lines.
 */
package com.ralrofen.user.fragment.editor

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind

class FavoriteThingEditor(fragment: Fragment) : BaseEditor2(fragment) {
    private val tvFavorite: ExpandableTextView by bind(R.id.tv_fav_thing_content)
    private val flowLayout: FlowLayout by bind(R.id.fl_layout)
    private val tvFlowMore: TextView by bind(R.id.tv_flow_more)

    override fun enable(): Boolean = boolean(com.ralrofen.common.R.bool.has_favorite_things_feature)

    override fun viewStub(): Int  = R.id.layout_favorite_thing

    override fun attach() {
        // Ors in the underline flag so that paint flags already set, such as antialiasing, stay
        // on.
        tvFlowMore.paintFlags = tvFlowMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        editorView.click { go("/user/favoriteThing") }
        initContent()
    }

    override fun update(any: Any?) {
        super.update(any)
        if (isInitialized) {
            initContent()
        }
    }

    private fun initContent() {
        if (userInfo.favoriteThings.isEmpty()) {
            tvFavorite.originalText = ""
            tvFavorite.hint = string(R.string.label_favorite_thing_hint)
            tvFavorite.visible()
            flowLayout.gone()
            tvFlowMore.gone()
        } else {
            val flowDataList = ArrayList<TypeEntity>()
            // Ids are compared as exact strings, so "3,12" yields ["3", "12"] and matches keys 3
            // and 12 but not 1; nothing is trimmed, so " 12" would not match key 12.
            val ids = userInfo.favoriteThings.split(",")
            // Tags come out in config order, not id order, and an id listed twice still adds its
            // entry only once per level.
            TypeConfig.getInstance().typeFavoriteThings.forEach { level ->
                level.child.forEach {
                    if (ids.contains("${it.key}"))
                        flowDataList.add(it)
                }
            }
            tvFavorite.gone()
            flowLayout.visible()
            initFlowData(flowLayout, flowDataList)
            // Collapse to three lines and offer the "more" toggle when the tags overflow
            flowLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Removes itself so the line check runs on the first layout only; each
                    // initContent call registers a new one-shot listener.
                    v.removeOnLayoutChangeListener(this)
                    if (flowLayout.getLineNumList().size > 3) {
                        tvFlowMore.visible()
                        flowLayout.specifyLines(3)
                    } else {
                        tvFlowMore.gone()
                    }
                }
            })
            // Expanding rebuilds every tag view, with the tag count as the line limit.
            tvFlowMore.click {
                tvFlowMore.gone()
                flowLayout.specifyLines(flowDataList.size)
                initFlowData(flowLayout, flowDataList)
            }
            // Keeps the hidden text view in step, joined with the default ", " separator.
            tvFavorite.originalText = flowDataList.joinToString { it.value }
            tvFavorite.hint = ""
        }
    }

    private fun initFlowData(layout: FlowLayout, flowDataList: MutableList<TypeEntity>) {
        layout.removeAllViews()
        flowDataList.forEach {
            val flowView = UIHelper.inflate(fragment.context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            flowView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption).text = it.value
            layout.addView(flowView)
        }
    }

}
