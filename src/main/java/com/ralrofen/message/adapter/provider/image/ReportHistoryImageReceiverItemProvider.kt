/*
 * Binds a received image message in the report history list to its row. It sizes and loads the
 * picture, and when detectedStatus is 1 it shows the gpWarning overlay and a blurred image. It
 * then draws up to three reaction icons and sets the selection state. convert reads its fields
 * from webSocketData when that is set and from the item itself otherwise. Both branches do the
 * same work, use getPhotoOption for the Glide transformation chain, and yield the reaction list
 * that the rest of convert draws. Views are set on every bind rather than only when they change,
 * because rows are reused.
 */
package com.ralrofen.message.adapter.provider.image

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.BlurTransformation
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * Item provider for received image rows. Its itemViewType adds MESSAGE_TYPE_FOR_RECEIVE.value to
 * IMAGE.value, while the send provider in this package registers IMAGE.value alone, so the two
 * keys differ whenever that receive value is not zero.
 */
class ReportHistoryImageReceiverItemProvider : MessageBaseItemProvider() {

    /**消息类型和处理者类型*/
    override val itemViewType: Int = MessageTypeIdEnum.IMAGE.value.plus(MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value)

    override val layoutId: Int = R.layout.item_report_history_image_receive


    /**
     * Runs on each bind, with super.convert first. The image part is an if-expression whose value
     * is the reaction list: with webSocketData null it reads item's detectedStatus, width, height,
     * url and reactionInfo, otherwise the same fields of webSocketData.
     */
    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // gpWarning is shown only when detectedStatus equals 1 and is hidden otherwise, so a
        // reused row never keeps the overlay from an earlier image.
        val mPornPlaceHolder = helper.getView<View>(R.id.gpWarning)
        val messageRadius = dimen(context, R.dimen.message_radius)

        val reactionList =
            if (item.webSocketData == null) {
                // Only a detectedStatus of exactly 1 counts; 0, 2 or any other value goes down the
                // normal sizing path.
                val isPornPic = item.detectedStatus == 1
                visible(mPornPlaceHolder, isPornPic)
                val image = helper.getView<ImageView>(R.id.image_conversation)
                // 色情
                val (resizeWidth, resizeHeight) = if (isPornPic) {
                    // When isPornPic is true the view gets the fixed porn_photo_width and
                    // porn_photo_height dimensions whatever the image's own size; otherwise it
                    // gets the pair pairWidthAndHeight returns for the stored width and height.
                    image.run { dimen(this, R.dimen.porn_photo_width) to dimen(this, R.dimen.porn_photo_height) }
                } else {
                    pairWidthAndHeight(item.width, item.height)
                }
                // The size is written into the view's existing layout params, so the view is
                // measured at the same size the Glide request is overridden to; a recycled row
                // would otherwise keep the previous message's size.
                image.layoutParams = image.layoutParams.apply {
                    width = resizeWidth
                    height = resizeHeight
                }

                /*load  file*/
                val photoTransformation = getPhotoOption(item.detectedStatus == 1)

                // The thumbnail request loads the default upload drawable with the same corner
                // arguments as getPhotoOption, 0 first and the radius for the other three, so the
                // interim image has the same shape as the final one.
                val thumbNailBuilder = image.run {
                    Glide.with(context).load(drawable(image.context, com.ralrofen.common.R.drawable.image_upload_default))
                        .transform(CustomRoundedCorners(0, messageRadius, messageRadius, messageRadius))
                }
                // override decodes the image at the computed view size, and the same default
                // drawable serves as the placeholder while the request starts.
                Glide.with(image.context)
                    .load(item.url)
                    .transform(photoTransformation)
                    .apply(RequestOptions().override(resizeWidth, resizeHeight).placeholder(
                        drawable(image.context, com.ralrofen.common.R.drawable.image_upload_default)))
                    .thumbnail(thumbNailBuilder)
                    .into(image)

                item.reactionInfo

            } else {
                // Repeats the branch above with webSocketData as the source; the !! holds because
                // this branch only runs when that field is not null.
                item.webSocketData!!.let {
                    val isPornPic =it.detectedStatus == 1
                    visible(mPornPlaceHolder, isPornPic)
                    val image = helper.getView<ImageView>(R.id.image_conversation)
                    // 色情
                    val (resizeWidth, resizeHeight) = if (isPornPic) {
                        image.run { dimen(this, R.dimen.porn_photo_width) to dimen(this, R.dimen.porn_photo_height) }
                    } else {
                        pairWidthAndHeight(it.width, it.height)
                    }
                    image.layoutParams = image.layoutParams.apply {
                        width = resizeWidth
                        height = resizeHeight
                    }

                    /*load  file*/
                    val photoTransformation = getPhotoOption(isPornPic)

                    val thumbNailBuilder = image.run {
                        Glide.with(context).load(drawable(image.context, com.ralrofen.common.R.drawable.image_upload_default))
                            .transform(CustomRoundedCorners(0, messageRadius, messageRadius, messageRadius))
                    }
                    Glide.with(image.context)
                        .load(it.url)
                        .transform(photoTransformation)
                        .apply(RequestOptions().override(resizeWidth, resizeHeight).placeholder(
                            drawable(image.context, com.ralrofen.common.R.drawable.image_upload_default)))
                        .thumbnail(thumbNailBuilder)
                        .into(image)
                    it.reactionInfo

                }
            }

        val reactionCl = helper.getView<ConstraintLayout>(R.id.reactionCl)

        // When the need_msg_reaction boolean resource is false, only the container is cleared; the
        // three icons are not touched and keep whatever visibility they already had.
        if (boolean(com.ralrofen.common.R.bool.need_msg_reaction)){
            val reactionOne = helper.getView<ImageView>(R.id.img_reaction_first)
            val reactionTwo = helper.getView<ImageView>(R.id.img_reaction_two)
            val reactionThree = helper.getView<ImageView>(R.id.img_reaction_three)
            // An empty list hides every icon and removes the container's background and padding,
            // so no empty bubble is drawn.
            if (reactionList.isEmpty()) {
                visible(reactionOne, false)
                visible(reactionTwo, false)
                visible(reactionThree, false)
                reactionCl.background = null
                reactionCl.setPadding(0, 0, 0, 0)

            } else {
                // All three icons are hidden first because bound views are recycled. The when then
                // reveals only as many icons as there are reactions, at most three.
                visible(reactionOne, false)
                visible(reactionTwo, false)
                visible(reactionThree, false)
                // The container gets the shape_text_left background and 8dp padding on left, right
                // and bottom; top padding stays 0.
                reactionCl.background = drawable(context, R.drawable.shape_text_left)
                reactionCl.setPadding(8.dp2Px(), 0, 8.dp2Px(), 8.dp2Px())
                // Size 0 never gets here because of the isEmpty check, so the else arm takes sizes
                // 3 and up; for a list of 5, entries 0, 1 and 2 get icons and the rest are
                // ignored.
                when(reactionList.size){
                    1 -> {
                                visible(reactionOne, true)
                                reactionOne.setImageDrawable(getReactionDrawable(reactionList[0].type))
                    }
                    2 -> {
                                visible(reactionOne, true)
                                reactionOne.setImageDrawable(getReactionDrawable(reactionList[0].type))
                                visible(reactionTwo, true)
                                reactionTwo.setImageDrawable(getReactionDrawable(reactionList[1].type))

                    }
                    else -> {
                                visible(reactionOne, true)
                                reactionOne.setImageDrawable(getReactionDrawable(reactionList[0].type))
                                visible(reactionTwo, true)
                                reactionTwo.setImageDrawable(getReactionDrawable(reactionList[1].type))
                                visible(reactionThree, true)
                                reactionThree.setImageDrawable(getReactionDrawable(reactionList[2].type))
                    }
                }
            }
        }else{
            reactionCl.background = null
            reactionCl.setPadding(0, 0, 0, 0)

        }
        // Selection is applied to both the checkbox and the receive_image container on every bind,
        // so a reused row always matches item.hasSelected.
        helper.getView<ImageView>(R.id.cb_check)
            .isSelected = item.hasSelected
        helper.getView<LinearLayout>(R.id.receive_image).isSelected = item.hasSelected
    }


    /**
     * Builds the bitmap chain that MultiTransformation applies in list order. CenterCrop comes
     * first, so later steps work on the cropped bitmap. BlurTransformation(10) is added only when
     * isPornPic is true. The rounded corners come last, so the blur does not soften the rounded
     * edge. A normal image gets two steps and one with isPornPic set gets three.
     */
    private fun getPhotoOption(isPornPic:Boolean): MultiTransformation<Bitmap> {
        val messageRadius = dimen(context, R.dimen.message_radius)
        val transformations =
            mutableListOf<Transformation<Bitmap>>(

                CenterCrop()
            )
        if (isPornPic) {
            transformations.add(BlurTransformation(10))
        }
        transformations +=CustomRoundedCorners(0, messageRadius, messageRadius, messageRadius)
        return MultiTransformation(transformations)
    }

}
