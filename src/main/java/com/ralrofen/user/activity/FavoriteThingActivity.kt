/*
 * Shows the favorite-thing options from TypeConfig as a selectable list, with the user's saved
 * keys already selected. Each time the selection changes, the tip text and the save button state
 * are worked out again from the adapter's selectTagList. Save is only enabled when something is
 * selected and the selection differs from the saved keys. Saving sends the keys, replaces the
 * cached user with the response, broadcasts UpdateFavoriteThingEvent and closes the screen.
 */
package com.ralrofen.user.activity

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeLevelEntity
import com.ralrofen.common.event.UpdateFavoriteThingEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.FavoriteThingAdapter
import okhttp3.internal.toLongOrDefault

class FavoriteThingActivity : BaseActivity() {

    /**
     * This field is null until initView creates it, and stays null if toolbar.right returns null;
     * checkSaveBtnState does nothing while it is null.
     */
    private var saveBtn: TextView? = null
    private val rvFavThing by bind<RecyclerView>(R.id.rv_fav_thing)
    private val tvFavTip by bind<TextView>(R.id.tv_fav_tip)

    private val favThingList = mutableListOf<TypeLevelEntity>()
    private val favThingAdapter = FavoriteThingAdapter()
    /**
     * The saved string is parsed once, on first use, so later changes to the cached user are not
     * seen here. For example, "3,7" becomes [3, 7], an entry that cannot be parsed becomes 0, and
     * a missing user or field gives an empty list.
     */
    private val favoriteThingsIds by lazy {
        UserManager.instance.getUser()?.favoriteThings?.split(",")?.mapNotNull { it.toLongOrDefault(0) }
            ?: listOf()
    }

    companion object {
        /**
         * Here this limit only drives the tip text.
         */
        const val MAX_SELECT_COUNT = 10
    }

    override fun getLayoutId(): Int = R.layout.activity_favorite_thing

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)?.click { finish() }
        toolbar.center(string(com.ralrofen.common.R.string.label_my_fav_things).uppercase())
        // The save button must be created before checkSaveBtnState runs, or that first check would
        // find saveBtn null and skip it.
        saveBtn = toolbar.right(string(R.string.label_save_up))?.apply { click { updateProfile() } }
        // The list and its preselection are set up before the two state updates, because both of
        // them read the adapter's selection.
        initFavThingList()
        checkSaveBtnState()
        updateFavThingTip()
    }

    private fun initFavThingList() {
        favThingList.addAll(TypeConfig.instance.typeFavoriteThings)
        favThingAdapter.apply {
            setList(favThingList)
            setSelectTag(favoriteThingsIds)
            setOnTagSelectChangeCallback { _, _ ->
                updateFavThingTip()
                checkSaveBtnState()
            }
        }

        rvFavThing.apply {
            layoutManager = LinearLayoutManager(this@FavoriteThingActivity)
            adapter = favThingAdapter
        }
    }

    private fun checkSaveBtnState() {
        saveBtn?.let {
            var sameFavoriteThings = true
            // Every selected key must be among the saved keys, and the sizes must match. With
            // saved [3, 7]: selecting {3, 7} counts as unchanged, {3} differs in size, and {3, 9}
            // contains 9, which is not saved. return@forEach only ends the current step, but once
            // the flag is false it stays false.
            favThingAdapter.selectTagList.forEach { favThing ->
                if (!favoriteThingsIds.contains(favThing.key)) {
                    sameFavoriteThings = false
                    return@forEach
                }
            }
            if (favoriteThingsIds.size != favThingAdapter.selectTagList.size) {
                sameFavoriteThings = false
            }
            // An empty selection keeps save disabled as well, so an empty list is never sent.
            if (favThingAdapter.selectTagList.isEmpty() || sameFavoriteThings) {
                it.isEnabled = false
                it.setTextColor(it.color(com.ralrofen.common.R.color.color_888888))
            } else {
                it.isEnabled = true
                it.setTextColor(it.color(com.ralrofen.common.R.color.text_theme))
            }
        }
    }

    //更新FavoriteThing提示信息
    private fun updateFavThingTip() {
        // For example, 7 selected leaves 3, which uses the plural string; 9 selected leaves 1,
        // which uses the singular string; 10 or more shows the done string.
        val selectCount = favThingAdapter.selectTagList.size
        if (selectCount >= MAX_SELECT_COUNT) {
            tvFavTip.text = string(com.ralrofen.common.R.string.label_my_fav_things_tip_done)
        } else {
            val remainCount = MAX_SELECT_COUNT - selectCount
            if (remainCount == 1) {
                tvFavTip.text = string(com.ralrofen.common.R.string.label_my_fav_things_select, remainCount)
            } else {
                tvFavTip.text = string(com.ralrofen.common.R.string.label_my_fav_things_select_s, remainCount)
            }
        }
    }

    /**
     * On failure the message is shown as a toast and the screen stays open with its selection, so
     * the user can try again.
     */
    private fun updateProfile() {
        // The keys are sent comma-separated, as "3,7". On success the cached user is replaced with
        // the response.
        ApiService.api.updateProfile(mapOf("user[favoriteThings]" to favThingAdapter.selectTagList.joinToString(",") { it.key.toString() }))
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                UserManager.instance.user = it
                EventBusHelper.post(UpdateFavoriteThingEvent())
                finish()
            }, onError = { ToastUtils.textToast(it.message) }))
    }
}
