/*
 * Shows the users hidden from messages as a paged pull-to-refresh list and lets each one be
 * unhidden. httpRequest fetches a page and hands the result to onSuccess or onFailed. Those
 * handlers switch the adapter's empty view between the loading, error and empty views and turn
 * refresh and load-more on or off. A row leaves the list when its unhide call succeeds, when a
 * socket SAY message targets that user, or when an UpdateUserStateEvent reports that user blocked.
 * Event-bus registration starts in initView and ends in onDestroy, where the socket listener is
 * also removed.
 */
package com.ralrofen.setting.fragment

import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.MessageUnHideEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import ok.WsManager
import ok.listener.WsStatusListener
import okhttp3.Response
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HideFromMessageFragment : BaseFragment(), PageScrollTopInterface {

  private lateinit var srlContent: SmartRefreshLayout
  private lateinit var rvList: RecyclerView
  /**
   * The page last requested. Load-more pre-increments it, and a failed or empty later page rolls
   * it back by one, so the next load-more asks for the same page again.
   */
  private var pageNum = START_PAGE_NUM
  private lateinit var adapter: HiddenMessageItemAdapter
  private lateinit var loadingView: View
  private lateinit var errorView: View
  private lateinit var emptyView: View

  override val layoutResId: Int get() {
    return R.layout.fragment_base_list
  }

  override fun initView(root: View) {
    EventBusHelper.register(this)
    srlContent = findViewById(R.id.srl_content)
    rvList = findViewById(R.id.rv_list)
    loadingView = createLoadingView()
    errorView = createErrorView()
    emptyView = createEmptyView()
    // Refresh and load-more stay off until the first request answers, so no second request can
    // start while the loading view is shown.
    setCanRefreshOrLoadMore(false)
    setRefreshHeaderAndFooter()
    srlContent.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
      override fun onRefresh(refreshLayout: RefreshLayout) {
        httpRequest(START_PAGE_NUM)
      }

      override fun onLoadMore(refreshLayout: RefreshLayout) {
        // ++pageNum advances the field before the call, so from page 1 this requests page 2, and
        // httpRequest stores 2 again.
        httpRequest(++pageNum)
      }
    })
    adapter = HiddenMessageItemAdapter()
    // The loading view fills the empty list until the first page arrives.
    adapter.setEmptyView(loadingView)
    rvList.layoutManager = LinearLayoutManager(requireContext())
    rvList.adapter = adapter
    httpRequest(START_PAGE_NUM)
    // This is set only after adapter is assigned, because the listener reads adapter when a
    // message arrives.
    WsManager.getDefault()?.setWsStatusListener(wsSocketListener)
  }

  private val wsSocketListener = object : WsStatusListener() {
    override fun onFailure(t: Throwable, response: Response?) {
      super.onFailure(t, response)
    }

    override fun <T> onMessage(message: String, data: T) {
      super.onMessage(message, data)
      // Only SAY messages count. The row whose userId equals toUid is dropped, and a list left
      // empty shows the empty view with paging disabled.
      if (data is CommonMessageResponseEntity) {
        if (data.type == MessageTypeEnum.SAY.value) {
          adapter.data.find { it.userId == data.toUid }?.let {
            adapter.remove(it)
            if (adapter.data.isEmpty()) {
              adapter.setEmptyView(emptyView)
              setCanRefreshOrLoadMore(false)
            }
          }
        }
      }
    }
  }

  private fun setRefreshHeaderAndFooter() {
    // A refresh that is still running is finished before the header and footer are replaced.
    if (srlContent.isRefreshing) {
      srlContent.finishRefresh()
    }
    srlContent.setRefreshHeader(BaseListRefreshHeader(requireContext()))
    srlContent.setRefreshFooter(BaseListRefreshFooter(requireContext()))
  }

  private fun unHideMessage(item: ListUserEntity) {
    // withLoading covers the call. On success the flag is set for onPause and the row is removed,
    // and an emptied list falls back to the empty view. On failure the error message is toasted
    // and the list is not changed.
    ApiService.api.removeConversation(item.userId, 2).compose(RxUtil.ioMain())
      .compose(withLoading())
      .subscribe(HttpResultSubscriber(this, {
        hasUnHideAction = true
        adapter.remove(item)
        if (adapter.data.isEmpty()) {
          adapter.setEmptyView(emptyView)
          setCanRefreshOrLoadMore(false)
        }
      }, {
        ToastUtils.textToast(it.message)
      }))
  }

  private fun httpRequest(pageNum: Int) {
    // Stored so that onSuccess and onFailed can roll back from the requested page.
    this.pageNum = pageNum
    ApiService.api.getMessageHiddenUsers(pageNum).compose(RxUtil.ioMain())
      .subscribe(HttpResultSubscriber(this, {
        // Paging is re-enabled on either outcome. onSuccess or onFailed turns it off again for an
        // empty or failed first page.
        setCanRefreshOrLoadMore(true)
        onSuccess(it.list, pageNum)
      }, {
        setCanRefreshOrLoadMore(true)
        onFailed(pageNum)
      }))
  }

  private fun onFailed(pageNum: Int) {
    // A failed first page clears the list and shows the error view, whose click retries.
    if (pageNum == START_PAGE_NUM) {
      srlContent.finishRefresh(false)
      adapter.setList(null)
      adapter.removeEmptyView()
      adapter.setEmptyView(errorView)
      setCanRefreshOrLoadMore(false)
    } else {
      srlContent.finishLoadMore(false)
      // A failed later page only rolls back, so a failed load of page 3 leaves pageNum at 2.
      this.pageNum = this.pageNum.minus(1)
    }
  }

  private fun onSuccess(list: List<ListUserEntity>, pageNum: Int) {
    // Clears the loading or error view before the new data decides which view applies.
    adapter.removeEmptyView()
    if (pageNum == START_PAGE_NUM) {
      srlContent.finishRefresh()
      adapter.setList(list)
      if (list.isEmpty()) {
        adapter.setEmptyView(emptyView)
        setCanRefreshOrLoadMore(false)
      }
    } else {
      srlContent.finishLoadMore()
      // An empty later page means there is nothing more to show. The rollback keeps pageNum on the
      // last page that had data, and addData with an empty list adds nothing.
      if (list.isEmpty()) {
        this.pageNum = this.pageNum.minus(1)
      }
      adapter.addData(list)
    }
  }

  private fun createLoadingView(): View {
    return UIHelper.inflate(context, R.layout.layout_base_loading_view)
  }

  private fun createErrorView(): View {
    return UIHelper.inflate(context, R.layout.layout_base_error_view).apply {
      // Retry shows the loading view, re-enables paging and reloads from page 1.
      click {
        adapter.setEmptyView(loadingView)
        setCanRefreshOrLoadMore(true)
        httpRequest(START_PAGE_NUM)
      }
    }
  }

  private fun createEmptyView(): View {
    return UIHelper.inflate(context, com.ralrofen.setting.R.layout.layout_hide_from_message_empty)
  }

  private fun setCanRefreshOrLoadMore(canDo: Boolean) {
    srlContent.setEnableRefresh(canDo)
    srlContent.setEnableLoadMore(canDo)
  }

  inner class HiddenMessageItemAdapter: BaseQuickAdapter<ListUserEntity, BaseViewHolder>(com.ralrofen.setting.R.layout.item_setting_hide_from_message) {
    override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
      val avatarView = holder.getView<ImageView>(com.ralrofen.setting.R.id.iv_avatar)
      val nameView = holder.getView<TextView>(com.ralrofen.setting.R.id.tv_name)
      val btnView = holder.getView<TextView>(com.ralrofen.setting.R.id.btn_un_hide)
      val ageAndRegionView = holder.getView<TextView>(com.ralrofen.setting.R.id.tv_age_and_region)
      // A row counts as hidden when the profile is hidden or the user blocked the viewer, but a
      // team channel row never counts as hidden.
      val isHiddenProfile = (item.isHideProfile || item.isBlockedMe()) && !item.isTeamChannel()

      btnView.text = string(R.string.unhide).lowercase()
      btnView.paintFlags = btnView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
      // A hidden-profile user gets the hidden_circle drawable instead of their avatar, except for
      // team channels.
      avatarView.load(
        if (item.isHideProfile && !item.isTeamChannel()) R.drawable.hidden_circle else item.avatar,
        "option_circle",
        cropInfo = item.cropInfo
      )
      nameView.text = if (item.isTeamChannel()) String.format(string(R.string.team_channel_app_name), string(R.string.app_full_name)).uppercase() else item.username
      if ((item.isHideProfile || item.matchedExpired()) && !item.isTeamChannel()) {
        nameView.setTextColor(color(R.color.text_sub_theme))
      } else {
        nameView.setTextColor(color(R.color.text_theme))
      }
      if (isHiddenProfile) {
        nameView.setTextColor(color(R.color.text_sub_theme))
        ageAndRegionView.text = string(R.string.hidden_user)
        ageAndRegionView.setTextColor(color(R.color.text_sub_theme))
      } else {
        nameView.setTextColor(color(if (item.matchedExpired() && !item.isTeamChannel()) R.color.text_sub_theme else R.color.text_theme))
        val location = item.location
        // Gender is resolved only when the show_discover_gender flag is on. Otherwise it is empty
        // and left out of the text.
        val gender = if (boolean__2(R.bool.show_discover_gender)) {
          TypeConfig.getInstance().typeGender.getValueByKey(item.gender, true)
        } else ""
        // Builds the age, then the dot string, a space and the gender if one exists, then ", " and
        // the dotted address if that is non-empty. With neither gender nor address, the text is
        // the age alone.
        val ageAndRegion = StringBuilder().apply {
          append(item.age)
          if (gender.isNotEmpty()) {
            append(string(R.string.dot)).append(" ").append(gender)
          }
          if (location.toDotAddress().isNotEmpty()) {
            append(", ").append(location.toDotAddress())
          }
        }.toString()
        ageAndRegionView.visible()
        ageAndRegionView.text = ageAndRegion
      }
      // Support and team channel rows hide the age line whichever branch ran above.
      if (item.isSupport() || item.isTeamChannel()) {
        ageAndRegionView.visible(false)
      } else {
        ageAndRegionView.visible(true)
      }
      // The listener is rebound on every convert, so a recycled row unhides the item it currently
      // shows.
      btnView.click {
        unHideMessage(item)
      }
      holder.itemView.click {}
    }
  }

  override fun onScrollTop() {
    rvList.scrollToPosition(0)
  }

  override fun onPause() {
    super.onPause()
    // This is posted on every pause after any successful unhide, because only the unhide success
    // path sets the flag.
    if (hasUnHideAction) {
      EventBusHelper.post(MessageUnHideEvent())
    }
  }

  override fun onDestroy() {
    EventBusHelper.unregister(this)
    // Detaching here keeps the socket from reaching a destroyed fragment's adapter.
    WsManager.getDefault()?.removeListener(wsSocketListener)
    super.onDestroy()
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
    // Rows are removed only when isBlocked is 1. Every row with the event's userId is removed, and
    // indexOf looks up its current position after earlier removals.
    if (adapter.data.isEmpty()) return
    val list = adapter.data.filter { it.userId == event.userId }
    if (list.isEmpty()) return
    list.forEach {
      val position = adapter.data.indexOf(it)
      if (position > -1 && event.isBlocked == 1) {
        adapter.removeAt(position)
        if (adapter.data.isEmpty()) {
          adapter.setEmptyView(emptyView)
          setCanRefreshOrLoadMore(false)
        }
      }
    }
  }

  /**
   * Set only by a successful unhide and read in onPause.
   */
  private var hasUnHideAction = false

  companion object {
    /**
     * Page numbers start at 1. onSuccess and onFailed compare against this value to tell a
     * first-page load from a load-more.
     */
    const val START_PAGE_NUM = 1
  }
}
