/*
 * Shows a full-width, bottom-anchored dialog that lists AI icebreaker entries for one profile and
 * passes the tapped entry's text to chooseIceContentClick. Construction sets the layout, sizes the
 * window, builds the list, and then starts the first load through AiIceBreakManager with
 * isRefresh. Each load hides the content and shows a loading view until the manager's callback
 * refills dataList, which the adapter shares. Tapping an item hands its content to the caller,
 * logs an event and dismisses the dialog.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AiIceBrokenEntity
import com.ralrofen.common.manager.AiIceBreakManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

/**
 * ai破冰
 */
class AiIceBrokenDialog (
    context: Context,
    private val lifecycleOwner: LifecycleOwner?,
    private val profileId: String,
    private val isRefresh: Boolean,
    val chooseIceContentClick:(String) -> Unit
) : Dialog(context, R.style.MoreDialog) {

    /**
     * refreshList toggles these two views in opposite directions, so only one of them shows at a
     * time.
     */
    private val clContent : View by bind(R.id.clContent)
    private val clLoading : View by bind(R.id.clLoading)
    private val rvList : RecyclerView by bind(R.id.rvList)
    private val ivRefresh : View by bind(R.id.ivRefresh)
    private val ivClose : View by bind(R.id.ivClose)
    private val tvTitle : TextView by bind(R.id.tvTitle)

    /**
     * Both are assigned in initList, and init calls initList before any click can reach
     * refreshList.
     */
    private lateinit var aiIceBrokenAdapter: AIIceBrokenAdapter
    private lateinit var aiIceBreakManager: AiIceBreakManager
    /**
     * The adapter receives this same list instance, so loads change it in place instead of
     * replacing it.
     */
    private val dataList : MutableList<AiIceBrokenEntity> = mutableListOf()

    /**
     * The layout is set first, before the title change and list setup that use its views.
     */
    init {
        setContentView(R.layout.dialog_ai_ice_broken)
        window?.apply {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            setGravity(Gravity.BOTTOM)
        }
        // A font scale above 1.0, such as 1.15, switches the title to an alternate string. At 1.0
        // or below, the layout's title stays.
        if (UserManager.getInstance().userSetFontScale > 1.0f){
            tvTitle.text = string(R.string.label_choose_ai_ice_broken_title_text_size_change)
        }
        initList()
        initListener()
    }

    private fun initListener() {
        ivClose.click {
         dismiss()
        }
        // A manual refresh always passes true, while the first load passes isRefresh.
        ivRefresh.click {
          refreshList(true)
        }
    }

    private fun initList() {
        aiIceBrokenAdapter = AIIceBrokenAdapter(R.layout.item_ai_ice_break, dataList)
        // position indexes adapter.data, which is the shared dataList, so the cast matches this
        // adapter's type.
        aiIceBrokenAdapter.setOnItemClickListener{ adapter: BaseQuickAdapter<*, *>, _: View, position: Int ->
            val aiIceEntity = adapter.data[position] as AiIceBrokenEntity
            chooseIceContentClick.invoke(aiIceEntity.content)
            AnalysisHelper.logEvent("Chat_AIreplay_Content_Click")
            dismiss()
        }
        rvList.adapter = aiIceBrokenAdapter
        rvList.layoutManager = LinearLayoutManager(rvList.context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        rvList.adapter = aiIceBrokenAdapter
        // This must stay ahead of refreshList below, because refreshList uses the manager.
        aiIceBreakManager = AiIceBreakManager.getInstance()
        refreshList(isRefresh)
        // The refresh icon shows only when isRefresh is true.
        ivRefresh.visible(isRefresh)
    }

    private fun refreshList(fromRefresh: Boolean){
        clContent.visible(false)
        clLoading.visible(true)
        // The callback clears dataList before refilling it, so a later load replaces the rows
        // instead of appending to them. An empty list still shows the content view, with no rows.
        aiIceBreakManager.getAiIceBreakList(lifecycleOwner, profileId, fromRefresh){ list ->
            dataList.clear()
            dataList.addAll(list)
            aiIceBrokenAdapter.notifyDataSetChanged()
            clContent.visible(true)
            clLoading.visible(false)
        }
    }

    inner class AIIceBrokenAdapter(layoutResId: Int, dataList: MutableList<AiIceBrokenEntity>): BaseQuickAdapter<AiIceBrokenEntity, BaseViewHolder>(layoutResId, dataList){
        /**
         * Each row shows only the item's content text.
         */
        override fun convert(holder: BaseViewHolder, item: AiIceBrokenEntity) {
            val tvIceBeakContent = holder.getView<TextView>(R.id.tvIceBeakContent)
            tvIceBeakContent.text = item.content
        }
    }
}
