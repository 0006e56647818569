/*
 * Shows a dialog that previews a premium wink image and can play its Lottie animation, then either
 * passes the wink to a caller-supplied send action or sends non-gold users to the upgrade screen.
 * onCreate binds the views and either shows the static preview panel or starts the animation at
 * once. showLottie swaps the panels, shows a lazily created loading dialog, loads the animation
 * from a URL and, for some winks, resizes the view through pairWidthAndHeight.
 * restorePremiumWinkLottieStatus runs when the animation ends or fails: it clears the listeners
 * and then either dismisses the dialog or returns to the preview panel. defaultMaxPix is shared
 * state: it is set in onCreate, may be raised when an animation starts, and is read by
 * pairWidthAndHeight.
 */
package com.ralrofen.common.wink

import android.animation.Animator
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.setUriToFresco
import com.ralrofen.common.helper.PremiumWinkIconEntity
import com.ralrofen.common.helper.PremiumWinkLottieHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

/**
 * When onlyShowLottie is true the preview panel is skipped and the dialog closes once the
 * animation ends. sendPremiumWinkAction is invoked only for gold users.
 */
class PremiumWinkDialog(
    context: Context,
    private val item: PremiumWinkIconEntity,
    private val onlyShowLottie: Boolean = false,
    private val sendPremiumWinkAction: ((PremiumWinkIconEntity) -> Unit)? = null
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view: View = UIHelper.inflate(context, R.layout.dialog_premium_wink_dialog)
        setContentView(view)
        // This replaces the 700 initializer with 70% of the screen width. It must run before
        // showLottie below, so that any resizing uses the screen-based limit.
        defaultMaxPix = (ScreenUtil.getScreenWidth().times(0.7)).toInt()
        window?.run { attributes.width = (ScreenUtil.getScreenWidth().times(0.9)).toInt() }
        // Winks named with "greeting" or with id "10" are drawn anchored to the start of the view;
        // all others are centred.
        if (item.name.contains("greeting") || item.id == "10") {
            imgLottiePremiumWink.scaleType = ImageView.ScaleType.FIT_START
        } else {
            imgLottiePremiumWink.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        if (onlyShowLottie) {
            llPremium.visible(false)
            showLottie()
        } else {
            llPremium.visible(true)
            clLottiePremiumWink.visible(false)
            // The play button is made visible only once the final preview image is set; a load
            // failure leaves it as it is.
            imgPremiumWink.setUriToFresco(Uri.parse(item.url), object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
                    imgPlayPremiumWink.visible()
                }

                override fun onFailure(id: String, throwable: Throwable?) {}
            })
        }
        imgPlayPremiumWink.click {
            AnalysisHelper.logEvent("premium_wink_lottie_play_${item.name}")
            showLottie()
        }
        cancelSendWink.click { dismiss() }
        // The dialog is dismissed before the user check, so if there is no current user the click
        // does nothing else.
        sendPremiumWink.click {
            dismiss()
            UserManager.getInstance().user?.let {
                if (it.isGold()) {
                    sendPremiumWinkAction?.invoke(item)
                } else {
                    goUpgrade(from = "upgrade_premium_wink_send_click")
                }
            }
        }
    }

    private val cancelSendWink: Button by bind(R.id.btn_cancel_send_wink)
    private val sendPremiumWink: TextView by bind(R.id.btn_send_premium_wink)

    private val imgPremiumWink: SimpleDraweeView by bind(R.id.img_premium_wink)
    private val imgPlayPremiumWink: ImageView by bind(R.id.imgPlayPremiumWink)
    private val llPremium: LinearLayout by bind(R.id.llPremium)

    private val clLottiePremiumWink: ConstraintLayout by bind(R.id.clLottiePremiumWink)
    private val imgLottiePremiumWink: LottieAnimationView by bind(R.id.img_lottie_premium_wink)
    private var defaultMaxPix = 700

    /**
     * All of the setup runs inside a try block, and any exception is only logged, which can leave
     * the panels swapped and the loading dialog open.
     */
    private fun showLottie() {
        try {
            llPremium.invisible()
            clLottiePremiumWink.visible(true)
            showLoadingDialog()
            imgLottiePremiumWink.run {
                // The loading dialog is hidden by whichever comes first: the composition loading,
                // the animation starting, or a failure. Repeated dismiss calls go to the same
                // lazily created instance.
                addLottieOnCompositionLoadedListener { hideLoadingDialog() }
                setAnimationFromUrl(item.lottieUrl)
                playAnimation()
                setFailureListener {
                    hideLoadingDialog()
                    restorePremiumWinkLottieStatus(this)
                }
                addAnimatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // Only winks whose id is a key, or whose name is a value, in the adjust
                        // map are resized to their composition bounds. Every other wink keeps the
                        // layout size.
                        if (item.id in PremiumWinkLottieHelper.needAdjustWinkRoundMap().keys || item.name in PremiumWinkLottieHelper.needAdjustWinkRoundMap().values) {
                            composition?.run {
                                bounds.width().let { intrinsicWidth ->
                                    bounds.height().let { intrinsicHeight ->
                                        Flog.e("intrinsicWidth: $intrinsicWidth, intrinsicHeight: $intrinsicHeight")
                                        if (item.name.contains("kissMe") || item.id == "11") {
                                            // The limit is raised to 75% of the screen width, and
                                            // the field keeps that value for later plays inside
                                            // this dialog.
                                            defaultMaxPix = (ScreenUtil.getScreenWidth().times(0.75)).toInt()
                                        }
                                        val (width, height) = pairWidthAndHeight(intrinsicWidth, intrinsicHeight)
                                        imgLottiePremiumWink.layoutParams.width = width
                                        imgLottiePremiumWink.layoutParams.height = height
                                        imgLottiePremiumWink.scaleType = ImageView.ScaleType.FIT_CENTER
                                    }
                                }
                            }
                        }
                        hideLoadingDialog()
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The restore step removes all listeners, so a replay from the play button
                        // adds fresh listeners instead of stacking duplicates.
                        restorePremiumWinkLottieStatus(this@run)
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
            }
        } catch (e: Exception) {
            Flog.e(e.message)
        }
    }

    /**
     * Scales the given size so that its longer side fits within [defaultMaxPix].
     */
    fun pairWidthAndHeight(width: Int = 0, height: Int = 0): Pair<Int,Int> {
        // The longer side is clamped as follows. With defaultMaxPix 700: a width of 1000 falls
        // outside 301..700, so the size becomes 700 and the height 500 becomes 350. A width of 200
        // is below 301 and is also scaled up to 700. A width of 320 is raised to 350 (half the
        // limit). A width of 500 is kept.
        var defaultMaxPix = this.defaultMaxPix
        if (width > 0 && height > 0) {
            val scaledHeight: Int
            val scaledWidth: Int
            if (width >= height) {
                scaledWidth = if (width in 301..defaultMaxPix) {
                    if (width < defaultMaxPix / 2) {
                        defaultMaxPix/2
                    } else {
                        width
                    }
                } else {
                    defaultMaxPix
                }
                // Integer division truncates, so the shorter side can lose up to one pixel of the
                // exact ratio.
                scaledHeight = (scaledWidth * height) / width
            } else {
                scaledHeight = if (height in 301..defaultMaxPix) {
                    if (height < defaultMaxPix / 2) {
                        defaultMaxPix/2
                    } else {
                        height
                    }
                } else {
                    defaultMaxPix
                }
                scaledWidth = (scaledHeight * width) / height
            }
            return Pair(scaledWidth, scaledHeight)
        } else {
            // If either dimension is zero or negative, the result is a square at the limit.
            return Pair(defaultMaxPix, defaultMaxPix)
        }
    }

    /**
     * This is called from both the end callback and the failure callback.
     */
    private fun restorePremiumWinkLottieStatus(lottieAnimationView: LottieAnimationView) {
        lottieAnimationView.clearAnimation()
        lottieAnimationView.removeAllAnimatorListeners()
        lottieAnimationView.removeAllLottieOnCompositionLoadedListener()
        if (onlyShowLottie) {
            dismiss()
        } else {
            llPremium.visible(true)
            clLottiePremiumWink.visible(false)
        }
    }

    /**
     * The getter creates the dialog on first access and never returns null, so the safe calls in
     * showLoadingDialog and hideLoadingDialog always reach one shared instance.
     */
    private var loadingDialog: LoadingDialog? = null
        get() {
            if (field == null) field = LoadingDialog(context)
            return field
        }

    private fun showLoadingDialog() {
        loadingDialog?.show()
    }

    private fun hideLoadingDialog() {
        loadingDialog?.dismiss()
    }
}
