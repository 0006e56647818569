/*
 * Shows a full-width popup under the activity toolbar with the given avatar. Tapping it closes the
 * popup and opens the upgrade route with a banner key and a source tag. If left alone, it hides
 * itself after three seconds.
 */
package widget

import android.content.Context
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ScreenUtils
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.spark.R

/**
 * miss match
 */
class MissMatchPop(private val mContext: Context, private val avatarUrl: String) : PopupWindow() {
    init {
        contentView = UIHelper.inflate(mContext, R.layout.card_pop_miss_match)

        animationStyle = R.style.CardLikePopStyle
        height = WindowManager.LayoutParams.WRAP_CONTENT
        width = ScreenUtils.getScreenWidth()

        // The popup is dismissed before the upgrade route is opened.
        contentView.findViewById<ConstraintLayout>(R.id.clMissMatch).click {
            dismiss()
            goUpgrade(
                "PAYMENT_BANNER_INDEX_FAV_ALL",
                from = "Spark_Match_Send"
            )
        }

        contentView.findViewById<ImageView>(R.id.ivMissAvatar).load(
            avatarUrl,
            "option_circle",
            true,
            com.ralrofen.common.R.drawable.default_avatar,
            com.ralrofen.common.R.drawable.default_avatar,
        )

    }

    fun show() {
        // Nothing shows unless the context is a BaseActivity, whose toolbar is the anchor.
        if (mContext is BaseActivity) {
            showAsDropDown(mContext.toolbar, 16.dp2Px(), 0)

            // If a tap has already closed the popup, this later dismiss finds it not showing and
            // does nothing.
            LifecycleHandler(mContext).postDelayed({
                dismiss()
            }, 3000)
        }
    }
}
