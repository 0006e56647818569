/*
 * Subclasses supply the row provider, the request for one page and the source name, and this base
 * class builds the adapter from them and carries out the row actions. Each action calls the API on
 * the io thread and handles the result on the main thread. On failure it shows the server message
 * as a toast.
 */
package com.ralrofen.contact.ui.like

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.contact.common.MultiTemplateAdapter
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable

/**
 * One list of the contacts pages: the rows of [provider], a tap opens the profile. Wink, chat,
 * like and remove actions are shared by the pages.
 */
abstract class ContactUserListFragment : BaseListFragment<ListUserEntity>() {
    abstract val provider: BaseItemProvider<ListUserEntity>
    /**
     * The source name sent with the profile, like and chat requests.
     */
    abstract val profileFrom: String

    override fun initListView() {}

    abstract fun request(): Flowable<HttpResult<MutableList<ListUserEntity>>>

    /**
     * The API returns a mutable list, and the cast only changes the declared element type to what
     * BaseListFragment expects.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createRequest() = request() as Flowable<HttpResult<List<ListUserEntity>>>

    /**
     * Each row tap opens that user's profile with profileFrom as the source.
     */
    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> = MultiTemplateAdapter().apply {
        addItemProvider(provider)
        setOnItemClickListener { _, _, position -> goProfile(getItem(position).userId, from = profileFrom) }
    }

    /**
     * On success only the local liked flag is set and the whole list is redrawn, without reloading
     * the row.
     */
    protected fun like(user: ListUserEntity) = ApiService.api.likeUser(user.userId, profileFrom).compose(RxUtil.ioMain())
        .subscribe(HttpResultSubscriber(this, { user.liked = 1; adapter.notifyDataSetChanged() }, { ToastUtils.textToast(it.message) }))

    protected fun wink(user: ListUserEntity) = ApiService.api.sendWink(user.userId, user.userId, "", "1").compose(RxUtil.ioMain())
        .subscribe(HttpResultSubscriber(this, { ToastUtils.textToast(getString(com.ralrofen.common.R.string.label_wink_sent)) }, { ToastUtils.textToast(it.message) }))

    protected fun chat(user: ListUserEntity) {
        go("/message/messageChat") {
            // The whole user is handed to the chat page as JSON.
            withString("chat_user_item_data_key", JsonUtil.toJson(user))
            withString("chat_user_open_from", profileFrom)
        }
    }

    /** Drops the row once the server has done [request]. */
    @Suppress("UNCHECKED_CAST")
    protected fun remove(user: ListUserEntity, request: Flowable<*>) = (request as Flowable<HttpResult<Any?>>).compose(RxUtil.ioMain())
        .subscribe(HttpResultSubscriber(this, { adapter.remove(user) }, { ToastUtils.textToast(it.message) }))
}
