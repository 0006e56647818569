/*
 * Shows a pull-to-refresh vertical list of gallery pictures, loaded for the sort filter held in
 * typeEntity. Each row shows a like count and toggles its like locally, then sends like or unlike
 * to the server. A header opens a filter popup; choosing a filter saves it, updates the header and
 * requests the list again. initListView must set typeEntity before createAdapter builds the
 * header, because the header text reads the lateinit field.
 */
package com.ralrofen.module_center.datinggallery

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.PictureEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.copyToAlbum
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import io.reactivex.Flowable
import java.io.File

class DatingGalleryFragment : BaseListFragment<PictureEntity>(){

    private var tvSortTip: TextView? = null
    private var ivSortArrow: ImageView? = null
    private lateinit var typeEntity: FilterSortTypeEntity

    /**
     * Load-more is disabled in every case, so the list comes from a single request and only
     * refresh follows canDo.
     */
    override fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.apply {
            setEnableRefresh(canDo)
            setEnableLoadMore(false)
        }
    }

    override fun initListView() {
        srlContent.apply {
            setDisableContentWhenRefresh(true)
            setDisableContentWhenLoading(true)
            // Pull-to-refresh calls httpRequest with 0, while a filter change in showFilter calls
            // it with 1.
            setOnRefreshListener {
                httpRequest(0)
            }
        }
        rvList.layoutManager = LinearLayoutManager(requireContext()).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        // The saved or default filter is loaded here so that createRequest and the header text
        // both have a value.
        typeEntity = DatingGalleryFilter().defaultFilter()
    }

    override fun createAdapter(): BaseQuickAdapter<PictureEntity, BaseViewHolder> {
        val adapter = object : BaseQuickAdapter<PictureEntity, BaseViewHolder>(R.layout.item_dating_gallery) {
            override fun convert(holder: BaseViewHolder, item: PictureEntity) {
                holder.getView<ImageView>(R.id.ivHead).load(item.src)
                val tvLike = holder.getView<TextView>(R.id.tv_like_count)
                val ibLike = holder.getView<ImageButton>(R.id.ib_like_picture)
                holder.getView<TextView>(R.id.tv_download).keepOriginTextSize(14f)

                tvLike.text = item.likeCnt.toString()
                // invisible rather than gone keeps the row layout stable when the count drops to
                // zero.
                if (item.likeCnt > 0) tvLike.visible() else tvLike.invisible()
                ibLike.isSelected = item.voted == 1
                // Both the heart and the count toggle the vote, and the item is changed in place
                // so a rebind shows the new state. For example, voted 1 with likeCnt 1 becomes
                // voted 0 with likeCnt 0, the count is hidden and addLike(photoId, 0) is sent.
                listOf<View>(ibLike, tvLike).clicks {
                    if (item.voted == 1) {
                        item.voted = 0
                        item.likeCnt --
                        tvLike.text = item.likeCnt.toString()
                        ibLike.isSelected = false
                        if (item.likeCnt > 0) tvLike.visible() else tvLike.invisible()
                        addLike(item.photoId, unLike)
                    } else {
                        item.voted = 1
                        item.likeCnt ++
                        tvLike.text = item.likeCnt.toString()
                        if (item.likeCnt > 0) tvLike.visible() else tvLike.invisible()
                        ibLike.isSelected = true
                        addLike(item.photoId, like)
                    }
                }
            }
        }

        // The sort text and the arrow both open the popup anchored at the arrow, and their
        // references are kept for later text and rotation updates.
        adapter.setHeaderView(layoutInflater.inflate(R.layout.layout_item_dating_gallery_header, null).apply {
            this.findViewById<TextView>(R.id.tvSortTips)?.let {
                it.click { showFilter(ivSortArrow!!) }
                tvSortTip = it
            }
            this.findViewById<ImageView>(R.id.ivSortArrow)?.let {
                it.click { showFilter(ivSortArrow!!) }
                ivSortArrow = it
            }
            tvSortTip?.text = string(com.ralrofen.common.R.string.sort_by_gender, typeEntity.key)
        })
        adapter.addChildClickViewIds(R.id.tv_download, R.id.ivHead, R.id.tvSortTips, R.id.ivSortArrow)
        adapter.setOnItemChildClickListener { _, view, position ->
            val entity = adapter.getItem(position)
            when (view.id) {
                R.id.tv_download -> {
                    // Glide fetches the image as a file. It is copied to the album under the app
                    // name, with ".jpg" appended to the file name, and a success toast follows.
                    Glide.with(this).asFile()
                        .load(entity.src)
                        .into(object : CustomTarget<File>() {
                            override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                                resource.copyToAlbum(requireContext(), "${resource.name}.jpg", string(com.ralrofen.common.R.string.app_name))
                                ToastUtils.textToast(string(com.ralrofen.common.R.string.label_picture_saved_album), toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                            }
                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                }
                R.id.ivHead -> {
                    // The dialog receives the tapped position and the whole data list.
                    DatingGalleryDialog(this, position, dataList).show()
                }
            }
        }

        return adapter
    }



    override fun createRequest(): Flowable<HttpResult<List<PictureEntity>>> {
        // The chosen filter's value decides which pictures the server returns.
        return ApiService.api.getDatingGalleryList(typeEntity.value)
    }

    fun goToTop() {
        // Position 0 is the top of the list.
        rvList.scrollToPosition(0)
    }

    private fun showFilter(view: View) {
        // The arrow rotates to 180 degrees while the popup is open and to 360 when it closes.
        ivSortArrow?.animate()?.rotation(180f)
        AppCenterFilterPopup(requireActivity(), view, DatingGalleryFilter().filterData(), typeEntity, {
            // The selected filter replaces the current one, is saved for later sessions and
            // triggers a fresh request.
            typeEntity = it
            tvSortTip?.text = string(com.ralrofen.common.R.string.sort_by_gender, typeEntity.key)
            DatingGalleryFilter().saveFilter(it)
            httpRequest(1)
        }, {
            ivSortArrow!!.animate().rotation(360f)
        }).show()
    }

    private fun addLike(itemPhoto: String, isLike: Int) {
        // The request runs on an IO thread and delivers on the main thread. Both result callbacks
        // are empty, so the row keeps its local state whatever the server answers.
        ApiService.api
            .likePictureForCubs(itemPhoto, isLike)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { }, { }))
    }

    /**
     * These values match the voted field: 1 means liked and 0 means not liked.
     */
    private val like = 1
    private var unLike = 0
}
