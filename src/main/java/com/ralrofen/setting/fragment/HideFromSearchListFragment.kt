/*
 * Shows a paged list of users the viewer has hidden from search, lets gold viewers unhide them,
 * and shows non-gold viewers locked rows that lead to the upgrade page. createRequest supplies
 * each page for the current pageNum, and onRequestFinish then sets the upgrade button and the
 * top-tips header from the loaded data. ItemAdapter draws every row and sends taps on the unhide
 * button to unHide, which calls the server and removes the row. EventBus handlers for hide-state,
 * payment and premium-expiry events change the adapter and the gold flag on the main thread; they
 * are registered in initView and unregistered in onDestroy.
 */
package com.ralrofen.setting.fragment

import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateHideFromSearchEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HideFromSearchListFragment : BaseListFragment<ListUserEntity>() {
    private val btnWhoIHidden by bind<Button>(R.id.btn_who_i_hide)
    /**
     * Copy of the viewer's gold status, refreshed after loads and payment events to drive the
     * button; rows read UserManager themselves instead of this field.
     */
    private var gold = false
    override val layoutResId get() = R.layout.layout_hide_from_search
    override fun initListView() {
    }

    override fun initView(root: View) {
        super.initView(root)
        // Paired with the unregister in onDestroy; without this the @Subscribe handlers below
        // never receive events.
        EventBusHelper.register(this)
        btnWhoIHidden.click {
            goUpgrade(from = "Hide_from_search")
        }
    }

    override fun createAdapter(): ItemAdapter {
        val adapter = ItemAdapter()
        // BaseQuickAdapter only reports child clicks for ids registered here, so the listener
        // below would never see bt_un_hide otherwise.
        adapter.addChildClickViewIds(R.id.bt_un_hide)
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.bt_un_hide && activity != null) {
                unHide(adapter.getItem(position))
            }
        }
        return adapter
    }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // The same resource flag also picks the unhide endpoint in unHide, so listing and unhiding
        // use the same API family.
        return if (boolean(com.ralrofen.common.R.bool.search_use_new_api)) {
            ApiService.getApi().newGetSearchHiddenUsers(pageNum)
        } else ApiService.getApi().getSearchHiddenUsers(pageNum)
    }

    override fun createEmptyView(): View {
        return UIHelper.inflate(
            context,
            R.layout.layout_hide_from_search_empty
        )
    }

    override fun canBlockDelete(): Boolean = false
    override fun onRequestFinish() {
        super.onRequestFinish()
        // Falls back to non-gold when no user is loaded.
        gold = (UserManager.getInstance().user?.isGold) ?: false
        // With no rows the button is hidden outright; with rows it shows only for non-gold
        // viewers, e.g. gold false and 3 rows makes it visible.
        if (adapter.data.isEmpty()) {
            btnWhoIHidden.gone()
        } else {
            btnWhoIHidden.visible(!gold)
        }
        // Runs only for the first page with data, and old headers are removed first, so repeated
        // refreshes leave exactly one header.
        if (pageNum == START_PAGE_NUM && adapter.data.isNotEmpty()) {
            val header = UIHelper.inflate(requireContext(), R.layout.header_hidden_top_tips)
            adapter.removeAllHeaderView()
            adapter.addHeaderView(header)
        }
    }

    private fun unHide(item: ListUserEntity) {
        val api = if (boolean(com.ralrofen.common.R.bool.search_use_new_api)) {
            ApiService.getApi().newUnHideProfileFromSearch(item.userId)
        } else ApiService.getApi().unHideProfileFromSearch(item.userId)
        // On success the lambda returns WithData(Unit) when the last row was just removed and
        // Otherwise when rows remain.
        api.compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                ToastUtils.textToast(
                    string(com.ralrofen.common.R.string.label_unhidden_tips).uppercase(),
                    level = ToastUtils.TOAST_LEVEL_SUCCESS
                )
                // Removes by item rather than by the clicked position, so the row is found even if
                // the list shifted during the request.
                adapter.remove(item)
                // Once the last row is gone the empty view is restored and refresh and load-more
                // are turned off.
                if (adapter.data.isEmpty()) {
                    adapter.setEmptyView(emptyView)
                    setCanRefreshOrLoadMore(false)
                    WithData(Unit)
                } else {
                    Otherwise
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hideStateEvent(event: UpdateHideFromSearchEvent) {
        // Only unhide events change this list; hide events are ignored.
        if (!event.isHide) {
            val user = adapter.data.find { event.userId == it.userId }
            if (user != null) {
                adapter.remove(user)
            }
            // Also runs when the user was not in the list, so an already empty list reloads from
            // the server.
            if (adapter.data.isEmpty()) {
                srlContent.autoRefresh()
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        adapter.run {
            // Re-reads the status after payment; notifyDataSetChanged rebinds every row so convert
            // switches locked rows to full ones.
            gold = (UserManager.getInstance().user?.isGold) ?: false
            btnWhoIHidden.visible(!gold)
            if (itemCount > 0) {
                notifyDataSetChanged()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Events with expired false change nothing.
        if (event.expired) {
            adapter.run {
                gold = (UserManager.getInstance().user?.isGold) ?: false
                btnWhoIHidden.visible(!gold)
                if (itemCount > 0) {
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Resets to the first page before requesting so the list reloads from its start rather
        // than appending.
        pageNum = START_PAGE_NUM
        httpRequest(pageNum)
        super.onUpdateUserStateEvent(event)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    inner class ItemAdapter : BaseQuickAdapter<ListUserEntity, BaseViewHolder>(
        R.layout.item_setting_hide_from_search_item
    ) {

        /**
         * Each branch sets its own visibility, text and click target, since recycled views keep
         * whatever the previous bind left.
         */
        override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
            val avatarView = holder.getView<ImageView>(R.id.avatar)
            val nameView = holder.getView<TextView>(R.id.name)
            val ageRegionView = holder.getView<TextView>(R.id.tv_age_and_region)
            val hideLayout = holder.getView<LinearLayout>(R.id.hide_layout)
            val btUnHide = holder.getView<TextView>(R.id.bt_un_hide)
            // A user who hid their profile or blocked the viewer is shown as hidden.
            val hideUser = item.isHideProfile || item.isBlockedMe()
            val gold = (UserManager.getInstance().user?.isGold) ?: false
            // Hidden or blocking users get a placeholder avatar instead of their photo
            val hideBg: Any? = if (hideUser) com.ralrofen.common.R.drawable.hidden_circle else item.avatar
            avatarView.load(
                hideBg,
                "option_circle",
                !gold,
                com.ralrofen.common.R.drawable.default_avatar_blur,
                com.ralrofen.common.R.drawable.default_avatar_blur,
                5.dp2Px(context),
                cropInfo = item.cropInfo
            )
            // The label text is rebuilt on every bind, in lower case.
            btUnHide.text = string(com.ralrofen.common.R.string.unhide).lowercase()
            if (!gold) {
                // Non-gold users only see a locked row that leads to the upgrade page
                nameView.gone()
                ageRegionView.gone()
                hideLayout.visible()
                btUnHide.gone()
                holder.itemView.click {
                    goUpgrade(from = "Hide_from_search")
                }
            } else {
                nameView.visible()
                ageRegionView.visible()
                hideLayout.gone()
                btUnHide.visible()
                // OR adds underlining while keeping the existing paint flags.
                btUnHide.paintFlags = btUnHide.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                nameView.text = item.username
                if (hideUser) {
                    nameView.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                    ageRegionView.text = string(com.ralrofen.common.R.string.hidden_user)
                    ageRegionView.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                } else {
                    nameView.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    val location = item.location
                    // Gender is an empty string when the show_discover_gender flag is off, so only
                    // age is written before the comma.
                    val gender =
                        if (boolean(com.ralrofen.common.R.bool.show_discover_gender)) TypeConfig.getInstance().typeGender.getValueByKey(
                            item.gender,
                            true
                        ) else ""
                    val genderBuilder = StringBuilder()
                    genderBuilder.append(item.age)
                    if (gender.isNotEmpty()) {
                        // For example age 25 with gender text G gives "25", then the dot string,
                        // then " G".
                        genderBuilder.append(string(com.ralrofen.common.R.string.dot)).append(" ").append(gender)
                    }
                    // This appends to the same builder, so the text becomes age, optional gender,
                    // ", " and the dotted address.
                    val regionBuilder = genderBuilder
                        .append(", ")
                        .append(location.toDotAddress())
                    ageRegionView.visible()
                    ageRegionView.text = regionBuilder.toString()
                }
                // Gold rows open the profile, while locked rows above open the upgrade page.
                holder.itemView.click {
                    goProfile(item, from = "Hide_from_search")
                }

            }
        }
    }
}
