/*
 * Shows a paged list of blocked users fetched through ApiService, with a tip header above the rows
 * and a separate empty view, and lets each row unblock its user. The fragment joins the event bus
 * when its view is set up and leaves it in onDestroy, so UpdateUserStateEvent posts from anywhere
 * keep the rows in step. Unblocking from a row posts that same event, then removes the row and
 * shows a toast. Rows for hidden profiles show a placeholder avatar and label instead of age,
 * gender and location.
 */
package com.ralrofen.setting.fragment

import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.BooleanExt
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R
import io.reactivex.Flowable

class BlockListFragment : BaseListFragment<ListUserEntity>() {

    override fun initListView() {

    }

    override fun initView(root: View) {
        // Registration pairs with the unregister in onDestroy; without it onUpdateUserStateEvent
        // would receive no posts.
        EventBusHelper.register(this)
        super.initView(root)
    }

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        val mAdapter = BlockAdapter()
        (UIHelper.inflate(activity, R.layout.header_block_list) as TextView).apply {
            text = string(com.ralrofen.common.R.string.label_block_list_header_tip)
        }.let { mAdapter.addHeaderView(it) }
        return mAdapter
    }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // pageNum comes from the base list class, so each load asks for one page by number.
        return ApiService.api.getBlockList(pageNum)
    }

    override fun createEmptyView(): View {
        return UIHelper.inflate(context, R.layout.block_list_empty_view)
    }

    // A newly blocked user reloads the list; an unblocked one is dropped from it.
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        when {
            event.isBlocked == 1 -> httpRequest(1)
            event.isBlocked == 0 -> {
                // Only the first row whose userId matches is removed; if none matches, the list is
                // left as it is.
                adapter.data.filter {
                    it.userId == event.userId
                }.firstOrNull()?.let {
                    adapter.remove(it)
                }
            }
        }
        // The base handler runs after the local handling in every case, including isBlocked values
        // other than 0 or 1, which change nothing here.
        super.onUpdateUserStateEvent(event)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    inner class BlockAdapter : BaseQuickAdapter<ListUserEntity, BaseViewHolder>(R.layout.item_setting_block_item) {
        override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
            holder.getView<TextView>(R.id.name).text = item.username
            holder.setText(R.id.btUnblock, string(com.ralrofen.common.R.string.label_unblock).lowercase())
            // The hidden branch does its own styling and yields WithData, while Otherwise sends
            // the visible styling to the when below. Both branches set the name color because row
            // views are reused by the RecyclerView.
            val ext: BooleanExt<Unit> = if (item.isHideProfile) {
                holder.getView<ImageView>(R.id.avatar).load(com.ralrofen.common.R.drawable.hidden_circle, "option_circle")
                holder.getView<TextView>(R.id.name).setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                holder.getView<TextView>(R.id.tvAgeAndRegion).text = string(com.ralrofen.common.R.string.hidden_user)
                holder.getView<TextView>(R.id.tvAgeAndRegion).setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                WithData(Unit)
            } else {
                Otherwise
            }
            when (ext) {
                is Otherwise -> {
                    holder.getView<ImageView>(R.id.avatar).load(item.avatar, "option_circle", isAvatar = true)
                    holder.getView<TextView>(R.id.name).setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    val location = item.location
                    // With age 25, gender text G and address A, this gives "25", the dot string, "
                    // G", the dot string, then " A".
                    holder.getView<TextView>(R.id.tvAgeAndRegion).text = "${item.age}${string(com.ralrofen.common.R.string.dot)} ${TypeConfig.instance.typeGender.getValueByKey(item.gender, true)}${string(com.ralrofen.common.R.string.dot)} ${location.toDotAddress()}"
                }
                is WithData -> ext.data
            }
            holder.getView<TextView>(R.id.btUnblock).apply {
                // The underline flag is added to the existing paint flags.
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                click {
                    ApiService.api.unblockUser(item.userId).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber<BooleanEntity>(this@BlockListFragment, {
                        // On success the event is posted before the row is removed, so other
                        // listeners learn of the unblock. The row is then removed by identity.
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 0))
                        adapter.remove(item)
                        // Once the last row is gone, the empty view is shown and further refresh
                        // or load-more is turned off.
                        if (data.isEmpty()) {
                            adapter.setEmptyView(emptyView)
                            setCanRefreshOrLoadMore(false)
                        }
                        ToastUtils.textToast(string(com.ralrofen.common.R.string.label_unblocked_tips).uppercase(), toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                    }, {
                        // On failure the row stays and only the error message is shown.
                        ToastUtils.textToast(it.message)
                    }))
                }
            }
        }
    }
}
