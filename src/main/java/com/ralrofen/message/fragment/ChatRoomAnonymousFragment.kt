/*
 * Adapts the shared chat room fragment to the anonymous room. It resolves the group id from
 * WsManager or a cached copy, joins the room over the websocket, and pages history using the last
 * loaded message's historyId. It also sends profile-access requests with a loading indicator, uses
 * an anonymous input hint, and shows a tip that stays hidden once dismissed.
 */
package com.ralrofen.message.fragment

import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.GetAnonymousChatNameManger
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import io.reactivex.Flowable
import ok.WsManager

class ChatRoomAnonymousFragment : ChatRoomCommonFragment() {

    /**
     * The key combines the user id and the anonymous room value, so each user has a separate
     * cached id.
     */
    override var groupIdCacheKey: String = "${UserManager.getInstance().user?.userId}_chat_room_${MessageRoomType.ANONYMOUS.value}"

    /**
     * Each call also sets the room and send types and requests the anonymous name and avatar, so
     * calling it has side effects.
     */
    override fun getGroupId(): String {
            setGroupRoomType(MessageRoomType.ANONYMOUS.value)
            setGroupSendMessageType(MessageTypeEnum.SAY_TO_ANONYMOUS_GROUP.value)
            GetAnonymousChatNameManger.getInstance().getAnonymousInfo { name, avatar ->
                setChatRoomAnonymousName(name, avatar)
            }
            // When the websocket has no anonymous id, this falls back to the cached value, or to
            // an empty string if nothing was stored.
            return    if (WsManager.getDefault()?.anonymousGroupId.isNullOrEmpty()) {
                LogUtils.eTag("WsManager:","getGroupId():"+roomGroupType+":"+imGroupId)
                SharedPreferenceUtil.get(groupIdCacheKey, "");
            } else WsManager.getDefault()?.anonymousGroupId ?: ""
    }

    override fun initInputHint() {
        val name = GetAnonymousChatNameManger.getInstance().anonymousName
        // The hint is replaced only when the anonymous name differs from the real username.
        if (name != UserManager.getInstance().user?.username) {
            etInput.hint = getInputHint(name)
        }
        goProfile = false
    }

    override fun joinGroup() {
        // Sends a join_group message whose group_type is the anonymous room value.
        val joinMessage = "{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.ANONYMOUS.value}\"}"
        WsManager.getDefault()?.sendMessage(joinMessage)
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        // An empty list sends an empty historyId for the first page. Otherwise the last item's
        // historyId is sent as the paging cursor.
        val val4anonymous = if (dataList.isEmpty())
            ""
        else
            dataList.last().item.historyId

        return ChatApiService.chat_api
            .getAnonymousChatRoomHistoryMessages(
                historyId = val4anonymous
            )
    }

    override fun requestAccessProfile(profId: String, anonymousName: String, requestSuccess: (() -> Unit)?) {
        AnalysisHelper.logEvent("anonymous_chat_apply_view_profile_all")
        ChatApiService.chat_api.requestAccessProfile(
            profId,
            anonymousName
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        if (it.result == 1) {
                            // The toast and callback run only when result equals 1; any other
                            // result completes silently.
                            ToastUtils.textToast("REQUEST SENT.", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                            requestSuccess?.invoke()
                        }
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    },
                    onComplete = {
                    }
                )
            )
    }

    override fun getInputHint(name: String?): String {
        // A null or empty name falls back to the parent hint. Any other name gets the fixed
        // anonymous tip, whatever the name is.
        return if (name.isNullOrEmpty())
            super.getInputHint(name)
        else
            string(R.string.label_anonymous_input_tip)
    }

    override fun initMoneyTip() {
        imgTipMoneyClose.click {
            llTipMoney.visible(false)
            // Storing 1 under this key makes showMoneyTip hide the tip on later views.
            SharedPreferenceUtil.put("key_user_anonymous_tip_config_(user_id)", 1)
        }
    }

    override val layoutResId get(): Int = R.layout.fragment_anonymous_chat_room

    override fun showMoneyTip() {
        // The default 0 means the tip was never dismissed, so it is shown.
        val show = SharedPreferenceUtil.get("key_user_anonymous_tip_config_(user_id)", 0)
        if (show != 0) {
            llTipMoney.gone()
        } else {
            tvMoneyTip.text = getString(R.string.tip_anonymous_name)
            llTipMoney.visible()
        }
    }
}
