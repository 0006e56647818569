/*
 * Binds a received image row with Fresco and fills an optional reaction strip. Data comes from the
 * socket payload when present, otherwise from the stored entity. Both branches run the same steps.
 * When detectedStatus is 1, a warning group is shown, the view is given fixed dimens and the URI
 * is loaded through a box-blur postprocessor. Otherwise the view is sized from the message's width
 * and height and loaded plainly. Afterwards, if the need_msg_reaction bool resource is true, up to
 * three reaction icons are set and the container gets a background and padding; if not, the
 * container is stripped bare.
 */
package com.ralrofen.message.adapter.provider.image

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationImageReceiveItemProvider : MessageBaseItemProvider() {
    override val itemViewType =
        MessageTypeIdEnum.IMAGE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_conversation_image_recation_receive



    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The list is assigned in both branches and only read by the reaction code after them.
        var reactionInfoList: List<ReactionInfo>
        if (item.webSocketData == null) {
            reactionInfoList = item.reactionInfo
            val groupWarning = helper.getView<View>(R.id.gpWarning)
            // Flagged photos are shown blurred at a fixed size with a warning
            val isNeedWarning = item.detectedStatus == 1
            groupWarning.visible(isNeedWarning)
            val imageView = helper.getView<SimpleDraweeView>(R.id.image_conversation)
            // Flagged photos use the fixed dimens and ignore the message's own width and height,
            // so their aspect ratio is not kept.
            val wh = if (isNeedWarning) {
                Pair(
                    imageView.dimen(R.dimen.porn_photo_width),
                    imageView.dimen(R.dimen.porn_photo_height)
                )
            } else {
                // pairWidthAndHeight turns the stored width and height into the view size.
                pairWidthAndHeight(item.width, item.height)
            }
            val width = wh.first
            val height = wh.second
            val layoutParams = imageView.layoutParams
            layoutParams.width = width
            layoutParams.height = height
            // Assigning layoutParams back to the view makes it request a new layout; changing only
            // the fields would not resize the view.
            imageView.layoutParams = layoutParams
            val uri = Uri.parse(item.url)
            // This tests detectedStatus again instead of isNeedWarning; both give the same result
            // here.
            if (item.detectedStatus == 1) {
                // The blur of radius 40 runs as a Fresco postprocessor on the decoded image, so
                // the sharp bitmap is never shown.
                val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(IterativeBoxBlurPostProcessor(40)).build()
                // Passing the old controller lets Fresco reuse the controller already attached to
                // the recycled view.
                val draweeController = Fresco.newDraweeControllerBuilder()
                    .setOldController(imageView.controller).setImageRequest(imageRequest).build()
                imageView.controller = draweeController

            } else {
                imageView.setUriToFresco(uri)
            }
        } else {
            // This branch repeats the steps above with payload fields. Each `!!` assumes
            // webSocketData is still non-null when read again.
            reactionInfoList = item.webSocketData!!.reactionInfo
            val groupWarning = helper.getView<View>(R.id.gpWarning)
            val isNeedWarning = item.webSocketData!!.detectedStatus == 1
            groupWarning.visible(isNeedWarning)
            val imageView = helper.getView<SimpleDraweeView>(R.id.image_conversation)
            val wh = if (isNeedWarning) {
                Pair(
                    imageView.dimen(R.dimen.porn_photo_width),
                    imageView.dimen(R.dimen.porn_photo_height)
                )
            } else {
                pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            }
            val width = wh.first
            val height = wh.second
            val layoutParams = imageView.layoutParams
            layoutParams.width = width
            layoutParams.height = height
            imageView.layoutParams = layoutParams
            val uri = Uri.parse(item.webSocketData!!.url)
            if (isNeedWarning) {
                val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(IterativeBoxBlurPostProcessor(40)).build()
                val draweeController = Fresco.newDraweeControllerBuilder()
                    .setOldController(imageView.controller).setImageRequest(imageRequest).build()
                imageView.controller = draweeController

            } else {
                imageView.setUriToFresco(uri)
            }
        }
        val rootView = helper.getView<ConstraintLayout>(R.id.reactionCl)
        // Reactions are only drawn when the bool resource is true. When it is false, the else
        // branch resets the container.
        if (boolean__4(com.ralrofen.common.R.bool.need_msg_reaction)) {
            val ivReactionOne = helper.getView<ImageView>(R.id.img_reaction_first)
            val ivReactionTwo = helper.getView<ImageView>(R.id.img_reaction_two)
            val ivReactionThree = helper.getView<ImageView>(R.id.img_reaction_three)
            // With no reactions, the icons are hidden and the background and padding removed, so a
            // recycled row does not keep another message's strip.
            if (reactionInfoList.isEmpty()) {
                ivReactionOne.visible(false)
                ivReactionTwo.visible(false)
                ivReactionThree.visible(false)
                rootView.background = null

                rootView.setPadding(0, 0, 0, 0)
            }else{
                // All three icons are hidden before any are shown, so a recycled row that held
                // more reactions keeps no extra icons.
                ivReactionOne.visible(false)
                ivReactionTwo.visible(false)
                ivReactionThree.visible(false)
                rootView.background = drawable(context, R.drawable.shape_text_left)

                // This gives 8 dp of padding on the left, right and bottom, and none on top.
                rootView.setPadding(8.dp2Px(), 0, 8.dp2Px(), 8.dp2Px())
                // Icons are filled in list order; lists of three or more show the first three.
                when (reactionInfoList.size) {
                    1 -> {
                        ivReactionOne.visible(true)
                        ivReactionOne.setImageDrawable(getReactionDrawable(reactionInfoList[0].type))
                    }
                    2 -> {
                        ivReactionOne.visible(true)
                        ivReactionOne.setImageDrawable(getReactionDrawable(reactionInfoList[0].type))
                        ivReactionTwo.visible(true)
                        ivReactionTwo.setImageDrawable(getReactionDrawable(reactionInfoList[1].type))
                    }
                    else -> {
                        ivReactionOne.visible(true)
                        ivReactionOne.setImageDrawable(getReactionDrawable(reactionInfoList[0].type))
                        ivReactionTwo.visible(true)
                        ivReactionTwo.setImageDrawable(getReactionDrawable(reactionInfoList[1].type))
                        ivReactionThree.visible(true)
                        ivReactionThree.setImageDrawable(getReactionDrawable(reactionInfoList[2].type))
                    }
                }
            }



        } else {
            // With the feature off, the container gets the same bare state as an empty list, but
            // the icons' visibility is left as it was.
            rootView.background = null
            rootView.setPadding(0, 0, 0, 0)
        }
    }


}
