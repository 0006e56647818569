/*
 * Hosts three child fragments in one container behind three underlined tabs. Each child is added
 * once and then switched by show and hide, not by replacement. The user entity arrives in the
 * arguments bundle, is read in initView, and is passed on to two of the children. The first switch
 * only commits the adds and posts the real switch to the view. Every later tab click shows one
 * child, hides the other two and recolours the tab labels.
 */
package com.ralrofen.common.wink

import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color

class PremiumAndNormanWinkFragment : BaseFragment() {

    companion object {
        /**
         * bundleOf stores the entity as a Serializable, which is how initView reads it back under
         * the same key.
         */
        fun newInstance(listUser: ListUserEntity): PremiumAndNormanWinkFragment {
            return PremiumAndNormanWinkFragment().apply {
                arguments = bundleOf("PARAM_LIST_USER_ENTITY" to listUser)
            }
        }
    }

    /**
     * Children are created lazily on the first switch and kept for the fragment's life; null means
     * the child has not yet been added to the container.
     */
    private var premiumWinkFragment: Fragment? = null
    private var customizedWinkFragment: Fragment? = null
    private val tabPremiumWink by bind<CustomUnderlineTextView>(R.id.tv_tab_premium_wink)
    private val tabCustomizedWink by bind<CustomUnderlineTextView>(R.id.tv_tab_customized)
    private val tabBasicWink by bind<CustomUnderlineTextView>(R.id.tv_tab_basic)
    private val ivNewTip by bind<ImageView>(R.id.iv_new_tip)

    private var winkFragment: Fragment? = null

    val callback = WinkInterfaceManager.getInstance().premiumNormanWinkInterface

    private var userEntity: ListUserEntity? = null

    override val layoutResId get() = R.layout.fragment_premium_and_normal_wink

    override fun initView(root: View) {
        // This must be set before the first switch, because creating the premium child
        // dereferences it with !!, so a missing argument throws there.
        userEntity = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        switchFragmentAndTab(0, true)
        tabBasicWink.keepOriginTextSize(15F)
        tabCustomizedWink.keepOriginTextSize(15F)
        tabPremiumWink.keepOriginTextSize(15F)
        // Both the premium tab and the new-tip icon lead to index 0.
        listOf<View>(tabPremiumWink, ivNewTip).clicks {
            switchFragmentAndTab(0)
        }
        tabCustomizedWink.click {
            switchFragmentAndTab(1)
        }
        tabBasicWink.click {
            switchFragmentAndTab(2)
        }
    }

    private fun switchFragmentAndTab(index: Int, isInit: Boolean = false) {
        // Returns when the fragment is not attached, because childFragmentManager throws without a
        // host.
        if (!isAdded) return
        childFragmentManager.beginTransaction().apply {
            // Each child is added only while its field is null, so repeated calls add nothing new
            // and all three stay stacked in the same container.
            if (premiumWinkFragment == null) {
                premiumWinkFragment = PremiumWinkFragment.newInstance(userEntity!!.userId).also {
                    add(R.id.fragment_premium_wink_and_normal, it)
                }
            }
            if (customizedWinkFragment == null) {
                customizedWinkFragment = WinkCustomizedFragment().also {
                    add(R.id.fragment_premium_wink_and_normal, it)
                }
            }
            if (winkFragment == null) {
                winkFragment = WinkFragment().apply {
                    arguments = bundleOf("PARAM_LIST_USER_ENTITY" to userEntity)
                }.also {
                    add(R.id.fragment_premium_wink_and_normal, it)
                }
            }
            // On the first call only the adds are committed, synchronously. The posted call then
            // runs with isInit false and does the show and hide. This return leaves the whole
            // method, because apply is inline, so the trailing commit and updateTab below are
            // skipped.
            if (isInit) {
                commitNowAllowingStateLoss()
                view?.post {
                    switchFragmentAndTab(index)
                    updateTab(index)
                }
                return
            }

            // Index 0 picks the premium child and 1 the customized child. Any other value,
            // including 2 from the basic tab, shows the plain wink child.
            when (index) {
                0 -> {
                    show(premiumWinkFragment!!)
                    hide(winkFragment!!)
                    hide(customizedWinkFragment!!)

                    //埋点
                    AnalysisHelper.logEvent("premium_wink_list_tab_click}")
                }
                1 -> {
                    show(customizedWinkFragment!!)
                    hide(premiumWinkFragment!!)
                    hide(winkFragment!!)
                }
                else -> {
                    show(winkFragment!!)
                    hide(premiumWinkFragment!!)
                    hide(customizedWinkFragment!!)
                }
            }
        }.commitNowAllowingStateLoss()
        updateTab(index)
    }

    /**
     * Clears all three underline colours, then gives the theme text colour to the selected tab and
     * grey to the other two. Any index other than 0 and 1 selects the basic tab, matching
     * switchFragmentAndTab.
     */
    private fun updateTab(cruTab: Int = 0) {
        tabPremiumWink.lineColor = color(R.color.transparent)
        tabBasicWink.lineColor = color(R.color.transparent)
        tabCustomizedWink.lineColor = color(R.color.transparent)
        when (cruTab) {
            0 -> {
                tabPremiumWink.setTextColor(color(R.color.text_theme))
                tabCustomizedWink.setTextColor(color(R.color.color_d8d8d8))
                tabBasicWink.setTextColor(color(R.color.color_d8d8d8))
            }
            1 -> {
                tabPremiumWink.setTextColor(color(R.color.color_d8d8d8))
                tabCustomizedWink.setTextColor(color(R.color.text_theme))
                tabBasicWink.setTextColor(color(R.color.color_d8d8d8))
            }
            else -> {
                tabPremiumWink.setTextColor(color(R.color.color_d8d8d8))
                tabCustomizedWink.setTextColor(color(R.color.color_d8d8d8))
                tabBasicWink.setTextColor(color(R.color.text_theme))
            }
        }
    }
}
