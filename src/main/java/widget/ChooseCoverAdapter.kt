/*
 * Lists bitmap frames as cover choices: the item at chooseItemPosition shows the divider group,
 * and every other item is covered by a layer view.
 */
package widget

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.record_video.R

class ChooseCoverAdapter(data: MutableList<Bitmap>) : BaseQuickAdapter<Bitmap, BaseViewHolder>(R.layout.item_cover, data) {

    /**
     * Index of the chosen cover; convert reads it only when an item is bound, so items must be
     * refreshed after it changes.
     */
    var chooseItemPosition = 0
    private var imageHeight = 52.dp2Px()

    override fun convert(holder: BaseViewHolder, item: Bitmap) {
        val ivCover = holder.getView<ImageView>(R.id.ivCover)
        Glide.with(ivCover).load(item).into(ivCover)

        // The position is looked up from the bitmap itself rather than taken from the holder.
        val curPosition = getItemPosition(item)
        val dividerGroup = holder.getView<Group>(R.id.dividerGroup)
        val viewLayer = holder.getView<View>(R.id.view_layer)
        // With chooseItemPosition 2, item 2 shows the divider and hides the layer, while items 0,
        // 1 and 3 do the reverse.
        dividerGroup.visible(curPosition == chooseItemPosition)
        viewLayer.visible(curPosition != chooseItemPosition)
    }

}
