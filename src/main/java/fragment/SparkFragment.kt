/*
 * Hosts the Spark tab as one FrameLayout whose child fragment is swapped according to an integer
 * state held in SparkViewModel. initView starts observing that state, then picks a starting state
 * from the user's photo list, a once-a-day location reminder and whether location is available.
 * After that, service-config changes can move the page between the waiting and card states.
 * EventBus handlers for permission clicks, photo uploads, profile edits, photo visibility and
 * payments reset the state, so the registration in initView has to be paired with the
 * unregistration in onDestroyView. It also prefetches a small liked-me list and, for uploads
 * started from this page, starts the upload service and shows a progress popup.
 */
package fragment

import com.alibaba.android.arouter.launcher.ARouter
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.SparkEmptyDialog
import com.ralrofen.common.event.ChangePrivatePhotoToPublicEvent
import com.ralrofen.common.event.ClickDiscoverLocationPermissionEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.manager.showedToday
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.spark.R
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.view.UploadingPopup
import com.ralrofen.discover.provider.IFilterProvider
import model.SparkViewModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SparkFragment : BaseFragment(), IFilterProvider {

    /**
     * Container whose id is the target of every child replace below.
     */
    private val flRoot: FrameLayout by bind(R.id.flRoot)

    /**
     * Scoped to this fragment, so the state is kept while the fragment lives even if its view is
     * recreated.
     */
    private val sparkViewModel by viewModels<SparkViewModel>()

    /**
     * Created on the first upload status event from this page and cleared by its cancel listener,
     * so the next event after a cancel builds a fresh popup.
     */
    private var uploadingPopup: UploadingPopup? = null//顶部进度弹窗

    override val layoutResId: Int get() = R.layout.fragment_spark

    override fun initView(root: View) {
        EventBusHelper.register(this)
        // The observer is tied to viewLifecycleOwner, so it is removed together with the view.
        // Each emitted state builds a new child and replaces whatever flRoot holds.
        // commitAllowingStateLoss lets the swap run even after state has been saved, though such a
        // change can be lost on restore. A value not matched below commits an empty transaction
        // and leaves the current child in place.
        sparkViewModel.stateLiveData.observe(viewLifecycleOwner, Observer { state ->
            childFragmentManager.beginTransaction().also { fragmentTransaction ->
                when (state) {
                    // States 0, 1 and 2 all show the placeholder; of these, only 0 is set in this
                    // file.
                    0, 1, 2 -> {
                        //加载数据时展示占位页面Fragment
                        fragmentTransaction.replace(flRoot.id, LoadingFragment())
                    }
                    -1 -> {
                        //上传photo
                        fragmentTransaction.replace(flRoot.id, UploadPhotoFragment())
                    }
                    // The location-permission screen is resolved from the router by path and cast
                    // to BaseFragment; the cast throws if navigation returns null or another type.
                    5 -> {
                        fragmentTransaction.replace(
                                flRoot.id,
                                ARouter.getInstance().build("/discover/locationPermission").navigation() as BaseFragment
                        )
                    }
                    4 -> {
                        //数据为空Fragment
                        fragmentTransaction.replace(flRoot.id, WaitingFragment())
                    }
                    3 -> {
                        //卡片Fragment
                        fragmentTransaction.replace(flRoot.id, CardFragment())
                    }
                }
            }.commitAllowingStateLoss()
        })

        // The checks run in priority order: no photos wins, then the daily reminder gate, then the
        // real location check. A null user or photo list makes the comparison false and falls
        // through to the reminder check. For example, photos present, reminder not shown today and
        // location unavailable give state 5.
        if (UserManager.getInstance().user?.photos?.isEmpty() == true) {//必须要有公开头像
            //1.没有头像,这个时候肯定就没必要要权限了
            sparkViewModel.setState(-1)
        } else if (!showedToday("KEY_DISCOVER_LOCATION_PERMISSION_REMIND(user_id)")) {
            //今天还没提示过,这里要检查权限状态
            if (!CustomLocationManager(activity as BaseActivity).canLocation()) {
                //无定位权限
                sparkViewModel.setState(5)
            } else {
                //有定位权限,正常加载数据
                sparkViewModel.setState(0)
            }
        } else {
            //2.今天提示过了,正常加载数据
            sparkViewModel.setState(0)
        }

        requestLikeMeData()
        // LiveData delivers the current value when observation starts, so this also runs once at
        // setup. Only the 4 and 3 transitions are touched: gaining canSpark while in 4 restarts
        // loading with 0, and losing it while in 3 falls back to 4. Every other state is left
        // alone.
        ServiceConfigManager.getInstance().configLiveDate.observe(viewLifecycleOwner, Observer {
            if (ServiceConfigManager.getInstance().canSpark()
                && sparkViewModel.state == 4
            ) {
                //之前不能提示过,现在又能了,那么就可以加载数据了
                sparkViewModel.setState(0)
            }
            if (!ServiceConfigManager.getInstance().canSpark()
                && sparkViewModel.state == 3
            ) {
                //之前能提示过,现在又不能也要恢复到之前的状态
                sparkViewModel.setState(4)
            }
        })
    }

    /**
     * Unregistering before super stops handlers from calling setState or touching child fragments
     * once the view is gone.
     */
    override fun onDestroyView() {
        EventBusHelper.unregister(this)
        super.onDestroyView()
    }

    override fun showFilter(view: View) {
        // Submitting the dialog sends its result to updateProfile on the IO thread behind a
        // loading indicator. The returned user replaces the cached one, and
        // UpdateBasicInfoSuccessEvent is posted, which this fragment also receives and which sets
        // state -1 or 0.
        SparkEmptyDialog(requireContext(), onSubmit = {
            ApiService.getApi().updateProfile(it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                            HttpResultSubscriber(this,
                                    onSuccess = {
                                        UserManager.getInstance().user = it
                                        EventBusHelper.post(
                                                UpdateBasicInfoSuccessEvent()
                                        )
                                    }, onError = {
                                ToastUtils.textToast(it.message)
                            })
                    )
        }).show()
    }

    override fun showSortBy(view: View) {}

    /**
     * Requests page 1 with 6 items. On success the shared likedMeList is replaced wholesale; on
     * error the list is left unchanged.
     */
    private fun requestLikeMeData() {
        ApiService.getApi().getLikeMeUsers(1, 6).compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(this, onSuccess = {
                    CardDataManger.getInstance().likedMeList.clear()
                    CardDataManger.getInstance().likedMeList.addAll(it)
                })
        )
    }

    //=============================================EventBusEvent==============================================

    //第一次点击spark,需要展示权限界面,用户选择了同意,需要刷新当前界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClickDiscoverLocationPermissionEvent(event: ClickDiscoverLocationPermissionEvent) {
        // Applies the same photo rule as initView but skips the reminder and location checks.
        if (UserManager.getInstance().user?.photos?.isEmpty() == true) {
            //2.没有头像
            sparkViewModel.setState(-1)
        } else {
            //2.有头像,正常加载数据
            sparkViewModel.setState(0)
        }
    }

    //第一次上传头像后,会查询数据
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        // Type 4 always reloads. Type 1 reloads only when the list holds exactly one photo,
        // meaning the first public photo was just added. The !! throws if no user is cached at
        // that point.
        if (event.photoType == 1 || event.photoType == 4) {//更换或上传公开头像后
            if (event.photoType == 4 || UserManager.getInstance().user!!.photos.size == 1) {//公开头像一定会有
                //查询数据
                sparkViewModel.setState(0)
            }
        }
    }

    //修改基本信息后,需要通知当前页面更新
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateBasicInfoSuccessEvent(event: UpdateBasicInfoSuccessEvent) {
        if (UserManager.getInstance().user?.photos?.isEmpty() == true) {
            //2.没有头像
            sparkViewModel.setState(-1)
        } else {
            //2.有头像,正常加载数据
            sparkViewModel.setState(0)
        }
    }

    //私有头像转为公开头像后,需要更新数据
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangePrivatePhotoToPublicEvent(event: ChangePrivatePhotoToPublicEvent) {
        if (UserManager.getInstance().user?.photos?.isEmpty() == true) {
            //2.没有头像
            sparkViewModel.setState(-1)
            return
        }

        // With more than one photo the current state is kept, since data was already loading or
        // loaded.
        if (UserManager.getInstance().user?.photos?.size == 1) {//现在公开头像已经有了
            sparkViewModel.setState(0)
        }
    }

    //付款成功
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(event: PaySuccessEvent) {
        if (UserManager.getInstance().user?.photos?.size == 1) {
            sparkViewModel.setState(0)
            return
        }

        // Any payment success restarts loading with state 0, whatever the photo count.
        sparkViewModel.setState(0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedMutableEvent(event: SelectedMutablePhotoEvent) {
        // Handles only photo type 1 chosen through this page's picker, matching the photo_type and
        // open-from key that UploadPhotoFragment passes to the add-photo route.
        if (event.photoType == 1 && event.openFrom == "add_photo_from_spark_page") {
            val intent = Intent(activity, UploadPhotoService::class.java)
            // The photos go to the service as a Gson JSON string; the caption extra is added only
            // when it is non-empty.
            intent.putExtra("photoList", Gson().toJson(event.photos))
            intent.putExtra("type", event.photoType)
            intent.putExtra("open_from", event.openFrom)
            intent.putExtra("statePopup", false)
            intent.putExtra("showError", true)
            if (event.about?.isNotEmpty() == true) {
                intent.putExtra("PHOTO_CAPTION", event.about)
            }
            activity?.startService(intent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        // Status events from uploads started elsewhere are ignored.
        if (event.openFrom != "add_photo_from_spark_page") return

        if (uploadingPopup == null) {
            uploadingPopup = UploadingPopup(activity as BaseActivity)
        }
        // Each event updates the failure flags and progress on the same popup instance. The cancel
        // listener is set again on every event, and cancelling drops the reference.
        uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
        uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
            override fun onCancel() {
                uploadingPopup = null
            }
        })
        uploadingPopup?.show(event.currentIndex, event.totalNum)
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, not only the first display.
        AnalysisHelper.logEvent("Spark_Page_View")
    }
}
