/*
 * Renders a poll's options in one of two looks. While the poll is open and the user has not voted,
 * each row shows only the centered description. After a vote, or once the poll has ended, each row
 * shows the description, the percentage, a progress bar, and a mark on the chosen option. The vote
 * state is read from the list in setList and changed locally on the first click.
 */
package com.ralrofen.moment.ui.moments

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.MomentPollEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R
import kotlin.math.roundToInt

class MomentPollItemAdapter(
    private var isPollEnd: Boolean,
    private val isDetailStyle: Boolean,
    private val clickPollItem: ((MomentPollEntity) -> Unit)
) :
    BaseQuickAdapter<MomentPollEntity, BaseViewHolder>(
        R.layout.item_moment_poll_option
    ) {

    /**
     * One flag for the whole adapter, not per row; it drives both the layout choice and whether
     * clicks reach clickPollItem.
     */
    private var isVoted = false

    override fun setList(list: Collection<MomentPollEntity>?) {
        super.setList(list)
        // A null or empty list yields false; otherwise it is true if any option has isVoted == 1.
        isVoted = list?.run{
            isNotEmpty() && find { it.isVoted == 1 } != null
        } ?: false
    }

    override fun convert(holder: BaseViewHolder, item: MomentPollEntity) {
        val tvPollContent = holder.getView<TextView>(R.id.tvPollContent)
        val tvPollContentCenter = holder.getView<TextView>(R.id.tvPollContentCenter)
        val tvPollPercent = holder.getView<TextView>(R.id.tvPercent)
        val progressPoll = holder.getView<ProgressBar>(R.id.progress_poll)
        val ivSelected = holder.getView<ImageView>(R.id.ivSelected)
        holder.itemView.click {
            if (isPollEnd) return@click
            if (!isVoted){//投过票的就不给点了
                clickPollItem(item)
                // Setting the flag does not rebind rows, so rows already on screen keep their
                // pre-vote look until they are bound again.
                isVoted = true
            }
        }
        if (!isVoted && !isPollEnd) {
            tvPollContent.gone()
            tvPollPercent.gone()
            progressPoll.gone()
            ivSelected.gone()
            tvPollContentCenter.visible()
            tvPollContentCenter.text = item.descr
        } else {
            tvPollContent.visible()
            tvPollPercent.visible()
            progressPoll.visible()
            ivSelected.visible()
            tvPollContentCenter.gone()
            // An empty rate or a bare "0" is written back into the entity as "0%", so later binds
            // see the changed value.
            if (item.voteRate.isEmpty() || item.voteRate == "0") {
                item.voteRate = "0%"
            }
            tvPollContent.text = item.descr
            tvPollPercent.text = item.voteRate
            if (item.isVoted == 1) {
                ivSelected.visible()
                // The detail style only swaps the progress drawable; the list style keeps whatever
                // drawable the layout supplies.
                if (isDetailStyle) {
                    progressPoll.progressDrawable = context.drawable(
                        com.ralrofen.common.R.drawable.bg_poll_progress_border_select
                    )
                }
            } else {
                // Invisible rather than gone, so rows keep the same width whether or not they hold
                // the vote.
                ivSelected.invisible()
                if (isDetailStyle) {
                    progressPoll.progressDrawable = context.drawable(
                        com.ralrofen.common.R.drawable.bg_poll_progress_border
                    )
                }
            }
            // The percent sign is stripped before rounding, so "33.6%" becomes 34 and unparsable
            // text becomes 0.
            val voteRate = (item.voteRate.replace("%", "").toFloatOrNull() ?: 0f).roundToInt()
            progressPoll.progress = voteRate
        }
    }

}
