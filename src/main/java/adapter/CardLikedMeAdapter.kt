package adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.spark.R

/**
 * The heads on the liked-me card. The last one (userId "-2") carries the number of members who
 * liked me, [likesMeCount], shown as "99+" above 99.
 */
class CardLikedMeAdapter(private val likesMeCount: Int) :
    BaseQuickAdapter<ListUserEntity, BaseViewHolder>(R.layout.item_card_liked_me_head) {
    override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
        holder.getView<ImageView>(R.id.ivHead).load(item.avatar, isAvatar = true, isCircle = true)
        holder.setGone(R.id.tv_count, item.userId != "-2")
        holder.setText(R.id.tv_count, if (likesMeCount > 99) "99+" else "$likesMeCount")
    }
}
