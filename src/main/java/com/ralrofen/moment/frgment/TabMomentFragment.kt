/*
 * Hosts a single All2VideoMomentFragment inside the container view.
 */
package com.ralrofen.moment.frgment

import android.view.View
import com.ralrofen.libs.BaseFragment
import com.ralrofen.moment.R
import com.ralrofen.moment.ui.merge.All2VideoMomentFragment

/** The moments tab (/moment/momentTab): the all-moments and videos pages. */
class TabMomentFragment : BaseFragment() {
    override val layoutResId: Int = R.layout.frg_tab_moment

    override fun initView(root: View) {
        // The child manager keeps its fragments across recreation, so without this check a
        // restored tab would add a second copy on top of the first.
        if (childFragmentManager.findFragmentById(R.id.container) == null) {
            childFragmentManager.beginTransaction().add(R.id.container, All2VideoMomentFragment()).commit()
        }
    }
}
