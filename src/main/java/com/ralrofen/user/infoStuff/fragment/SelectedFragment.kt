/*
 * A single list page for one stuff type. It builds the options from typeData, may append a blank
 * entry, and gives the list to StuffSelectedAdapter with the preselected id. In multiple mode a
 * tap goes to setSelectedNum, which records and reports the id; otherwise it goes to nextPage,
 * which advances the pager. Create instances through newInstance, because the base class reads its
 * flags from the arguments bundle.
 */
package com.ralrofen.user.infoStuff.fragment

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.infoStuff.adapter.StuffSelectedAdapter
import com.ralrofen.user.infoStuff.callback.StuffItemClickCallback

/**
 * @use 选择页面
 */
class SelectedFragment : BaseStuffFragment() {

    private val rvData by bind<RecyclerView>(R.id.rv_list)
    private val subTitle by bind<TextView>(R.id.sub_title)
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * Key of the blank entry; it is 0 unless the type check below replaces it with -2.
     */
    private var blackKey = 0L

    override val layoutResId get() = R.layout.dialog_stuff_select

    override fun initView(root: View) {
        val isMultiple = isMultiplePage()
        val typeData = typeData
        val defaultSelectId = defaultSelectId
        // Copied into a mutable list so the blank entry can be appended without touching
        // typeData's own data.
        val list = typeData.data.toMutableList()
        subTitle.visible(isMultiple)
        // 需要留空, 需要自行去定义一个值
        if (getStuffType() == "user[receivedGardasilVaccine]") {
            blackKey = -2
        }

        if (supportBlank) {
            // The blank entry is added only for single selection and only when no option already
            // uses blackKey, so keys stay unique. For example, keys 1,2,3 become 1,2,3,0 with the
            // label Leave this blank.
            if (list.none { it.key == blackKey } && !isMultiple) {
                list.add(TypeEntity(blackKey, "Leave this blank"))
            }
        }

        linearLayoutManager = LinearLayoutManager(context)
        rvData.layoutManager = linearLayoutManager
        StuffSelectedAdapter(defaultSelectId, isMultiple, false, supportBlank).apply {
            setList(list)
            setStuffItemCallback(object : StuffItemClickCallback {
                override fun onItemClick(name: String, key: Long) {
                    if (isMultiple) {
                        this@SelectedFragment.setSelectedNum(key)
                    } else {
                        this@SelectedFragment.nextPage(name, key)
                    }
                }
            })
            setDismissCallback {
                dismissDialog()
            }
            rvData.adapter = this
        }

        // A default of 0 skips the scroll, so a blank entry keyed 0 is never scrolled to. The
        // return inside forEachIndexed leaves initView at the first match, which is its last step
        // anyway.
        if (defaultSelectId != 0L) {
            list.forEachIndexed { index, typeEntity ->
                if (typeEntity.key == defaultSelectId) {
                    linearLayoutManager?.scrollToPosition(index)
                    return
                }
            }
        }
    }


    companion object {

        fun newInstance(type: String, isMultiple: Boolean, supportBlank: Boolean) =
            SelectedFragment().apply {
                arguments = bundleOf(
                    STUFF_TYPE to type,
                    IS_MULTIPLE to isMultiple,
                    SUPPORT_BLANK to supportBlank
                )
            }
    }
}
