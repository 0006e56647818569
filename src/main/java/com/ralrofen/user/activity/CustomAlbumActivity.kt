/*
 * Shows one custom album's photos in a CustomPhotoFragment and offers rename and delete through a
 * "more" menu. initView finishes at once when the intent carries no album entity. Otherwise it
 * titles the toolbar, creates the fragment and places it in lnlContent. Rename and delete both go
 * through the fragment as a CustomAlbumInterface, so they take the album's current data from the
 * fragment, not from the intent entity. Each change is posted as a CustomAlbumChangeEvent for
 * other listeners.
 */
package com.ralrofen.user.activity

import android.widget.TextView
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CustomAlbumChangeEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.dialog.AddCustomAlbumDialog
import com.ralrofen.user.fragment.album.CustomAlbumInterface
import com.ralrofen.user.fragment.album.CustomPhotoFragment

/**
 * 自定义相册: the photos of one custom album (keyCustomAlbumEntity), named in the title; its "more"
 * menu renames or deletes the album.
 */
class CustomAlbumActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_custom_album
    }

    override fun initView() {
        // The cast yields null for a missing extra, and finish plus return stop the setup before
        // any view is touched.
        val entity = intent.getSerializableExtra("keyCustomAlbumEntity") as CustomAlbumEntity? ?: run {
            finish()
            return
        }
        toolbar.left(CommonR.drawable.icon_back).click {
            finish()
        }
        val title = toolbar.center(entity.name.uppercase())
        // The menu actions and the layout use this same fragment instance, so the actions work on
        // what is shown.
        val album = CustomPhotoFragment.newInstance(entity)
        toolbar.right(CommonR.drawable.icon_more).click {
            MoreDialog.Builder(this)
                .addEditItem { rename(album, title) }
                .addDeleteItem { delete(album) }
                .cancelButton()
                .build()
                .show()
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.lnlContent, album)
            .commitAllowingStateLoss()
    }

    private fun rename(album: CustomAlbumInterface, title: TextView) {
        // The dialog starts from the fragment's current album, so a second rename sees the name
        // set by the first.
        AddCustomAlbumDialog(this, album.getAlbum()) {
            title.text = it.name.uppercase()
            // The dialog's result updates the title, then the fragment, and then the listeners
            // through the event.
            album.updateAlbum(it)
            EventBusHelper.post(CustomAlbumChangeEvent(it.id, CustomAlbumChangeEvent.Action.ChangeName(it.name)))
        }.show()
    }

    private fun delete(album: CustomAlbumInterface) {
        CustomAlertDialog(
            this,
            content = string(if (album.getPhotos().isEmpty()) R.string.label_delete_custom_album else R.string.label_delete_custom_album_and_photo),
            leftText = string(CommonR.string.label_cancel),
            rightText = string(CommonR.string.label_YES),
            rightAction = {
                ApiService.getApi().deleteCustomAlbum(album.getAlbumId())
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                        // Every entry with this id is removed from the cached user's album list
                        // before listeners hear of the deletion.
                        UserManager.getInstance().user?.customAlbum?.removeAll { it.id == album.getAlbumId() }
                        EventBusHelper.post(CustomAlbumChangeEvent(album.getAlbumId(), CustomAlbumChangeEvent.Action.DeleteAlbum))
                        finish()
                    }, {
                        ToastUtils.textToast(it.message)
                    }))
            }
        ).show()
    }
}
