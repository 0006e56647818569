/*
 * Lets the user pick photos from device albums, then posts the chosen list through EventBusHelper
 * and finishes. One RecyclerView switches between an album grid of two columns (albumAdapter) and
 * an image grid of four columns (imageAdapter). switchImages and switchAlbum swap the decoration,
 * layout manager and adapter. Tapping an album sets albumName and loads that album's first page.
 * Load-more then fetches later pages counted by page. selectImages is changed by selectPhoto and
 * read by the image adapter and the done button, and the album list's scroll offset is summed only
 * while albums are shown.
 */
package com.ralrofen.common.activity.photo

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.R
import com.ralrofen.common.activity.photo.adapter.AlbumAdapter
import com.ralrofen.common.activity.photo.adapter.GalleryAdapter
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryDataHelper
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.Locale

@Deprecated("please with GalleryActivity")
class SelectImagesActivity : BaseActivity() {
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val refreshLayout: SmartRefreshLayout by bind(R.id.refresh_layout)
    /**
     * Seeded from the "select_photos" extra and handed to imageAdapter.selects, so the adapter can
     * mark chosen items after each notifyDataSetChanged.
     */
    private lateinit var selectImages: MutableList<GalleryModel>

    private var albumName: String? = null
    private var title: String? = null
    private var rightView: View? = null

    private var supportMutable = false

    /**
     * The limit is only enforced when supportMutable is true; in single mode each pick replaces
     * the selection.
     */
    private var maxSelectedSize = 4
    /**
     * Index of the next page to request; 0 means the next result replaces the grid instead of
     * being appended.
     */
    private var page = 0
    /**
     * Sum of the vertical scroll deltas seen while isCanRecord is true; switchAlbum replays it to
     * restore the album list's position.
     */
    private var mRvScrollY = 0
    private var isCanRecord = true

    override fun getLayoutId() = R.layout.activity_select_images

    override fun initView() {
        // When fromJson yields null, the screen starts with an empty selection.
        selectImages =
            JsonUtil.fromJson<MutableList<GalleryModel>>(
                intent.getStringExtra("select_photos"),
                object : TypeToken<MutableList<GalleryModel>>() {}.type
            ) ?: mutableListOf()
        title = intent?.extras?.getString("title", null)

        supportMutable = intent.getBooleanExtra("support_mutable", false)
        // Must be read before imageAdapter is first used at the end of this method, since the lazy
        // GalleryAdapter captures maxSelectedSize when it is built.
        maxSelectedSize = intent.getIntExtra("max_selected_size", 4)

        // Must run before the rightView call below, because initToolBar is what assigns rightView.
        initToolBar()
        recycler.addItemDecoration(albumItemDecoration)
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.adapter = albumAdapter

        loadAlbums()

        refreshLayout.setOnLoadMoreListener {
            loadImages()
        }

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (isCanRecord) mRvScrollY += dy
            }
        })

        imageAdapter.selects = selectImages
        // The done button stays hidden until at least one photo is selected.
        rightView?.visible(selectImages.isNotEmpty())
    }

    private fun initToolBar() {
        val pageTitle = this@SelectImagesActivity.title
        toolbar.apply {
            left(R.drawable.icon_back).click {
                // In image mode, back returns to the album grid instead of leaving the screen.
                if (recycler.adapter === imageAdapter) switchAlbum()
                else onBackPressed()
            }
            // A missing or empty title falls back to the default album title.
            center(pageTitle?.ifEmpty { string(R.string.title_select_your_album) } ?: string(R.string.title_select_your_album))
            rightView = right(string(R.string.label_done).uppercase(Locale.getDefault())).also {
                it.click { setResultImages() }
            }
        }
    }

    private val albumItemDecoration by lazy {
        GridLayoutDivider.Builder().setDividerThickness(dp2Px(16)).setSideDividerThickness(
            dp2Px(
                16
            )
        )
            .drawLREdgesDivider(true).drawTopEdgeDivider(true).drawBottomEdgeDivider(true).build()
    }

    private val imageItemDecoration by lazy {
        GridLayoutDivider.Builder().setDividerThickness(dp2Px(10)).setSideDividerThickness(
            dp2Px(
                10
            )
        )
            .drawLREdgesDivider(true).drawTopEdgeDivider(true).drawBottomEdgeDivider(true).build()
    }

    private val albumAdapter by lazy {
        AlbumAdapter().apply {
            setOnItemClickListener { _, _, position ->
                run {
                    // Switches the view first, so the grid shows the image adapter when loading
                    // starts. page is still 0, reset by loadAlbums or switchAlbum, so this load
                    // replaces the grid's content.
                    switchImages()
                    albumName = getItem(position).name
                    loadImages()
                }
            }
        }
    }

    private val imageAdapter by lazy {
        GalleryAdapter(maxSelectedSize).apply {
            setOnItemClickListener { _, _, position ->
                selectPhoto(getItem(position))
            }
        }
    }

    private val albumLayoutManager by lazy { GridLayoutManager(this, 2) }

    private val imageLayoutManager by lazy { GridLayoutManager(this, 4) }


    private fun loadAlbums() {
        GalleryDataHelper.getAlbum(BaseApplication.gContext) {
            albumAdapter.setList(it)
        }
        page = 0
        // Album mode has a single load, so load-more stays off until an image page arrives.
        refreshLayout.setEnableLoadMore(false)
    }

    private fun loadImages() {
        // Clears the previous album's images at once, before the asynchronous result comes back.
        if (page == 0) imageAdapter.setList(null)
        // With no album chosen there is nothing to fetch, so only the load-more spinner is
        // stopped.
        if (albumName == null) { refreshLayout.finishLoadMore(); return }
        BaseApplication.gContext.let { context ->
            albumName.let {
                GalleryDataHelper.getImages(context, it!!, page = page) {
                    refreshLayout.finishLoadMore()
                    if (page == 0) {
                        imageAdapter.setList(it)
                        refreshLayout.setEnableLoadMore(true)
                    } else imageAdapter.addData(it)
                    // Example: page 0 returns 30 items, so the list is set, load-more is enabled
                    // and page becomes 1. The next load-more requests page 1 and appends. An empty
                    // page turns load-more off and leaves page unchanged.
                    if (it.isNotEmpty()) page++
                    else refreshLayout.setEnableLoadMore(false)
                }
            }
        }
    }

    private fun selectPhoto(photo: GalleryModel) {
        // Toggles the photo: a match on any of these path pairings counts as already selected and
        // is removed.
        selectImages.firstOrNull {
            (photo.path == it.path)
                    || (photo.truePath == it.truePath)
                    || (photo.originPath == it.path)
                    || (photo.originPath == it.truePath)
                    || (photo.originPath == it.originPath)
        }?.also {
            selectImages.remove(it)
        } ?: run {
            // Example: maxSelectedSize 3 with 3 photos chosen shows the no_more_than_max text
            // filled with 3. Limits 4 and 1 have their own fixed strings.
            if (supportMutable && selectImages.size >= maxSelectedSize) {
                if (maxSelectedSize == 4) ToastUtils.textToast(string(R.string.no_more_than_4))
                else if (maxSelectedSize == 1) ToastUtils.textToast(string(R.string.no_more_than_max_1))
                else ToastUtils.textToast(
                    string(
                        R.string.no_more_than_max,
                        maxSelectedSize
                    )
                )
            } else {
                // In single mode the selection is cleared before the add, so it never holds more
                // than one photo.
                if (!supportMutable) selectImages.clear()
                selectImages.add(photo)
            }
        }
        // Refreshes the whole list, because a selection change can affect how several items are
        // shown.
        imageAdapter.notifyDataSetChanged()
        rightView?.visible(selectImages.isNotEmpty())
    }

    private fun switchAlbum() {
        recycler.removeItemDecoration(imageItemDecoration)
        recycler.addItemDecoration(albumItemDecoration)
        recycler.layoutManager = albumLayoutManager
        recycler.adapter = albumAdapter
        // Load-more is turned off here; it is turned on again only when an image page is loaded.
        refreshLayout.setEnableLoadMore(false)
        page = 0
        // restore the album list's scroll position recorded while it was shown
        recycler.nestedScrollBy(0, mRvScrollY)
        isCanRecord = true
    }

    private fun switchImages() {
        recycler.removeItemDecoration(albumItemDecoration)
        recycler.addItemDecoration(imageItemDecoration)
        recycler.layoutManager = imageLayoutManager
        recycler.adapter = imageAdapter
        // Stops summing scroll deltas, so scrolling the image grid leaves the stored album offset
        // unchanged.
        isCanRecord = false
    }

    private fun setResultImages() {
        // Hands the selection list to EventBusHelper and closes the screen; no activity result is
        // set.
        EventBusHelper.post(selectImages)
        finish()
    }
}
