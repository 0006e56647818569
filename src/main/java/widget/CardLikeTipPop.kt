/*
 * Shows a like tip popup under the activity toolbar, nearly as wide as the screen, that hides
 * itself after three seconds.
 */
package widget

import android.content.Context
import android.view.WindowManager
import android.widget.PopupWindow
import com.blankj.utilcode.util.ScreenUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.spark.R

/**
 * 卡片喜欢提示
 */
class CardLikeTipPop(private val mContext: Context) : PopupWindow() {
    init {
        contentView = UIHelper.inflate(mContext, R.layout.card_pop_like_tip)

        animationStyle = R.style.CardLikePopStyle
        height = WindowManager.LayoutParams.WRAP_CONTENT
        // Screen width less 32 dp; with the 16 dp x offset in show, this leaves 16 dp each side
        // when the toolbar starts at the screen edge.
        width = ScreenUtils.getScreenWidth() - 32.dp2Px()
        elevation = 20f
    }

    fun show() {
        // Nothing is shown outside a BaseActivity, because the toolbar anchor comes from it.
        if (mContext is BaseActivity) {
            showAsDropDown(mContext.toolbar, 16.dp2Px(), 0)

            LifecycleHandler(mContext).postDelayed({
                dismiss()
            }, 3000)
        }
    }
}
