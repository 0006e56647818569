/*
 * Lists the users who liked one timeline entry, fetching pages from the API with the timeline id
 * taken from the fragment arguments. BaseListFragment runs the list, and this class supplies the
 * adapter and the request for each page. The inner adapter binds the avatar, name, info line and
 * badges for each liker. Hidden likers lose their avatar, info line and badges, and tapping a
 * blocked liker shows a toast. A user-state event that marks a user blocked removes that user's
 * rows and shows the empty view once none are left.
 */
package com.ralrofen.moment.ui.liker

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.TimeLineLikerEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MomentLikerFragment : BaseListFragment<TimeLineLikerEntity>() {

    /**
     * Set from the arguments in initView before super.initView runs; createRequest reads it with a
     * non-null assertion.
     */
    private var timeLineId :String?=""

    override fun initView(root: View) {
        timeLineId = arguments?.getString("key_timeline_id","")
        // Null arguments and the empty default both finish the host activity, but super.initView
        // is still called afterwards.
        if(timeLineId.isNullOrEmpty()){
            activity?.finish()
        }
        super.initView(root)
    }

    override fun initListView() {
    }

    override fun createAdapter(): BaseQuickAdapter<TimeLineLikerEntity, BaseViewHolder> {
        return LikerAdapter()
    }

    override fun createRequest(): Flowable<HttpResult<List<TimeLineLikerEntity>>> {
        // The page requested is the inherited pageNum, so the base class decides which page each
        // call fetches.
        return ApiService.api.getTimelineLikes(timeLineId!!,pageNum)
    }


    inner class LikerAdapter : BaseQuickAdapter<TimeLineLikerEntity, BaseViewHolder>(com.ralrofen.moment.R.layout.item_liker_item){

        override fun convert(holder: BaseViewHolder, item: TimeLineLikerEntity) {
            // needHidden controls what is masked in this row, while the tap handler checks
            // isBlocked instead.
            val isBlocked = item.needHidden()
            // Hidden likers pass null instead of the avatar; placeholder and error both use the
            // same circle drawable.
            holder.getView<ImageView>(com.ralrofen.moment.R.id.avatar).load(if(isBlocked) null else item.avatar,
                "option_circle",placeholder = R.drawable.svg_man_circle,
                error = R.drawable.svg_man_circle, isAvatar = true)
            holder.getView<TextView>(com.ralrofen.moment.R.id.name).let{
                val username = StringUtils.deleteSugar(item.username)
                // Uppercased only when the username_need_cap bool resource is true, after
                // deleteSugar has cleaned the name.
                it.text = if (it.boolean(R.bool.username_need_cap)) {
                    username.uppercase()
                } else username
            }
            val info = holder.getView<TextView>(com.ralrofen.moment.R.id.tvAgeAndRegion)
            // Hidden likers get the hidden_user text; others get an address, age and gender line
            // built from the dotted location.
            info.text = if(isBlocked){
                string(R.string.hidden_user)
            }else{
                val address = item.location.toDotAddress()
                UserHelper.getAddress2Age2Gender(address,item.age,item.gender)
            }
            holder.itemView.click {
                if(item.isBlocked()) {
                    ToastUtils.textToast(R.string.you_blocked_this_user)
                    return@click
                }
                goProfile(userId = item.userId, from = "Moments")
            }
            // setGone hides on true, so each badge shows only when the liker has the flag and is
            // not hidden.
            holder.setGone(com.ralrofen.moment.R.id.ivVerify,!item.isVerified() || isBlocked)
            holder.setGone(com.ralrofen.moment.R.id.ivGold,!item.isGold() || isBlocked)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if(adapter.data.isEmpty()) return
        // Iterating a copy lets rows be removed from adapter.data inside the loop. Every row with
        // the event's userId is removed when isBlocked is 1, and any other value changes nothing.
        adapter.data.toList().forEach {
            if (event.userId == it.userId) {
                if (event.isBlocked == 1) {
                    adapter.data.remove(it)
                    adapter.notifyDataSetChanged()
                    // When the last row goes, the empty view is set and refresh and load-more are
                    // switched off.
                    if (adapter.data.isEmpty()) {
                        adapter.setEmptyView(emptyView)
                        setCanRefreshOrLoadMore(false)
                    }
                }
            }
        }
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
        // Every passed value is ignored: the like-list empty title, the first-to-like line and the
        // moment icon are used, with an empty button label and a no-op action.
        super.customEmptyView(
                rootView,
            getString(R.string.label_blog_like_list_empty), {}, "",
                getString(R.string.label_first_to_like),
            drawable(R.drawable.ic_moment_empty), "", null, "")
    }
}
