/*
 * Restores a chat room list to a position and height passed in the fragment arguments. initView
 * reads the arguments first, runs the parent setup, then registers a one-shot adapter observer. On
 * the first change in item count, that observer waits 400 ms, scrolls the saved position into
 * place and unregisters itself.
 */
package com.ralrofen.message.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.libs.extend.dp2Px

open class BaseReportChatRoomFragment : ChatRoomCommonFragment() {
    /**
     * 把外部的rvList高度计算过来
     */
    protected var externalRvListHeight = 0
    protected var externalScrollOffset = 0

    private var scrollBottomOnRequestSuccess = false

    /**
     * Always reads false, so the parent never sees a request to scroll to the bottom, while values
     * assigned to it are kept in scrollBottomOnRequestSuccess.
     */
    override var needRequestSuccessScrollBottom: Boolean
        get() = false
        set(value) {
            scrollBottomOnRequestSuccess = value
        }

    override fun initView(root: View) {
        initArgs()
        super.initView(root)
        scrollRv()
    }

    private var lastDataSize = dataList.size
    private fun scrollRv() {
        rvList.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // A change that leaves the count the same is ignored, and the observer stays
                // registered.
                if (dataList.size == lastDataSize) return
                rvList.postDelayed({
                    var rvListH = rvList.height
                    // Example: a 1200 px list and a saved height of 800 give diff 400, and the
                    // item is placed 400 px minus 24 dp below the top.
                    var diff = rvListH - externalRvListHeight
                    val layoutManager = rvList.layoutManager as LinearLayoutManager
                    layoutManager.scrollToPositionWithOffset(
                        externalScrollOffset,
                        diff - 24.dp2Px(),
                    )
                }, 400)
                lastDataSize = dataList.size
                rvList.adapter?.unregisterAdapterDataObserver(this)
            }
        })
    }

    private fun initArgs() {
        externalScrollOffset = arguments?.getInt("CHATROOM_CURRENT_SHOW_POSITION") ?: 0
        externalRvListHeight = arguments?.getInt("CHATROOM_LIST_HEIGHT") ?: 0
    }
}
