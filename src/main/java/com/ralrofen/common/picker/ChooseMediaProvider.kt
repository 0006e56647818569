/*
 * Builder that opens the gallery route to pick media and hands the chosen AssetEntity list to a
 * callback. onResult registers a choose callback on MediaPickerHelper; when it fires, delivery
 * goes through linkLifecycleResult. If needClip(true) was set, delivery first passes through the
 * photo-edit route, whose edit callback maps each clipped image path back to an AssetEntity. The
 * setters only store options that goActivity reads when launch runs it, so they must be called
 * before launch.
 */
package com.ralrofen.common.picker

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.router.go
import com.ralrofen.libs.gallery.entity.AssetEntity

class ChooseMediaProvider(context: Context, val type: Int? = null) : BasePickerProvider<List<AssetEntity>>(context) {

    private var maxSelect: Int = 1
    private var selectedAssets: ArrayList<AssetEntity>? = null
    private var canClip: Boolean = false

    override fun goActivity() {
        // With no type given, both 1 and 2 are passed as select types; otherwise only the given
        // type is passed.
        val selectType: ArrayList<Int> = if (type == null) arrayListOf(1, 2) else arrayListOf(type)
        go("/common/gallery") {
            withBoolean("text_show", false)
            withBoolean("show_bottom_tip", false)
            withInt("max_selected_size", maxSelect)
            // The extra is left out when no preselection was set.
            selectedAssets?.let { withParcelableArrayList("selected_assets", it) }
            withIntegerArrayList("select_type", selectType)
            withBoolean("trimmable", true)
        }
    }

    override fun onResult(result: (List<AssetEntity>) -> Unit): ChooseMediaProvider {
        MediaPickerHelper.getInstance().setMediaChooseCallback { media ->
            linkLifecycleResult {
                if (canClip) {
                    invokeClip(media, result)
                } else {
                    result.invoke(media)
                }
            }
        }
        return this
    }

    private fun invokeClip(
        media: List<AssetEntity>,
        result: (List<AssetEntity>) -> Unit
    ) {
        val arrayList = ArrayList<String>()
        arrayList.addAll(media.map { it.path })
        ARouter.getInstance().build("/common/editPhoto2")
            .withStringArrayList("edit_photo_paths", arrayList)
            .navigation()
        MediaPickerHelper.getInstance().setEditCallback {
            result.invoke(it.map { clip -> AssetEntity(clip.imagePath) })
        }
    }

    /**
     * 最大选择数
     */
    fun setMaxSelect(count: Int): ChooseMediaProvider {
        this.maxSelect = count
        return this
    }

    /**
     * 默认选中
     */
    fun setSelectedAssets(list: List<AssetEntity>): ChooseMediaProvider {
        // The list is copied into an ArrayList, which withParcelableArrayList needs; later changes
        // to the caller's list don't reach it.
        selectedAssets = ArrayList(list)
        return this
    }

    /**
     * 是否需要裁切
     */
    fun needClip(canClip: Boolean): ChooseMediaProvider {
        this.canClip = canClip
        return this
    }
}
