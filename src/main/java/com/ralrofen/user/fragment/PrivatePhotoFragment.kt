/*
 * Lists the user's private album photos through BaseManagePhotoFragment, which this class feeds
 * with the stored user's privateAlbum, an empty view and the tip rules. When a
 * ChangePublicPhotoToPrivateEvent arrives on the main thread, it reloads the photos, redraws the
 * adapter and then re-evaluates the tips.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.ChangePublicPhotoToPrivateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 私密相册
 */
class PrivatePhotoFragment : BaseManagePhotoFragment() {

    private val tvTip by bind<TextView>(R.id.tv_tip)
    private val dragTip by bind<TextView>(R.id.tv_bottom) //drag tips

    override val layoutResId: Int get() {
        return R.layout.fragment_private_photo
    }

    override fun initView(root: View) {
        super.initView(root)
        // The empty view is inflated anew on every initView, and its upload button is wired to
        // jumpAddPhoto.
        val emptyView = UIHelper.inflate(requireContext(), R.layout.layout_private_empty_view)
        val btUpload = emptyView.findViewById<Button>(R.id.bt_upload)
        btUpload.text = string(com.ralrofen.common.R.string.btn_content_private_photos)
        btUpload.click { jumpAddPhoto() }
        manageAdapter.setEmptyView(emptyView)
    }

    override fun setOriginalList(): MutableList<PhotoEntity> {
        // Throws if no user is stored; toMutableList hands the base a new list, so editing it
        // leaves privateAlbum itself untouched.
        return UserManager.instance.getUser()!!.privateAlbum.toMutableList()
    }

    override fun showTipCall() {
        tvTip.visibility = if (photoList.size > 0) View.VISIBLE else View.GONE
        // The drag tip needs at least two photos: with one photo tvTip shows and dragTip stays
        // hidden.
        dragTip.visibility = if (photoList.size > 1) View.VISIBLE else View.GONE
    }

    override fun needCartoon(): Boolean {
        return false
    }

    override fun photoPageType(): Int {
        // The public page returns 1 here.
        return 2
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePublicPhotoToPrivateEvent(event: ChangePublicPhotoToPrivateEvent) {
        // Reload first, then notify the adapter and refresh the tips, so that both see the new
        // list.
        refreshPhoto()
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }
}
