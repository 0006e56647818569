/*
 * Binds the posts row of a user profile list, reading the profile user from the owning
 * UserProfileBaseAdapter on every bind. A click on the posts label does one of two things. For a
 * blocked user other than the signed-in one, it hands a success-toast callback to the function set
 * through setUnblockCallback. Otherwise it routes to the user's moments screen. The label text is
 * a comma-joined list of post kinds gated by boolean resources, and the row collapses to zero
 * height when the user has no posts.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.string
import com.ralrofen.profile.R

class UserProfilePostProvider : BaseItemProvider<Any>() {
    /**
     * Takes an action to run once unblocking succeeds; while this is null, clicking a blocked
     * profile does nothing.
     */
    private var unblock: ((() -> Unit) -> Unit)? = null
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_PERSON_POSTS.toInt()
    override val layoutId: Int = R.layout.item_profile_posts

    fun setUnblockCallback(unblock: ((() -> Unit) -> Unit)?) {
        this.unblock = unblock
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        // The cast throws if this provider is registered on an adapter that is not a
        // UserProfileBaseAdapter.
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvPosts = helper.getView<TextView>(R.id.tv_label_posts)
        listOf(tvPosts).clicks {
            // A blocked user (other than the current one) must be unblocked before opening the posts
            if (user.isBlocked() && user.userId != UserManager.instance.user?.userId) {
                unblock?.invoke {
                    ToastUtils.textToast(
                        string(com.ralrofen.common.R.string.label_unblocked_tips).uppercase(),
                        level = ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                }
                return@clicks
            }
            // Opens the moments route with the user's id, username and key_go_to_blog set to
            // false.
            go("/moment/userMoment", context) {
                withInt("key_profile_id", user.userId.toInt())
                withString("key_title_name", user.username)
                withBoolean("key_go_to_blog", false)
            }
        }

        // Moments always comes first, blogs and videos follow only when their boolean resources
        // are true, and companion always comes last, so the list holds two to four entries.
        val postsMenuList = mutableListOf<String>().apply { add(string(R.string.label_my_moments_tips)) }
        if (boolean(com.ralrofen.common.R.bool.app_has_blog)) {
            postsMenuList.add(string(com.ralrofen.common.R.string.blogs_upper))
        }
        if (boolean(com.ralrofen.common.R.bool.moment_need_video_tab)) {
            postsMenuList.add(string(com.ralrofen.common.R.string.videos))
        }
        postsMenuList.add(string(com.ralrofen.common.R.string.label_companion_tab))

        // Setting the height to zero keeps the item in the adapter but takes no space on screen.
        if (postsMenuList.isEmpty() || !user.hasAnyPost()) {
            helper.itemView.layoutParams.height = 0
        } else {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // With both flags true, the label shows four strings joined by ", ", the default
            // separator of joinToString.
            val postsMenu = when (postsMenuList.size) {
                1 -> {
                    postsMenuList[0]
                }
                else -> {
                    val postsMenuToString = postsMenuList.joinToString()
                    postsMenuToString.lastIndexOf(",")
                    postsMenuToString
                }
            }
            tvPosts.text = postsMenu
        }
    }
}
