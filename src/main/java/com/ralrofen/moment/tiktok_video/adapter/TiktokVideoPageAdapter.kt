/*
 * Feeds a vertical video list from a fixed list of timeline entries, inflating one holder per item
 * and wiring the constructor callbacks into each holder on bind. The comment and more callbacks
 * are wrapped so the caller also gets the bound position, while play and progress callbacks pass
 * through unchanged. The adapter keeps the RecyclerView it is attached to, so the change methods
 * can refresh a visible holder in place from dataList after the caller has updated the entry.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

class TiktokVideoPageAdapter(
    val dataList: List<TimeLineEntity>,
    private val clickComment: (Int, TimeLineEntity) -> Unit,
    private val onVideoPlay: (String, String) -> Unit,
    private val clickMore: (Int, TimeLineEntity) -> Unit,
    private val clickHashTag: (TypeEntity) -> Unit,
    private val playProgressChange: (TimeLineEntity, Long, Long, Long) -> Unit,
    private val clickFollow: (TimeLineEntity) -> Unit = {}
) : RecyclerView.Adapter<TiktokVideoAdapterHolder>() {

    // Set only in onAttachedToRecyclerView, so until the adapter is attached every change method
    // is a no-op.
    private var currentRecyclerView: RecyclerView? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TiktokVideoAdapterHolder {
        val viewBind = UIHelper.inflate(
            parent.context,
            R.layout.item_tiktok_video,
            parent,
            false
        )
        // The inflate result is asserted non-null, so a null view throws here.
        return TiktokVideoAdapterHolder(viewBind!!)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: TiktokVideoAdapterHolder, position: Int) {
        holder.bindView(position, dataList[position])
        holder.setonVideoPlayCallback(onVideoPlay)
        holder.setClickCommentCallback {
            // The position is the one captured at this bind, so it matches dataList only until the
            // holder is rebound.
            clickComment.invoke(position, it)
        }
        holder.setClickMoreCallback {
            clickMore.invoke(position, it)
        }
        holder.setClickHashTagCallback {
            clickHashTag.invoke(it)
        }
        holder.setClickFollowCallback {
            clickFollow.invoke(it)
        }
        holder.setPlayProgressChangeCallback(playProgressChange)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView = recyclerView
    }

    // Does nothing when the position is not on screen; the entry in dataList must already hold the
    // new count before this is called.
    fun changeCommentCount(position: Int) {
        currentRecyclerView?.findViewHolderForAdapterPosition(position) ?.let {
            (it as TiktokVideoAdapterHolder).changeCommentCount(dataList[position])
        }
    }

    fun changeLikeStatus(position: Int) {
        currentRecyclerView?.findViewHolderForAdapterPosition(position) ?.let {
            (it as TiktokVideoAdapterHolder).changeLikeStatus(dataList[position])
        }
    }

    fun changeFollowStatus(position: Int) {
        currentRecyclerView?.findViewHolderForAdapterPosition(position) ?.let {
            (it as TiktokVideoAdapterHolder).changeFollowStatus(dataList[position])
        }
    }
}
