/*
 * Shows the users a boost currently reaches as a paged, three-column grid, loaded through the
 * companion request function. Tapping a user opens their profile. An empty result shows a custom
 * view whose button sends non-gold users to upgrade and gold users to their boost record. Each
 * successful page posts an UpdateConversationBoostEvent.
 */
package com.ralrofen.message.fragment

import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.UpdateConversationBoostEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.SparkProvider
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ChatBoostResultAdapter
import com.ralrofen.message.net.ChatApiService
import io.reactivex.Flowable

class BoostResultListFragment : BaseListFragment<ListUserEntity>() {
    override fun initListView() {
        initChatToolBar()
        rvList.setHasFixedSize(true)
        rvList.addGridItemDecoration(
            dimen(R.dimen.chat_boost_all_item_space),
            dimen(R.dimen.chat_boost_all_item_space),
            true,
            false,
            true
        )
    }

    private fun initChatToolBar() {
        // Back finishes the whole hosting activity rather than popping this fragment.
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            requireActivity().finish()
        }
        toolbar.center(getString(R.string.chat_boost_fragment_title))
    }

    override fun customEmptyView(
        rootView: View,
        titleStr: String,
        block: () -> Unit,
        buttonStr: String,
        contentStr: String,
        iconDrawable: Drawable?,
        button2Str: String,
        button2Fun: (() -> Unit)?,
        animJsonPath: String?
    ) {
        // Replaces the title, button text and animation path with fixed values and passes the
        // other arguments through unchanged.
        super.customEmptyView(
            rootView,
            "No User is Boosted Now!",
            block =
            {
                val user = UserManager.getInstance().user
                if (user != null && !user.isGold) {
                    goUpgrade()
                } else if (user != null) {
                    go("/user/boostRecord", requireContext()) {
                        // The record screen receives the user id converted to Int, along with the
                        // avatar and username.
                        withInt("boost_record_profile_id", UserManager.getInstance().user!!.userId.toInt())
                        withString("boost_record_avatar", UserManager.getInstance().user!!.avatar)
                        withString("boost_record_user_name", UserManager.getInstance().user!!.username)
                    }
                }
            },
            buttonStr = "Get A BOOST",
            contentStr,
            iconDrawable,
            button2Str = button2Str,
            button2Fun = button2Fun,
            animJsonPath = "",
        )
    }

    override val layoutResId get(): Int = R.layout.fragment_boost_result_list

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        val adapter = ChatBoostResultAdapter(R.layout.item_boost_reult_list)
        // The clicked row is resolved through adapter.getItem, so the id matches the item
        // currently shown at that position.
        adapter.setOnItemClickListener { _, _, position ->
            goProfile(adapter.getItem(position).userId, from = "Boost_list")
        }
        return adapter
    }

    override fun createRequest() = request(pageNum)

    companion object {
        /** The page [pageNum] of the members a boost reaches now (this list's, and the Messages tab's boost strip's). */
        fun request(pageNum: Int): Flowable<HttpResult<List<ListUserEntity>>> {
            // Takes the filter map from SparkProvider and adds paging to it. Page 1 yields page
            // "1" and refresh "1", while page 2 yields only page "2". If the service is absent,
            // the map is null.
            val filterParams = SparkProvider.getInstance().service?.getFilterParams()?.apply {
                put("page", pageNum.toString())
                if (pageNum == 1)
                    put("refresh", "1")
            }
            // A boolean resource picks the new or the old search endpoint, and both take the same
            // arguments.
            return if (boolean__2(com.ralrofen.common.R.bool.search_use_new_api)) {
                ChatApiService.chat_api.newSearchBoost(
                    UserManager.getInstance().user?.userId.toString(),
                    map = filterParams
                )
            } else {
                ChatApiService.chat_api.searchBoost(
                    UserManager.getInstance().user?.userId.toString(),
                    map = filterParams
                )
            }

        }
    }

    override fun onSuccess(list: List<ListUserEntity>, pageNum: Int) {
        // The parent handles the page first, so the list is updated before the event goes out.
        super.onSuccess(list, pageNum)
        EventBusHelper.post(UpdateConversationBoostEvent())
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return GridLayoutManager(activity, 3)
    }
}
