/*
 * Shows the device's media as a grid of albums and then, after one is picked, as a paged grid of
 * its images and videos, and sends the chosen assets back to the caller. One RecyclerView is
 * reused for both screens: changeAlbumsList and changeImageList swap its layout manager, spacing
 * decoration and adapter, and back navigation flips from the asset grid to the albums. Intent
 * extras read in initArgs set the limits that both loaders and the selection rules use. The shared
 * selects list is changed only by selectImage and selectVideo, and GalleryAdapter reads it to draw
 * masks and order numbers. The Done button returns that list with RESULT_OK.
 */
package com.ralrofen.common.activity.gallery

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.extend.load
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.GallerySource
import com.ralrofen.libs.gallery.entity.AlbumEntity
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.Locale

class AlbumFolderActivity : BaseActivity() {

    private val titleTv: TextView by bind(R.id.title)
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val refreshLayout: SmartRefreshLayout by bind(R.id.refresh_layout)

    /**
     * Filled by loadAlbums; the album click handler indexes it by adapter position, so it must
     * stay in the order the album adapter shows.
     */
    private var albums = mutableListOf<AlbumEntity>()

    /** 当前已经选中的图片信息 所有选择要针对这个做操作 而不要针对选中图标来操作*/
    var selects = arrayListOf<AssetEntity>()
    /**
     * Asset type codes to load; defaults to both 1 and 2 when the extra is absent. Type 1 goes
     * through the image selection path and type 2 through the video path.
     */
    private var types: ArrayList<Int> = arrayListOf()
    /**
     * Caps only how many images may be picked; selectVideo allows one video and only when nothing
     * else is selected.
     */
    var maxSelectNum = 1 // 最大选择数
    private var maxDurationSeconds = 30 // 最大时长
    private var minDurationSeconds = 10// 最小时长
    private var title = ""// 标题

    /**
     * Kept as strings and passed unparsed to GallerySource for both albums and assets.
     */
    private var minImageHeight: String? = null
    private var minImageWidth: String? = null

    /**
     * The Done button. It stays null until initToolbar runs, so updateRightView does nothing
     * before then.
     */
    private var rightView: View? = null

    private val albumLayoutManager by lazy { GridLayoutManager(this, 2) }
    private val albumItemDecoration by lazy {
        GridLayoutDivider.Builder().setDividerThickness(16.dp2Px()).setSideDividerThickness(16.dp2Px())
            .drawLREdgesDivider(true).drawTopEdgeDivider(true).drawBottomEdgeDivider(true).build()
    }

    private val albumAdapter by lazy {
        AlbumAdapter().apply {
            // Opens the chosen album by name; the name is also what later load-more pages are
            // fetched by.
            setOnItemClickListener { adapter, view, position ->
                changeImageList(albums[position].name)
            }
        }
    }

    private val imageAdapter by lazy {
        GalleryAdapter().apply {
            // Items whose type is neither 1 nor 2 ignore taps.
            setOnItemClickListener { _, _, position ->
                val type = getItem(position).type
                when (type) {
                    1 -> {
                        selectImage(data[position])
                    }
                    2 -> {
                        selectVideo(data[position])
                    }
                }
            }
        }
    }
    private val imageItemDecoration by lazy {
        GridLayoutDivider.Builder().setDividerThickness(10.dp2Px()).setSideDividerThickness(10.dp2Px())
            .drawLREdgesDivider(true).drawTopEdgeDivider(true).drawBottomEdgeDivider(true).build()
    }
    private val imageLayoutManager by lazy { GridLayoutManager(this, 4) }

    var page = 0

    override fun getLayoutId() = R.layout.activity_album_folder

    /**
     * initArgs must run first because initToolbar reads title and maxSelectNum, and the loaders
     * read the limits.
     */
    override fun initView() {
        initArgs()
        initToolbar()
        changeAlbumsList()
    }

    private fun initArgs() {
        // Assets the caller had already picked start out selected, so pressing Done without
        // changes hands them back unchanged.
        selects = intent.extras?.getParcelableArrayList("selected_assets") ?: arrayListOf()
        types = intent.extras?.getIntegerArrayList("select_type") ?: arrayListOf(
            1,
            2
        )
        maxDurationSeconds = intent.extras?.getInt("max_duration", 30) ?: 30
        minDurationSeconds = intent.extras?.getInt("min_duration", 10) ?: 10
        minImageWidth = intent.extras?.getString("minImageWidth")
        minImageHeight = intent.extras?.getString("minImageHeight")
        maxSelectNum = intent.extras?.getInt("max_selected_size", 1) ?: 1
        title = intent.extras?.getString("gallery_title", "") ?: ""
    }

    private fun initToolbar() {
        val toolbar = getToolbar()
        toolbar.left(R.drawable.icon_back).click {
            this@AlbumFolderActivity.onBackPressed()
        }

        // Done returns the whole selects list as folder_result and closes the screen; it is shown
        // only while at least one asset is selected.
        val view = toolbar.right(R.string.label_done.string().uppercase(Locale.getDefault()))
        view.click {
            val intent = Intent()
            intent.putParcelableArrayListExtra("folder_result", selects)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        rightView = view

        // An explicit gallery_title wins; otherwise the wording follows the limit, e.g. an empty
        // title with maxSelectNum 3 shows title_add_photos.
        titleTv.text = if (title.isNotEmpty()) {
            title
        } else if (maxSelectNum > 1) {
            R.string.title_add_photos.string()
        } else {
            R.string.label_add_photo.string()
        }
        updateRightView()
    }

    /**
     * Toggles an image, but only while no video is selected. Tapping a selected image removes it;
     * an unselected one is added only below the limit, e.g. with maxSelectNum 2 and two picked, a
     * third tap does nothing. The whole list is redrawn because other cells' numbers and masks
     * depend on the selection.
     */
    private fun selectImage(assetEntity: AssetEntity) {
        if (!isSelectedVideo()) {
            val size = selects.size
            if (selects.contains(assetEntity)) {
                selects.remove(assetEntity)
                imageAdapter.notifyDataSetChanged()
            } else if (size < maxSelectNum) {
                selects.add(assetEntity)
                imageAdapter.notifyDataSetChanged()
            }
        }
        updateRightView()
    }

    /**
     * Adds a video only when the selection is empty, so a video is always picked alone; tapping it
     * again removes it and frees the grid.
     */
    private fun selectVideo(assetEntity: AssetEntity) {
        val size = selects.size
        if (selects.contains(assetEntity)) {
            selects.remove(assetEntity)
            imageAdapter.notifyDataSetChanged()
        } else if (size == 0) {
            selects.add(assetEntity)
            imageAdapter.notifyDataSetChanged()
        }
        updateRightView()
    }

    private fun updateRightView() {
        rightView?.visible(selects.isNotEmpty())
    }

    /**
     * Removing the photo decoration before adding the album one keeps a single set of spacing when
     * switching back. Albums are reloaded on every return.
     */
    private fun changeAlbumsList() {
        recycler.removeItemDecoration(imageItemDecoration)
        recycler.addItemDecoration(albumItemDecoration)
        recycler.layoutManager = albumLayoutManager
        recycler.adapter = albumAdapter

        loadAlbums()
        updateRightView()
    }


    private fun changeImageList(albumName: String) {
        // 切换到图片展示尺寸
        recycler.removeItemDecoration(albumItemDecoration)
        recycler.addItemDecoration(imageItemDecoration)
        recycler.layoutManager = imageLayoutManager
        recycler.adapter = imageAdapter

        // Resetting page makes the first callback clear the previous album's assets. The load-more
        // listener is replaced so later pages come from this album.
        page = 0
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setOnLoadMoreListener { loadAlbumsPhotos(albumName) }
        loadAlbumsPhotos(albumName)
        updateRightView()
    }

    // The adapter's data setter is internal to the adapter library
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    private fun loadAlbums() {
        // Duration limits apply only to this album query; the callback replaces the list and turns
        // load-more off because albums are not paged.
        GallerySource(
            this,
            types,
            maxDurationSeconds,
            minDurationSeconds,
            minImageHeight,
            minImageWidth
        ).loadAlbumList {
            albums.clear()
            albums.addAll(it)
            albumAdapter.setNewInstance(albums)
            albumAdapter.notifyDataSetChanged()
            refreshLayout.setEnableLoadMore(false)
        }
    }


    private fun loadAlbumsPhotos(albumName: String) {
        // Fetches pages of 50 assets for the named album using the current page index.
        GallerySource(
            this,
            types,
            minPhotoHeightStr = minImageHeight,
            minPhotoWidthStr = minImageWidth
        ).loadAssetEntity(page, 50, albumName) {
            // Page 0 replaces the grid, and later pages append to it.
            if (page == 0) imageAdapter.data.clear()
            imageAdapter.data.addAll(it)
            imageAdapter.notifyDataSetChanged()
            // Advanced only after a page arrives. A page smaller than 50 ends paging, e.g. 120
            // assets arrive as 50, 50 and 20, and after the third page load-more is disabled.
            page++
            if (it.size < 50) {
                refreshLayout.setEnableLoadMore(false)
            } else {
                refreshLayout.finishLoadMore()
            }
        }
    }

    private fun isInSelect(assetEntity: AssetEntity): Boolean = selects.contains(assetEntity)
    private fun isSelectedVideo() = selects.any { it.type == 2 }

    override fun onBackPressed() {
        // From the asset grid, back returns to the album list; only from the album list does it
        // close the screen.
        if (recycler.adapter is AlbumAdapter) finish() else changeAlbumsList()
    }

    class AlbumAdapter : BaseQuickAdapter<AlbumEntity, BaseViewHolder>(R.layout.item_select_images_album) {
        override fun convert(holder: BaseViewHolder, item: AlbumEntity) {
            // Album cover drawn with rounded corners of the size_5dp dimension.
            holder.getView<ImageView>(R.id.iv_image)
                .load(item.thumb, "option_corner", radius = context.dimen(R.dimen.size_5dp))
            holder.getView<TextView>(R.id.tv_folder_name).text = item.name
        }

    }

    /**
     * Inner so that binding can read selects and maxSelectNum.
     */
    inner class GalleryAdapter : BaseDelegateMultiAdapter<AssetEntity, BaseViewHolder>() {
        init {
            setMultiTypeDelegate(object : BaseMultiTypeDelegate<AssetEntity>() {
                // The view type is the asset's type, and only 1 and 2 have layouts registered.
                override fun getItemType(data: List<AssetEntity>, position: Int): Int = data[position].type
            })
            getMultiTypeDelegate()?.addItemType(1, R.layout.item_gallery_image_with_num)
                ?.addItemType(2, R.layout.item_gallery_video)
        }

        override fun convert(holder: BaseViewHolder, item: AssetEntity) {
            val itemViewType = holder.itemViewType
            when (itemViewType) {
                1 -> {
                    holder.getView<ImageView>(R.id.iv_thumb).load(item.path)
                    val maskView = holder.getView<View>(R.id.v_mask)
                    val galleryCheck = holder.getView<TextView>(R.id.gallery_check)
                    val cbCheck = holder.getView<View>(R.id.cb_check)
                    // 已经被选中
                    if (isInSelect(item)) {
                        // A selected asset is masked and shows its 1-based position in selects,
                        // e.g. the third asset picked shows 3.
                        maskView.visibility = View.VISIBLE
                        galleryCheck.visibility = View.VISIBLE
                        val index = selects.indexOfFirst { it.id == item.id }
                        galleryCheck.text = "${index + 1}"
                        cbCheck.visibility = View.GONE
                    } else if (selects.size != maxSelectNum && !isSelectedVideo()) {
                        maskView.visibility = View.GONE
                        galleryCheck.visibility = View.GONE
                        cbCheck.visibility = View.VISIBLE
                    } else {
                        maskView.visibility = View.VISIBLE
                        galleryCheck.visibility = View.GONE
                        cbCheck.visibility = View.GONE
                    }
                }

                2 -> {
                    holder.getView<ImageView>(R.id.iv_thumb).load(item.path)
                    val maskView = holder.getView<View>(R.id.v_mask)
                    val galleryCheck = holder.getView<TextView>(R.id.gallery_check)
                    val cbCheck = holder.getView<View>(R.id.cb_check)
                    // 已经被选中
                    if (isInSelect(item)) {
                        maskView.visibility = View.VISIBLE
                        galleryCheck.visibility = View.VISIBLE
                        val index = selects.indexOfFirst { it.id == item.id }
                        galleryCheck.text = "${index + 1}"
                        cbCheck.visibility = View.GONE
                    } else if (selects.size > 0) {
                        maskView.visibility = View.VISIBLE
                        galleryCheck.visibility = View.GONE
                        cbCheck.visibility = View.GONE
                    } else {
                        maskView.visibility = View.GONE
                        galleryCheck.visibility = View.GONE
                        cbCheck.visibility = View.VISIBLE
                    }
                    // Video cells also show the asset's formatted duration.
                    holder.getView<TextView>(R.id.duration).text = item.getReformatDuration()
                }
            }
        }
    }
}
