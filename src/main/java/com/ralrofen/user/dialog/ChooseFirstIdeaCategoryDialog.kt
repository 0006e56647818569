/*
 * A bottom sheet that lists categories and their children in one scrolling list and reports a
 * chosen child. Everything is built in the constructor, so setCurrentSelectItem can be called
 * right after creation. The adapter's save callback records the chosen child, and Done hands it to
 * onItemClickListener. Dismissing clears isSelected on every child of the passed-in entities,
 * which the caller also holds.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.data.config.PerfectDataCategoryChildEntity
import com.ralrofen.common.data.config.PerfectDataCategoryEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.user.adapter.category.FirstDateIdeaCategoryAdapter

class ChooseFirstIdeaCategoryDialog(
    context: Context,
    private val dataList: List<PerfectDataCategoryEntity>,
    private val onItemClickListener: (item: PerfectDataCategoryChildEntity) -> Unit= {

    }
) : Dialog(context, R.style.MoreDialog) {

    private lateinit var tvCancel: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var mAdapter: FirstDateIdeaCategoryAdapter
    private lateinit var btnDone: TextView
    // Child last picked in the adapter or set via setCurrentSelectItem; while it is null, Done
    // does nothing.
    private var currentSelectItem: PerfectDataCategoryChildEntity? = null

    init {
        val view = View.inflate(context, com.ralrofen.user.R.layout.dialog_choose_first_idea_category, null)
        setContentView(view)
        recycler = view.findViewById(com.ralrofen.user.R.id.recycler)
        tvCancel = view.findViewById(R.id.tvBack)
        btnDone = view.findViewById(R.id.tvDone)
        view.findViewById<TextView>(R.id.tvTitle).text = string(com.ralrofen.user.R.string.label_category)
        btnDone.text = string(com.ralrofen.user.R.string.label_save_up)

        val win = window
        // Transparent background, pinned to the bottom, full width and two thirds of the screen
        // height, e.g. 2400 px gives 1600.
        if (win != null) {
            val drawable = ColorDrawable().apply {
                alpha = 0
            }
            win.setBackgroundDrawable(drawable)
            win.decorView.setPadding(0, 0, 0, 0)
            win.setGravity(Gravity.BOTTOM)
            win.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            win.attributes.height = ScreenUtil.getScreenHeight() * 2 / 3
        }

        initView()
        Flog.d("onCreate==${javaClass.name}")
    }


    private fun initView() {
        tvCancel.click {
            dismiss()
        }
        // Without a selection the dialog stays open, so the user must pick a child before saving.
        btnDone.click {
            currentSelectItem?.let {
                onItemClickListener(it)
                dismiss()
            }
        }
        // Flattens parents and children into one list in order. For example, A[a1,a2] and B[b1]
        // become A, a1, a2, B, b1. The list is typed Any, so the adapter must tell the two entity
        // types apart.
        mAdapter = FirstDateIdeaCategoryAdapter().apply {
            val newList = mutableListOf<Any>()
            dataList.forEach {
                newList.add(it)
                it.children.forEach { childEntity ->
                    newList.add(childEntity)
                }
            }
            setList(newList)
            setOnSaveItemClick {
                currentSelectItem = it
            }
        }
        recycler.run {
            layoutManager = LinearLayoutManager(context)
            adapter = mAdapter
        }

    }

    // Matches children by id, not identity, so an equal-id copy still marks the list's own entity.
    // The break leaves only the inner loop, so matching children in later categories are marked
    // too.
    fun setCurrentSelectItem(currentSelectItem: PerfectDataCategoryChildEntity) {
        this.currentSelectItem = currentSelectItem
        dataList.forEach {
            for (child in it.children) {
                if (currentSelectItem.id == child.id) {
                    child.isSelected = true
                    mAdapter.notifyDataSetChanged()
                    break
                }
            }
        }
    }

    // Resets the selection flags after closing, so the next show of these entities starts
    // unmarked. currentSelectItem itself is kept.
    override fun dismiss() {
        super.dismiss()
        dataList.forEach {
            it.children.forEach { child ->
                child.isSelected = false
            }
        }
    }
}
