/*
 * Lets the user pick one photo from the current user's photos whose status is not 0, shown in a
 * three-column grid. The selection is tracked twice, by each PhotoEntity's isSelect flag and by
 * the index isButtonSelected, and taps, delete refreshes and onDestroy keep the two in step. A
 * preset index can arrive in the "choice_position" extra. Choices go out as EventBusHelper events:
 * picking a photo posts it with its position and closes the screen. Registration happens in
 * initView after the list is built and ends in onDestroy, and a DeletePhotoEvent reloads the list.
 */
package com.ralrofen.common.activity.gallery

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.activity.photo.adapter.SmCardMorePhotosAdapter
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.MoreCardPhotoEvent
import com.ralrofen.common.event.SelectMorePhotoAttachIdEvent
import com.ralrofen.common.event.SelectMorePhotoUrlEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GallerySmCardActivity : BaseActivity() {
    private lateinit var publicPhotoAdapter: SmCardMorePhotosAdapter
    private val mLoadingView: DataLoadingView by bind(R.id.loadingView)
    private val rvPhotos: RecyclerView by bind(R.id.rv_more_photos)
    private val btnUploadMorePhotos : TextView by bind(R.id.tv_upload_photos)
    private val photoList = mutableListOf<PhotoEntity>()
    /**
     * Index passed in through the intent extras, or -1 when none was given.
     */
    private var choicePosition: Int = -1
    /**
     * Index into photoList of the photo whose isSelect is true, or -1 when nothing is selected.
     */
    private var isButtonSelected: Int = -1

    override fun getLayoutId() = R.layout.activity_gallery_sm_card

    override fun initView() {
        toolbar.left(R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.title_select_your_best_photo))
        val bundle = intent.extras
        // A missing bundle and a missing key both give -1.
        choicePosition = bundle?.getInt("choice_position", -1) ?: -1
        btnUploadMorePhotos.visible()
        btnUploadMorePhotos.click {
            "/user/managePhoto".go()
        }
        initPublicPhotoList()
        EventBusHelper.register(this)
    }

    private fun initPublicPhotoList() {
        // filter returns a new list holding the same PhotoEntity objects, so isSelect changes made
        // here are seen through the user's photo list too; the !! throws when UserManager holds no
        // user.
        val list = UserManager.getInstance().user!!.photos.filter { it.status !=0 }
        photoList.addAll(list)
        if (choicePosition != -1) {
            // The preset index must lie inside the filtered list.
            photoList[choicePosition].isSelect = true
            isButtonSelected = choicePosition
        }
        publicPhotoAdapter = SmCardMorePhotosAdapter(photoList).apply {
            setChoiceClick {
                EventBusHelper.post(SelectMorePhotoAttachIdEvent(it))
            }
            setOnItemClick {
                EventBusHelper.post(SelectMorePhotoUrlEvent(it))
            }
            setOnItemPositionClick { position ->
                if (isButtonSelected != -1) {
                    photoList[isButtonSelected].isSelect = false
                    notifyItemChanged(isButtonSelected)
                }
                // Tapping another item moves the selection, while tapping the selected one toggles
                // it off: with 2 selected, tapping 5 clears 2 and marks 5, and tapping 2 clears it
                // and leaves the index at -1.
                if (isButtonSelected != position) {
                    photoList[position].isSelect = true
                    isButtonSelected = position
                    notifyItemChanged(position)
                } else {
                    isButtonSelected = -1
                }
                notifyDataSetChanged()
                // A new selection posts the photo with its index and closes the screen; a
                // deselection posts an entity whose url is "photo_placeHolder", with the tapped
                // index, and stays open.
                if (photoList[position].isSelect) {
                    EventBusHelper.post(MoreCardPhotoEvent(photoList[position], position))
                    finish()
                } else {
                    EventBusHelper.post(MoreCardPhotoEvent(PhotoEntity(url = "photo_placeHolder"), position))
                }
                notifyDataSetChanged()
            }
        }
        // With no photos the empty view is shown, its two buttons are wired and the upload button
        // is hidden; the adapter is still attached below.
        if (list.isEmpty()) {
            mLoadingView.showEmptyView()
            findViewById<View>(R.id.tv_no_more_photo_btn).click {
                "/user/managePhoto".go()
            }
            findViewById<View>(R.id.ivBestPhotoBack).click {
                finish()
            }
            btnUploadMorePhotos.gone()
        }
        rvPhotos.adapter = publicPhotoAdapter
        rvPhotos.layoutManager = GridLayoutManager(this@GallerySmCardActivity, 3)
        rvPhotos.addGridItemDecoration(10.dp2Px(), 10.dp2Px())
    }

    /**
     * Delivered on the main thread because the handler changes views and notifies the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        val photos = UserManager.getInstance().user!!.photos.filter { it.status !=0 }
        // Same photos as the initial list
        val list = photos
        if (list.isEmpty()) {
            mLoadingView.showEmptyView()
            findViewById<View>(R.id.tv_no_more_photo_btn).click {
                "/user/managePhoto".go()
            }
            findViewById<View>(R.id.ivBestPhotoBack).click {
                finish()
            }
            btnUploadMorePhotos.gone()
        }
        // The selected entity is kept by reference before the list is cleared so it can be found
        // again afterwards.
        val selected = if (isButtonSelected != -1) photoList[isButtonSelected] else null
        photoList.clear()
        photoList.addAll(list)
        publicPhotoAdapter.notifyDataSetChanged()
        // Moves the selected index to follow the selected photo in the new list.
        if (selected != null) {
            // The search compares by identity, so it only finds the photo when the user's list
            // still returns the same object; when it is gone its flag is cleared.
            isButtonSelected = photoList.indexOfFirst { it === selected }
            if (isButtonSelected == -1) {
                selected.isSelect = false
            }
        }
        // When choicePosition equals the new size, for example 4 after the list shrank to 4, the
        // last item (index 3) is unmarked; otherwise the item at choicePosition is unmarked if it
        // is in range.
        if (choicePosition == list.size && choicePosition > 0) {
            photoList[choicePosition -1].isSelect = false
        } else if (choicePosition != -1 && choicePosition < list.size) {
            photoList[choicePosition].isSelect = false
        }
    }


    override fun onDestroy() {
        EventBusHelper.unregister(this)
        // The selection flag is cleared on the shared entity before the screen goes away.
        if (isButtonSelected != -1) {
            photoList[isButtonSelected].isSelect = false
        }
        super.onDestroy()
    }

}
