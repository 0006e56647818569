/*
 * Lists the user's public photos through BaseManagePhotoFragment, taking them from the stored
 * user's photos. It reloads the list, redraws the adapter and refreshes the tips whenever a
 * ChangePrivatePhotoToPublicEvent arrives on the main thread.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.TextView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.ChangePrivatePhotoToPublicEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 公开相册
 */
class PublicPhotoFragment : BaseManagePhotoFragment() {

    private val tvTip by bind<TextView>(R.id.tv_tip)
    private val dragTip by bind<TextView>(R.id.tv_bottom) //drag tips

    override val layoutResId: Int get() {
        return R.layout.fragment_public_photo
    }

    override fun setOriginalList(): MutableList<PhotoEntity> {
        // Throws if no user is stored; the result is a new list, not the user's own.
        return UserManager.instance.getUser()!!.photos.toMutableList()
    }

    override fun showTipCall() {
        tvTip.visibility = if (photoList.size > 0) View.VISIBLE else View.GONE
        // Both tips are hidden on an empty album, and the drag tip shows only from two photos up.
        dragTip.visibility = if (photoList.size > 1) View.VISIBLE else View.GONE
    }

    override fun photoPageType(): Int {
        return 1
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePrivatePhotoToPublicEvent(event: ChangePrivatePhotoToPublicEvent) {
        // Tips come last, so their counts match the reloaded list.
        refreshPhoto()
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }
}
