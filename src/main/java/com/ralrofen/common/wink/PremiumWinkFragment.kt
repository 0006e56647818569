/*
 * Shows a three-column grid of premium wink animations for the user whose id is passed to
 * newInstance, and sends the chosen one to that user as a message. initView registers for events,
 * picks up the shared callback, reads the user id, sets up the tip texts and then builds the grid.
 * Tapping a cell opens PremiumWinkDialog, and confirming in it calls sendPremiumWink, which shows
 * a loading state, posts the request and reports success to the callback. The upgrade tip is shown
 * only to non-gold users and is hidden again when a PaySuccessEvent arrives, as long as the
 * fragment stays registered between initView and onDestroy.
 */
package com.ralrofen.common.wink

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.helper.PremiumWinkIconEntity
import com.ralrofen.common.helper.PremiumWinkLottieHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PremiumWinkFragment : BaseFragment() {

    companion object {
        /**
         * The id is stored under "USER_ID", the key initView reads back; if the key is missing, an
         * empty string is used.
         */
        fun newInstance(userId: String) = PremiumWinkFragment().apply {
            arguments = bundleOf(
                "USER_ID" to userId
            )
        }
    }

    private val rvPremiumWink by bind<RecyclerView>(R.id.rv_premium_wink)
    private val tvPremiumWinkGoldTip by bind<AppCompatTextView>(R.id.tvPremiumWinkGoldTip)
    private val tvPremiumWinkBottomTip by bind<TextView>(R.id.tvPremiumWinkBottomTip)

    private var premiumWinkAdapter = PremiumWinkAdapter()
    private var userId: String = ""

    private var callback: PremiumNormanWinkInterface? = null

    override val layoutResId: Int
        get() = R.layout.fragment_premium_wink

    override fun initView(root: View) {
        EventBusHelper.register(this)
        callback = WinkInterfaceManager.getInstance().premiumNormanWinkInterface
        userId = arguments?.getString("USER_ID") ?: ""

        tvPremiumWinkGoldTip.keepOriginTextSize(15f)
        tvPremiumWinkBottomTip.keepOriginTextSize(14f)
        tvPremiumWinkGoldTip.buildSpannableString {
            // The styled, clickable span runs from index 0 to the length of the label_upgrade
            // string, so only that many leading characters of the tip are black, bold and open the
            // upgrade flow. For example, a 7-letter label makes characters 0 to 7 the link.
            addTextByIndex(
                text = string(R.string.premium_wink_upgrade_to_send_dynamic_wink),
                start = 0,
                end = string(R.string.label_upgrade).length, false,
            ) {
                config(
                    color = Color.BLACK, isBold = true, useUnderLine = false,
                ) {
                    goUpgrade(from = "upgrade_premium_wink_TIP_click")
                }
            }
        }
        // With no logged-in user, the tip keeps whatever visibility the layout gives it.
        UserManager.getInstance().user?.let {
            tvPremiumWinkGoldTip.visible(!it.isGold)
        }
        initPremiumWinkList()
    }

    private fun initPremiumWinkList() {
        // The lazy value is read straight away below, so building the divider is not actually
        // deferred.
        val decoration = lazy {
            GridLayoutDivider.Builder()
                .setDividerThickness(12.dp2Px())
                .setSideDividerThickness(15.dp2Px())
                .build()
        }
        rvPremiumWink.run {
            adapter = premiumWinkAdapter
            layoutManager = GridLayoutManager(requireContext(), 3)
            addItemDecoration(decoration.value)
        }

        // fall back to the bundled lottie list when the config has none
        val premiumWink: List<PremiumWinkIconEntity> = if (TypeConfig.getInstance().getPremiumWink().isEmpty()) {
            PremiumWinkLottieHelper.localPremiumWinkLottieList
        } else {
            // Items from the config are converted before use, and the displayed filter below
            // applies to either source.
            PremiumWinkLottieHelper.convertLottieUrl(TypeConfig.getInstance().getPremiumWink())
        }.filter {
            it.displayed
        }
        premiumWinkAdapter.run {
            setList(premiumWink)
            setOnItemClickListenerEx { _, _, position ->
                if (premiumWinkAdapter.data.size <= position) {
                    return@setOnItemClickListenerEx
                }
                val item = premiumWinkAdapter.data[position]
                activity?.let {
                    AnalysisHelper.logEvent("premium_wink_list_item_click_${item.name}")
                    // The dialog hands back the item to send, which shadows the tapped item, so
                    // the dialog's choice is what gets sent.
                    PremiumWinkDialog(it, item) { item ->
                        sendPremiumWink(item)
                    }.show()
                }
            }
        }
    }

    private fun sendPremiumWink(item: PremiumWinkIconEntity) {
        // Without an attached activity nothing is sent and no loading is shown.
        activity?.let { main ->
            showLoading()
            ApiService.getApi()
                .httpSendMessage(
                    "premium wink", userId, "59",
                    JsonUtil.toJson(PremiumWinkIconEntity(item.id, item.name, item.url))
                )
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(main,
                        {
                            ToastUtils.textToast(
                                "Your dynamic wink is sent!",
                                toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                            )
                            callback?.sendPremiumWink(true)
                        },
                        { error ->
                            val code = error.code
                            // This one error code gets its own dialog; every other error shows its
                            // message as a toast.
                            if (code == ErrorCode.CODE_ERROR_ONLY_INITIATE_CONTACT.code) {
                                CustomAlertDialog.getInitiateContactDialog(requireContext()).show()
                            } else {
                                ToastUtils.textToast(error.message)
                            }
                        },
                        {
                            // Third handler passed to the subscriber; it hides the loading started
                            // before the request.
                            dismissLoading()
                        }
                    )
                )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in initView so the bus drops this fragment.
        EventBusHelper.unregister(this)
    }

    /**
     * Any successful payment hides the upgrade tip on the main thread, whatever was bought.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        tvPremiumWinkGoldTip.visible(false)
    }

}
