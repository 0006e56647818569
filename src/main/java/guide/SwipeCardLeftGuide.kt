/*
 * Supplies an always-enabled guide step that inflates the left-swipe card layout. Its handlers for
 * guide and target bounds changes are empty.
 */
package guide

import android.view.View
import android.view.ViewGroup
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.spark.R

class SwipeCardLeftGuide(targetView: View?) : GuideProvider(targetView) {
    override fun enable(): Boolean {
        return true
    }

    override fun onCreateView(group: ViewGroup): View {
        return UIHelper.inflate(group.context, R.layout.guide_layout_card_left)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // A tap anywhere on the inflated overlay calls callNextStep, and no other code here moves
        // the guide on.
        view.click {
            callNextStep()
        }
    }

    override fun onGuideBoundsChanged(width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int) {}

    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {}

}
