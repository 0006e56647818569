/*
 * Lets the user view, add, delete and reorder custom stickers in a four-column grid. The list
 * comes from CustomStickerManager and is fetched from the server when empty. Every change is saved
 * back to the manager and sent through ApiService. While there are fewer than 15 stickers, grid
 * position 0 is an add tile and sticker i sits at position i + 1; at 15 or more the tile
 * disappears and positions match list indices. Adding runs through the gallery pick,
 * onActivityResult, uploadSticker and updateSticker, while dragging runs through onItemMove and
 * onClearView into the move callback and then sortSticker.
 */
package com.ralrofen.message.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.CustomStickerManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.glideTransform.GlideProgressListener
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.message.R
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class AddCustomStickerActivity : BaseActivity() {
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val back: ImageView by bind(R.id.back)
    private val maxTips: TextView by bind(R.id.maxTips)
    private val titleCount: TextView by bind(R.id.titleCount)
    private val emptyAdd: LinearLayout by bind(R.id.empty_add)

    private lateinit var stickerAdapter: StickerAdapter
    /**
     * The adapter reads this list directly for its count and binding, so every change to it must
     * be followed by a notify call to keep the grid in step.
     */
    private var customStickers: MutableList<PhotoEntity> = mutableListOf()

    /**
     * Decides both whether each delete button is visible and whether tapping it opens the delete
     * dialog.
     */
    private var isEdit:Boolean =true

    override fun getLayoutId(): Int = R.layout.activity_add_custom_sticker


    override fun initView() {
        // Both this button and onBackPressed finish with RESULT_OK, whether or not anything
        // changed.
        back.click {
            setResult(Activity.RESULT_OK)
            finish()
        }
        emptyAdd.click {
            addSticker()
        }
        // Runs once per finished drag with its net adapter positions. It rotates the dragged
        // sticker through customStickers to match what notifyItemMoved already showed, then saves
        // the new order.
        stickerAdapter = StickerAdapter({ fromPosition, toPosition ->
            if (isMax()) {
                // In full mode adapter positions equal list indices, so both branches pick the
                // element at fromPosition.
                val removeSticker = if (fromPosition == customStickers.size - 1) {
                    customStickers.last()
                } else {
                    customStickers[fromPosition]
                }
                // Shifts the items between the two positions one step back, then drops the dragged
                // sticker into the freed slot; moving 0 to 2 turns [a, b, c] into [b, c, a].
                if (fromPosition < toPosition) {
                    for (i in fromPosition until toPosition) {
                        customStickers[i] = customStickers[i + 1]
                    }
                    customStickers[toPosition] = removeSticker
                }
                if (fromPosition > toPosition) {
                    for (i in fromPosition downTo toPosition + 1) {
                        customStickers[i] = customStickers[i - 1]
                    }
                    customStickers[toPosition] = removeSticker
                }
            } else {
                // Position 0 is the add button, so list indices are shifted by one
                val removeSticker = if (fromPosition > customStickers.size - 1) {
                    customStickers.last()
                } else {
                    customStickers[fromPosition - 1]
                }
                // The same rotation with every index lowered by one. Dragging adapter 1 to 3 takes
                // list index 0 to 2, so [a, b, c] becomes [b, c, a].
                if (fromPosition < toPosition) {
                    for (i in fromPosition until toPosition) {
                        customStickers[i - 1] = customStickers[i]
                    }
                    customStickers[toPosition - 1] = removeSticker
                }
                if (fromPosition > toPosition) {
                    // A backward move shifts items up by one; adapter 3 to 1 takes c from the end
                    // and turns [a, b, c] into [c, a, b].
                    for (i in fromPosition downTo toPosition + 1) {
                        customStickers[i - 1] = customStickers[i - 2]
                    }
                    customStickers[toPosition - 1] = removeSticker
                }
            }

            sortSticker()
        }, {
            // Deletion only starts after the user confirms in this dialog; cancelling leaves the
            // list untouched.
            CustomAlertDialog(
                context = this,
                content = string(R.string.content_delete_emoji),
                rightText = string(com.ralrofen.libs.R.string.label_yes),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                leftBtnColor = com.ralrofen.common.R.color.color_666666,
                rightAction = {
                    deleteSticker(it)
                }
            ).show()
        }, {
            addSticker()
        })

        recycler.addGridItemDecoration(
            10.dp2Px(),
            10.dp2Px())

        recycler.layoutManager = GridLayoutManager(this, 4)
        recycler.adapter = stickerAdapter
        // The adapter is handed to the callback as its ItemTouchHelperAdapter, and its canDrag,
        // onItemMove and onClearView below handle each drag.
        val callback = ManagePhotoItemTouchHelperCallback(stickerAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recycler)

        // Runs last so stickerAdapter is already assigned when notifyDataSetChanged is called on
        // it.
        initSticker()
    }

    /**
     * Fifteen or more stickers counts as full. This must agree with the adapter's isMaxNum, since
     * both decide whether positions are shifted by the add tile.
     */
    private fun isMax(): Boolean {
        return customStickers.size > 14
    }

    private fun initSticker() {
        // The cached list is shown at once. The server is asked only when that list is empty, and
        // the grid and tips refresh again once that request succeeds.
        customStickers = CustomStickerManager.instance.customStickerList
        stickerAdapter.notifyDataSetChanged()
        if (customStickers.isEmpty()) {
            CustomStickerManager.instance.requestCustomSickerList({
                customStickers = CustomStickerManager.instance.customStickerList
                stickerAdapter.notifyDataSetChanged()
                showTips()
            }, {})
        }
        showTips()
    }

    /**
     * Called after each change to the count. An empty list hides the grid in favour of the empty
     * add area; otherwise the title shows the count against 15, such as 3/15.
     */
    private fun showTips(){
        maxTips.visible(customStickers.size>14)
        if (customStickers.size == 0) {
            titleCount.text = string(R.string.custom_sticker_num)
            recycler.gone()
            emptyAdd.visible()
        } else {
            titleCount.text = "${string(R.string.custom_sticker_num)} (${customStickers.size}/15)"
            recycler.visible()
            emptyAdd.gone()
        }
    }

    /**
     * The order is saved locally first, then the server gets the attach ids joined by commas, such
     * as a,b,c. Its reply and any error are ignored, so the local order stands either way.
     */
    private fun sortSticker() {
        stickerAdapter.notifyDataSetChanged()
        CustomStickerManager.instance.saveCustomSticker(customStickers)
        ApiService.getApi()
            .sortEmoticonsList(customStickers.map { it.attachId }.joinToString(","))
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {}, onError = {}, onComplete = {}))
    }

    private fun addSticker() {
        // The gallery opens only after photo permission is granted. It uses request code 10001 and
        // allows one selected item, which onActivityResult reads back.
        PermissionHelper.requestByPhoto(this) {
            go(
                "/common/gallery",
                this@AddCustomStickerActivity,
                10001,
                params = {
                    withBoolean("text_show", false)
                    withBoolean("show_bottom_tip", false)
                    withBoolean("review_show", false)
                    withInt("max_selected_size", 1)

                    withString("gallery_title", string(com.ralrofen.common.R.string.label_add_custom_sticker))
                    withIntegerArrayList("select_type",arrayListOf(1))
                })
        }
    }

    private fun uploadSticker(path: String) {
        // The loading indicator stays up across the upload and the following addEmoticons call. It
        // is dismissed here only when the upload fails or returns an empty list.
        showLoading()
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            val requestBody = File(path).asRequestBody("multipart/form-data".toMediaTypeOrNull())
            // The part is named file, and its file name is built from the current time in
            // milliseconds.
            addFormDataPart("file", "IMG_${System.currentTimeMillis()}" , requestBody)
        }.build()
        ApiService.getApi().uploadFile(requestBody.parts.toMutableList())
            .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
                if (it.isNotEmpty()) {
                    updateSticker(it.first())
                } else {
                    dismissLoading()
                    ToastUtils.textToast(com.ralrofen.common.R.string.net_error)
                }
            }, onError = {
                dismissLoading()
                ToastUtils.textToast(it.message)
            }, onComplete = {}))
    }

    private fun updateSticker(entity: PhotoEntity) {
        // Registers the uploaded file as a sticker. Only on success is it inserted at index 0, so
        // a new sticker appears right after the add tile.
        ApiService.getApi().addEmoticons(entity.attachId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                customStickers.add(0, entity)
                CustomStickerManager.instance.saveCustomSticker(customStickers)
                stickerAdapter.notifyDataSetChanged()
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
                showTips()
            }))
    }

    private fun deleteSticker(photoEntity: PhotoEntity) {
        // The sticker leaves the local list only after the server confirms the delete. remove
        // matches by equality, and showTips refreshes the count when the call completes.
        ApiService.getApi().deleteEmoticons(photoEntity.attachId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                customStickers.remove(photoEntity)
                CustomStickerManager.instance.saveCustomSticker(customStickers)
                stickerAdapter.notifyDataSetChanged()
            }, onError = {
            }, onComplete = {
                showTips()
            }))
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10001 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Only the first selected asset is uploaded; a missing or empty list is
                    // ignored.
                    val selected = data.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
                    if(selected != null&&selected.isNotEmpty()){
                        uploadSticker(selected.first().path)
                    }
                }
            }
        }
    }

    /**
     * Maps adapter positions onto customStickers, putting the add tile at position 0 while the
     * list is not full. It turns the touch helper's many move events into one move report per
     * drag.
     */
    inner class StickerAdapter(
        val onItemMoved: ((fromPosition: Int, toPosition: Int) -> Unit),
        val onItemDelete: ((photoEntity: PhotoEntity) -> Unit),
        val clickAdd: (() -> Unit)
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(
                LayoutInflater.from(this@AddCustomStickerActivity)
                    .inflate(R.layout.item_manage_custom_sticker, parent, false)
            )
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val handler = LifecycleHandler(this@AddCustomStickerActivity)
            var ivPhoto: ImageView = itemView.findViewById(R.id.iv_photo)
            var flAdd: FrameLayout = itemView.findViewById(R.id.fl_add)
            var clRoot: View = itemView.findViewById(R.id.cl_root)
            var ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
            var pb: ProgressBar = itemView.findViewById(R.id.pb)
            fun addHolderBind() {
                flAdd.visible()
                // INVISIBLE rather than gone keeps the photo view's space in the cell layout.
                ivPhoto.visibility = View.INVISIBLE
                ivDelete.gone()
            }

            fun photoHolderBind(photoEntity: PhotoEntity) {
                flAdd.gone()
                ivPhoto.visible()
                ivPhoto.load(
                    photoEntity.url,
                    cropInfo = photoEntity.cropInfo,
                    useCache = photoEntity.useCache,
                    cacheSource = photoEntity.useCache,
                    listener = PhotoHolderBindProgressListener(),
                    lifecycleOwner = this@AddCustomStickerActivity)
            }
        }

        /**
         * The first and last positions of the current drag, or -1 when no drag is under way.
         * onItemMove fills them, and onClearView reports and then resets them.
         */
        private var moveFomPosition = -1
        private var moveToPosition = -1

        /**
         * With 14 stickers the grid has 15 cells including the add tile; with 15 stickers it still
         * has 15 cells but no tile.
         */
        override fun getItemCount(): Int {
            return if (isMaxNum()) {
                customStickers.size
            } else {
                customStickers.size + 1
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            if (isMaxNum()) {
                // In full mode the position equals the list index and no add tile exists.
                val photoEntity = customStickers[position]
                viewHolder.photoHolderBind(photoEntity)
                // Listeners are set again on every bind, so a recycled holder always deletes the
                // sticker it currently shows.
                viewHolder.ivDelete.click {
                    if(isEdit){
                        onItemDelete.invoke(photoEntity)
                    }
                }
                viewHolder.ivDelete.visible(isEdit)
            } else {
                if (position == 0) {
                    viewHolder.addHolderBind()
                    viewHolder.clRoot.click {
                        clickAdd()
                    }
                } else {
                    val photoEntity = customStickers[position - 1]
                    viewHolder.photoHolderBind(photoEntity)
                    viewHolder.ivDelete.click {
                        if(isEdit){
                            onItemDelete.invoke(photoEntity)
                        }
                    }
                    viewHolder.ivDelete.visible(isEdit)
                }
            }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            // While the list is not full, the add tile at position 0 is neither dragged nor
            // displaced, so any move that touches it is dropped.
            if (isMaxNum() || (fromPosition != 0 && toPosition != 0)) {
                notifyItemMoved(fromPosition, toPosition)
                // Only the first from position is kept while the to position is overwritten. A
                // drag from 1 through 2 to 3 is therefore reported as a single move from 1 to 3.
                if (moveFomPosition == -1) {
                    moveFomPosition = fromPosition
                }
                moveToPosition = toPosition
            }
        }

        private fun isMaxNum(): Boolean {
            return customStickers.size > 14
        }

        /**
         * Stops the add tile from being dragged; in full mode every cell is a sticker and can be
         * dragged.
         */
        override fun canDrag(position: Int): Boolean {
            return if (isMaxNum()) {
                true
            } else {
                position != 0
            }
        }

        /**
         * Called when the drag ends. A drop back at its start, or a list of one sticker, changes
         * nothing, but the positions are still reset for the next drag.
         */
        override fun onClearView() {
            if (moveFomPosition != -1 && moveToPosition != -1) {
                if (moveFomPosition != moveToPosition && customStickers.size > 1) {
                    onItemMoved(moveFomPosition, moveToPosition)
                }

                moveFomPosition = -1
                moveToPosition = -1
            }
        }
    }

    /**
     * A new instance is passed to each photo load; it declares no members of its own.
     */
    private class PhotoHolderBindProgressListener : GlideProgressListener

}
