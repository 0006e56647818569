/*
 * Shows the user's remote photos in a four-column grid with pull-to-refresh and paging, and lets
 * the user pick some of them into a shared upload selection. On start it reads a stored long-lived
 * token. With no token it shows the connect prompt, whose button opens an OAuth route; that
 * route's result reaches the grid through onActivityResult. With a token it fetches the first
 * page, filters it through images(), flattens it into galleryModels via setData and hands that
 * list to the adapter; later pages are appended by following the stored next-page link. Selection
 * lives in the activity-scoped UploadPhotoViewModel, which the click handler changes and the
 * adapter reads when it binds each cell.
 */
package com.ralrofen.common.fragment

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.InsPhotoEntity
import com.ralrofen.common.data.entity.InsPhotoInfoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.viewmodel.UploadPhotoViewModel
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InsPhotoFragment : BaseFragment() {

    companion object {
        private const val TAG = "InsPhotoFragment"

        /**
         * Request code passed to the OAuth route; onActivityResult only accepts results that carry
         * it.
         */
        private const val REQUEST_CODE = 1002
    }

    private val rvList: RecyclerView by bind(R.id.rvList)
    private val llConnect: LinearLayout by bind(R.id.llConnect)
    private val btConnect: Button by bind(R.id.btConnect)
    private val refreshLayout: SmartRefreshLayout by bind(R.id.srl_content)
    private val pb: ProgressBar by bind(R.id.pb)


    /**
     * Flattened grid items, one per photo. The adapter is given this list, and the click handler
     * indexes it by adapter position, so both must keep the same order.
     */
    private var galleryModels: MutableList<GalleryModel> = mutableListOf()

    /**用来标识适配器是否支持多选*/
    private var supportMutable = false

    /**最大选择数量*/
    private var maxSelectedSize = 4

    private val uploadPhotoViewModel by activityViewModels<UploadPhotoViewModel>()

    /**
     * Next-page URL from the last successful response; empty means none is known. Both response
     * handlers overwrite it, and the failure handlers leave it unchanged.
     */
    private var nextPage = ""

    override val layoutResId: Int
        get() = R.layout.fragment_ins_photo

    override fun initView(root: View) {
        // Without arguments, single selection with a limit of 4 applies.
        arguments?.let {
            supportMutable = it.getBoolean("support_mutable", false)
            maxSelectedSize = it.getInt("max_selected_size", 4)
        }

        // The empty lambda is unused; the outcome arrives in onActivityResult under REQUEST_CODE.
        btConnect.click {
            go(
                "/user/instagramWebOauth",
                requireActivity(),
                REQUEST_CODE
            ) { }
        }
        rvList.run {
            // This first access builds listAdapter lazily.
            adapter = listAdapter
            layoutManager = GridLayoutManager(context, 4)
            addGridItemDecoration(10.dp2Px(), 10.dp2Px(), true, true, true)
        }
        // Read once here; onRefresh reuses this captured value rather than reading preferences
        // again.
        val token = SharedPreferenceUtil.get("key_ins_long_lived_token", "")
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Example: if the last page had no paging.next, nextPage is "", so pulling up only
                // stops the footer.
                if (nextPage.isNotEmpty()) {
                    getInsPhotosNextPage()
                } else {
                    refreshLayout.finishLoadMore()
                }
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                getInsPhotos(token)
            }

        })
        // 通过token来判断用户是否授权
        Log.d(TAG, "本地ins 长期 token => ${token.isNotEmpty()}")
        // 没有授权
        if (token.isEmpty()) {
            pb.gone()
            llConnect.visible()
        } else {
            // 拿到token去获取ins的图片
            getInsPhotos(token)
        }

    }

    private fun getInsPhotos(token: String) {
        ApiService.api.getInsPhotos(
            "id,media_type,media_url,permalink,username,timestamp,thumbnail_url,children{media_url,media_type,thumbnail_url}",
            token,
            "30"
        ).enqueue(object : Callback<InsPhotoInfoEntity> {
            override fun onResponse(
                call: Call<InsPhotoInfoEntity>,
                response: Response<InsPhotoInfoEntity>
            ) {
                // One callback serves both the first load and pull-to-refresh, so both indicators
                // are stopped.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
                val body = response.body()
                nextPage = body?.paging?.next ?: ""
                pb.visibility = View.GONE
                // A null body, such as from an unsuccessful HTTP response, brings back the connect
                // prompt and hides the grid.
                llConnect.visible(body == null)
                if (body != null) {
                    // Filtering comes before setData, so only IMAGE entries and carousel children
                    // reach the grid.
                    body.data = images(body.data)
                    setData(body)
                    rvList.visible(true)
                } else {
                    rvList.visible(false)
                }
            }

            override fun onFailure(call: Call<InsPhotoInfoEntity>, t: Throwable) {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
                t.message?.let { msg ->
                    Log.e(TAG, msg)
                }
                pb.visible(false)
                // Any network failure shows the connect prompt, while rvList keeps its current
                // visibility.
                llConnect.visible()
            }

        })
    }

    /**
     * Only IMAGE items are kept, and a CAROUSEL_ALBUM is replaced by its children; items of any
     * other media_type are dropped, on every page.
     */
    private fun images(data: List<InsPhotoEntity>): MutableList<InsPhotoEntity> {
        val res = mutableListOf<InsPhotoEntity>()
        data.forEach { it ->
            if ("IMAGE" == it.media_type) {
                res.add(it)
            } else if ("CAROUSEL_ALBUM" == it.media_type) {
                res.addAll(it.children.data)
            }
        }
        return res
    }

    private fun getInsPhotosNextPage() {
        ApiService.api.getInsPhotosNextPage(
            nextPage
        ).enqueue(object : Callback<InsPhotoInfoEntity> {
            override fun onResponse(
                call: Call<InsPhotoInfoEntity>,
                response: Response<InsPhotoInfoEntity>
            ) {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
                val body = response.body()
                // A null body clears nextPage, so no further page is requested until the next
                // refresh.
                nextPage = body?.paging?.next ?: ""
                pb.visibility = View.GONE
                if (body != null) {
                    body.data = images(body.data)
                    // refresh=false appends to galleryModels instead of replacing them.
                    setData(body, false)
                }
            }

            override fun onFailure(call: Call<InsPhotoInfoEntity>, t: Throwable) {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
                t.message?.let { msg ->
                    Log.e(TAG, msg)
                }
                pb.visible(false)
                llConnect.visible()
            }

        })
    }

    /**
     * Rebuilds galleryModels (refresh=true) or extends them from body.data, then pushes the whole
     * list to the adapter. An entry with children adds one model per child media_url; otherwise it
     * adds one model for its own media_url. For example, an entry with three children adds three
     * cells.
     */
    private fun setData(body: InsPhotoInfoEntity, refresh: Boolean = true) {
        llConnect.visible(false)
        if (refresh) {
            galleryModels.clear()
        }
        body.data.forEach {
            if (it.children.data.isEmpty()) {
                galleryModels.add(GalleryModel().apply {
                    path = it.media_url
                })
            } else {
                for (f in it.children.data) {
                    galleryModels.add(GalleryModel().apply {
                        path = f.media_url
                    })
                }
            }
        }
        listAdapter.setList(galleryModels)
    }

    private val listAdapter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        MyAdapter().apply {
            // Toggles the tapped photo in the activity-scoped selection.
            setOnItemClickListener { _, _, position ->
                val item = this@InsPhotoFragment.galleryModels[position]
                val currentList = uploadPhotoViewModel.galleryListItem.value
                // When no selection list exists yet, the item is added without the size check.
                if(currentList == null){
                    uploadPhotoViewModel.add(item)
                    notifyItemChanged(position)
                }else{
                    // 已选的列表里包含当前数据需要移除
                    if (currentList.contains(item)) {
                        uploadPhotoViewModel.remove(item)
                        notifyItemChanged(position)
                    } else {// 未选列表
                        if (supportMutable) {
                            // Example: with maxSelectedSize 4 and four items already selected, the
                            // toast shows no_more_than_4. A limit of 1 uses its own string, and
                            // any other limit is passed into no_more_than_max.
                            if (currentList.size >= maxSelectedSize) {
                                // 显示Toast
                                if(maxSelectedSize == 4){
                                    ToastUtils.textToast(string(R.string.no_more_than_4))
                                }else if(maxSelectedSize == 1){
                                    // 显示Toast
                                    ToastUtils.textToast(string(R.string.no_more_than_max_1))
                                }else {
                                    ToastUtils.textToast(string(R.string.no_more_than_max, maxSelectedSize))
                                }
                            } else {
                                uploadPhotoViewModel.add(item)
                                notifyItemChanged(position)
                            }
                        } else {
                            // Single-select mode replaces the selection. A full redraw is needed
                            // because the previously selected cell may be anywhere in the grid.
                            uploadPhotoViewModel.clear()
                            uploadPhotoViewModel.add(item)
                            notifyDataSetChanged()
                        }
                    }
                }

            }
        }
    }


    /**
     * Declared inner so that convert can read the fragment's uploadPhotoViewModel.
     */
    inner class MyAdapter :
        BaseQuickAdapter<GalleryModel, BaseViewHolder>(R.layout.item_gallery_image) {
        override fun convert(holder: BaseViewHolder, item: GalleryModel) {
            holder.run {
                getView<ImageView>(R.id.iv_thumb).load(item.path)
                val v = getView<View>(R.id.v_mask)
                val ivCheck = getView<ImageView>(R.id.gallery_check)
                val cbCheck = getView<View>(R.id.cb_check)
                // This is null when no selection list exists, and null counts as not selected.
                val selected = uploadPhotoViewModel.galleryListItem.value?.contains(item)
                // Selected cells show the mask and check icon and hide the empty checkbox;
                // unselected cells show the reverse.
                v.visible(selected == true)
                ivCheck.visible(selected == true)
                cbCheck.visible(selected != true)
            }
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The OAuth screen returns the first page as a serializable "data" extra.
        if (REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            data?.let {
                val dt: InsPhotoInfoEntity? = it.getSerializableExtra("data") as InsPhotoInfoEntity?
                Log.d(TAG, "onActivityResult => data: $dt")
                // These entries skip images(), so setData lists every entry, expanding those that
                // have children. nextPage and the progress bar are not changed here.
                dt?.let { dt ->
                    setData(dt, true)
                }
            }
        }
    }


}
