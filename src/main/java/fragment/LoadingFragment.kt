/*
 * Runs the loading screen of the spark search. It shows the user's avatar and a radar animation
 * while it fetches the service config and then a list of cards. Control flows from the state held
 * in the parent fragment's SparkViewModel: state 0 starts a config request, that request starts a
 * search, and the search result sets the state to 1, 3 or 4, or to 2 on failure. An empty search
 * is retried with fewer location filters, and a small result can offer an "expand search" dialog.
 * That dialog is put off while an EventBus event reports another dialog showing, using the newSize
 * and newMap fields.
 */
package fragment

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.SparkEmptyDialog
import com.ralrofen.common.event.PPSADismissEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.spark.R

import model.SparkViewModel

import net.SparkApiService

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import widget.RadarView

class LoadingFragment : BaseFragment() {
    private val rvLoading : RadarView by bind(R.id.rv_loading)
    private val ivHeader : ImageView by bind(R.id.ivHeader)
    private val clEmpty : ConstraintLayout by bind(R.id.clEmpty)
    private val errorLayout : View by bind(R.id.errorLayout)
    private val btSearch : Button by bind(R.id.btSearch)
    private val tvSeeMyLike : TextView by bind(R.id.tvSeeMyLike)
    /**
     * 1 means the search is not widened and 2 means the user accepted the expand dialog; the value
     * is persisted and sent as "sparkStep" on every search.
     */
    private var expandSearch = 1
    /**
     * -1 means no expand dialog is waiting; it is set to the result size when a search ends and
     * reset to -1 when showExpandDialog runs.
     */
    private var newSize = -1
    /**
     * Assigned in requestDataList before the request is sent, so any path that sets newSize has
     * already set this map.
     */
    private lateinit var newMap : MutableMap<String, Any?>
    /**
     * Mirrors PPSADismissEvent.isShow; while true, search results record newSize instead of
     * opening the dialog.
     */
    private var showDialog = false
    /**
     * Scoped to the parent fragment, so its state and card list are shared with the parent and
     * with sibling fragments.
     */
    private val sparkViewModel by viewModels<SparkViewModel>({requireParentFragment()})

    override val layoutResId: Int get() {
        return R.layout.fragment_loading
    }

    override fun initView(root: View) {
        // Paired with the unregister in onDestroy.
        EventBusHelper.register(this)
        loadAvatar()
        expandSearch = SharedPreferenceUtil.get("key_spark_is_expand_search", 1)
        // State 0 starts loading, 1 shows the empty view and 2 shows the error view; states 3 and
        // 4 are set by showExpandDialog but need no action here.
        sparkViewModel.stateLiveData.observe(viewLifecycleOwner, Observer {
                when (it) {
                    0-> {
                        clEmpty.gone()
                        errorLayout.gone()
                        requestServiceConfig()
                    }
                    1-> {
                        clEmpty.visible()
                    }
                    2-> {
                        errorLayout.visible()
                        // Clicking the error view sets state 0, which re-enters this observer and
                        // requests the config again.
                        errorLayout.click { sparkViewModel.setState(0) }
                    }
                }
        })

        btSearch.click {
            // The dialog's callback value is sent as a profile update; on success the cached user
            // is replaced and other listeners are told through an event.
            SparkEmptyDialog(requireContext()) {
                ApiService.api.updateProfile(it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this@LoadingFragment,
                            { user ->
                                UserManager.getInstance().user = user
                                EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                            },
                            {
                                ToastUtils.textToast(it.message)
                            }
                        )
                    )
            }.show()
        }

        tvSeeMyLike.click {
            // Switching both values moves the app to the contacts tab and then to its likes
            // sub-tab.
            PageManger.getInstance().mainPage.value = "/contact/contactTab"
            PageManger.getInstance().subPage.value = "/contact/myLikesTab"
        }
    }

    private fun loadAvatar() {
        val user = UserManager.getInstance().user
        // Falls back to the avatar URL when photos is null or empty; otherwise the first photo is
        // loaded with its crop info.
        if (user?.photos == null || user.photos.isEmpty()) {
            ivHeader.load(
                user?.avatar,
                "option_circle",
                false,
                com.ralrofen.common.R.drawable.svg_man_circle,
                com.ralrofen.common.R.drawable.svg_man_circle,
                isCircle = true
            )
        } else {
            ivHeader.load(
                user.photos[0].url,
                "option_circle",
                false,
                com.ralrofen.common.R.drawable.svg_man_circle,
                com.ralrofen.common.R.drawable.svg_man_circle,
                isCircle = true,
                cropInfo = if (user.photos[0].cropInfo == null) null else user.photos[0].cropInfo
            )
        }
    }

    private fun requestServiceConfig() {
        rvLoading.visible()
        // The radar keeps running until a failure hides it; on success nothing here stops it.
        rvLoading.startAnim()
        ServiceConfigManager.getInstance()
            .requestConfig(this, {
                val matchDistance = UserManager.getInstance().user?.matchDistance
                // A null or zero distance leaves the stored value as it was.
                if (matchDistance == null || matchDistance == 0L) {
                } else {
                    // With the kilometre flag, any distance above 2 is stored as 1 and others as
                    // they are; for example 5 is stored as 1 and 2 as 2.
                    if (boolean(com.ralrofen.common.R.bool.need_kilometers_for_filter)) {
                        if (matchDistance > 2L) {
                            SharedPreferenceUtil.put("key_distance_spark_empty", 1L)
                        } else {
                            SharedPreferenceUtil.put("key_distance_spark_empty", matchDistance)
                        }
                    } else {
                        // Without the flag, 2 or less (except 1) is stored as 0, the "anywhere"
                        // marker, and everything else as 8; for example 2 becomes 0 and 1 or 5
                        // becomes 8.
                        if (matchDistance <= 2L && matchDistance != 1L) {
                            SharedPreferenceUtil.put("key_distance_spark_empty", 0L)
                        } else {
                            SharedPreferenceUtil.put("key_distance_spark_empty", 8L)
                        }
                    }
                }
                // Defaults to 8 when nothing is stored; only 0 picks the anywhere map, and every
                // other value uses the normal search map.
                val distance = SharedPreferenceUtil.get("key_distance_spark_empty", 8L)
                when (distance) {
                    8L -> {
                        requestDataList(CardDataManger.getInstance().getSearchMap())
                    }
                    0L -> {
                        requestDataList(CardDataManger.getInstance().getAnywhereSearchMap())
                    }
                    else -> {
                        requestDataList(CardDataManger.getInstance().getSearchMap())
                    }
                }
            },
                {
                    rvLoading.stopAnim()
                    rvLoading.gone()
                    sparkViewModel.setState(2)
                })
    }

    /**
     * The boolean resource picks the new or the old search endpoint; both get the same map with
     * the current sparkStep.
     */
    private fun requestDataList(searchMap: MutableMap<String, Any?>) {
        val apiResult = if (boolean(com.ralrofen.common.R.bool.search_use_new_api)) {
            searchMap["sparkStep"] = expandSearch
            SparkApiService.api.newSearch(searchMap)
        } else {
            searchMap["sparkStep"] = expandSearch
            SparkApiService.api.search(searchMap)
        }

        newMap = searchMap
        apiResult.compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        // The cards are published before the empty check, so observers see each
                        // empty retry as well.
                        sparkViewModel.cardList.setValue(it as MutableList<ListUserEntity>)
                        // Widens an empty search by removing one location key per retry, in the
                        // order city, find[city], find[state]. The same map is reused, so removals
                        // add up; for example, a map with city and find[state] can be retried
                        // twice and then reach the else branch with size 0.
                        if (it.isEmpty()) {
                            if (searchMap.containsKey("city")) {
                                searchMap.remove("city")
                                requestDataList(searchMap)
                            } else if (searchMap.containsKey("find[city]")) {
                                searchMap.remove("find[city]")
                                requestDataList(searchMap)
                            } else if (searchMap.containsKey("find[state]")) {
                                searchMap.remove("find[state]")
                                requestDataList(searchMap)
                            } else {
                                // Recording the size lets onPPSADismissEvent show the dialog later
                                // if another dialog is open now.
                                newSize = it.size
                                if (!showDialog) showExpandDialog(it.size, searchMap)
                            }
                        } else {
                            newSize = it.size
                            if (!showDialog) showExpandDialog(it.size, searchMap)
                        }
                    },
                    {
                        // Failure hides the radar and moves to the error state.
                        sparkViewModel.setState(2)
                        rvLoading.stopAnim()
                        rvLoading.gone()
                    },
                    { }
                )
            )
    }

    override fun onResume() {
        super.onResume()
        // Starts the animation again when the radar reports it was moving.
        if (rvLoading.isMoving) rvLoading.startAnim()
    }
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    private fun showExpandDialog(size: Int, searchMap: MutableMap<String, Any?>){
        // Clearing this first means a waiting dialog is shown at most once.
        newSize = -1
        // Offers widening only for fewer than 25 results and before the user has widened;
        // accepting persists step 2 and searches again with the same map. For example, 10 results
        // at step 1 opens the dialog, and 30 results goes straight to state 3 or 4.
        if (size < 25 && expandSearch == 1) {
            val dialog = CustomAlertDialog(
                requireContext(),
                string(R.string.spark_expand_search_title),
                string(R.string.spark_expand_search_content),
                "FIND MORE MATCHES",
                rightAction = {
                    expandSearch = 2
                    SharedPreferenceUtil.put("key_spark_is_expand_search", 2)
                    searchMap["sparkStep"] = expandSearch
                    requestDataList(searchMap)
                }
            )
            dialog.setOnDismissListener {
                // After the user accepts, the new search sets the state, so the dismiss does
                // nothing.
                if (expandSearch != 1) return@setOnDismissListener
                // Zero results means the empty state; otherwise canSpark picks state 3 or 4.
                if (size == 0) sparkViewModel.setState(1)
                else sparkViewModel.setState(if (ServiceConfigManager.getInstance().canSpark()) 3 else 4)
            }
            // Tied to the view lifecycle, so the dialog does not outlive this fragment's view.
            dialog.showWithLifecycle(viewLifecycleOwner.getLifecycle())
        } else {
            if (size == 0) sparkViewModel.setState(1)
            else sparkViewModel.setState(if (ServiceConfigManager.getInstance().canSpark()) 3 else 4)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPPSADismissEvent(event: PPSADismissEvent) {
        showDialog = event.isShow
        // Shows the waiting dialog once the other dialog is dismissed, using the map from the last
        // search.
        if (event.isDismiss && newSize != -1)  showExpandDialog(newSize, newMap)
    }
}
