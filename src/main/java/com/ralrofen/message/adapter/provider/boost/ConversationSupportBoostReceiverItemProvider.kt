/*
 * Binds the support message that offers a boost, reading the text from the socket payload when
 * present and otherwise from the stored message. It turns the boost link into an underlined
 * clickable label. A tap logs an analytics event, then sends gold users to the main tab with the
 * me tab selected. Everyone else, including the case where no user is loaded, goes to the upgrade
 * flow. The class is open so the send-side provider can reuse this binding and layout.
 */
package com.ralrofen.message.adapter.provider.boost

import android.graphics.Paint
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.click
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

open class ConversationSupportBoostReceiverItemProvider : MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_GET_BOOST_BY_UPGRADE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_support_boost_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        if (item.webSocketData == null) {
            helper.setText(R.id.tv_conversation, item.message)
        } else {
            helper.setText(R.id.tv_conversation, item.webSocketData!!.content)
        }
        helper.getView<TextView>(R.id.boost_me_now).apply {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            // Assigning flags replaces every paint flag, anti-aliasing included, so it is switched
            // back on afterwards.
            paint.isAntiAlias = true
            click {
                AnalysisHelper.logEvent("Message_Support_Touch")
                val user: UserEntity? = UserManager.getInstance().user
                if (user != null && user.isGold) {
                    "/main/mainTab".go()
                    PageManger.getInstance().mainPage.setValue("/user/meTab")
                } else {
                    goUpgrade("PAYMENT_BANNER_INDEX_BOOST", from = "Message_Support_Upgrade")
                }
            }
        }
    }
}
