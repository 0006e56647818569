/*
 * Base activity that inflates the layout named by getLayoutId and keeps itself registered with
 * ActivityStackManager for its lifetime. It also offers a lazily built toolbar, a loading dialog,
 * a single permission-result callback and a touch hook for fragments. onCreate calls
 * initBeforeSetContent, then super.onCreate, then inflates and sets the layout, then calls
 * initView. onDestroy detaches the toolbar and undoes the registrations. getResources replaces the
 * font scale with the value stored under FONT_USER_SET_CONFIG, so text follows the in-app setting
 * instead of the system one.
 */
package com.ralrofen.libs

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.SPUtils
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.fixInputMethodManagerLeak
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

import io.reactivex.FlowableTransformer

/**
 * Activity基类
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * The getter creates the dialog on first read, so the null-safe calls below always reach a
     * dialog, and one is built only once loading is first shown.
     */
    private var loadingDialog: LoadingDialog? = null
        get() {
            if (field == null)
                field = LoadingDialog(this)
            return field
        }

    private var rootView: View? = null

    private var toolbarView: ToolbarView? = null

    /**
     * Builds the toolbar on the first call and attaches it to rootView. rootView is still null
     * before onCreate has inflated the layout, and it stays null when getLayoutId returned 0 or
     * less.
     */
    fun getToolbar(): ToolbarView {
        if (toolbarView == null) {
            toolbarView = ToolbarView(this).apply {
                attachToolbar(this@BaseActivity.rootView)
            }
        }
        return toolbarView!!
    }

    /**
     * Renaming this getter avoids a JVM signature clash with getToolbar().
     */
    val toolbar: ToolbarView
        @JvmName("toolbar") get() = getToolbar()

    private var isResume = false
    private var mDismissKeyBord: DismissKeyBord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so subclass setup happens before the framework creates the
        // activity and before any layout is set.
        initBeforeSetContent()
        super.onCreate(savedInstanceState)
        ActivityStackManager.instance.addActivity(this)
        val layoutId = getLayoutId()
        // A layout id of 0 or less skips inflation. rootView then stays null and the subclass must
        // set its own content in initView.
        if (layoutId > 0) {
            rootView = UIHelper.inflate(this, layoutId)
            setContentView(rootView)
        }
        initView()
        Flog.i("lifeCycle Activity", "onCreate==" + javaClass.name)
    }

    abstract fun getLayoutId(): Int

    /**
     * 初始化设置View之前的操作
     */
    open fun initBeforeSetContent() {}

    abstract fun initView()


    fun registerEventBus() {
        EventBusHelper.register(this)
    }

    override fun onResume() {
        super.onResume()
        isResume = true
        Flog.i("lifeCycle Activity", "onResume==" + javaClass.name)
    }

    override fun onPause() {
        super.onPause()
        isResume = false
        Flog.i("lifeCycle Activity", "onPause==" + javaClass.name)
    }

    override fun onDestroy() {
        Flog.i("lifeCycle Activity", "onDestroy==" + javaClass.name)
        // Removing the toolbar from its parent and dropping the field keeps the destroyed
        // activity's views from being held through it.
        if (toolbarView != null) {

            toolbarView?.run {
                if (parent is ViewGroup) {
                    (parent as ViewGroup).removeView(this)
                }
            }
            toolbarView = null
        }
        fixInputMethodManagerLeak(applicationContext)
        ActivityStackManager.instance.removeActivity(this)
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    fun isVisible(): Boolean {
        // True only between onResume and onPause.
        return isResume
    }

    /**
     * Only one listener is kept; adding another replaces it, and passing null removes it.
     */
    private var requestPermissionListener: PermissionFactor.RequestPermissionListener? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        requestPermissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun addRequestPermissionListener(requestPermissionListener: PermissionFactor.RequestPermissionListener?) {
        this.requestPermissionListener = requestPermissionListener
    }

    /**
     * Shows the dialog on subscribe and hides it on completion, error or cancellation. Cancelling
     * the subscription does not trigger doOnTerminate, so doOnCancel hides it then.
     */
    open fun <T> withLoading(): FlowableTransformer<T, T> = FlowableTransformer {
        it.doOnSubscribe { showLoading() }.doOnTerminate { dismissLoading() }.doOnCancel { dismissLoading() }
    }

    open fun showLoading(showWait: Boolean = false) {
        loadingDialog?.show()
        loadingDialog?.setShowWait(showWait)
    }

    open fun dismissLoading() {
        loadingDialog?.dismiss()
    }

    open fun isLoadingShowing(): Boolean {
        return loadingDialog?.isShowing() == true
    }

    /**
     * Returns the first child of the content frame, which is the inflated layout after
     * setContentView. It does not read the private rootView field.
     */
    open fun getRootView(): View = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    fun getDismissKeyBord(): BaseActivity.DismissKeyBord? {
        return this.mDismissKeyBord
    }

    fun setDismissKeyBord(keyBordMiss: BaseActivity.DismissKeyBord?) {
        this.mDismissKeyBord = keyBordMiss
    }

    fun registerDismissKeyBord(keyBordMiss: BaseActivity.DismissKeyBord) {
        this.mDismissKeyBord = keyBordMiss
    }

    interface DismissKeyBord {
        fun dispatchTouchEventToFragment(event: MotionEvent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Reading resources runs the override below, which puts the stored scale back whenever the
        // system reports a scale other than 1. The returned object is discarded.
        if (newConfig.fontScale != 1f)//非默认值
            resources
        super.onConfigurationChanged(newConfig)
    }

    override fun getResources(): Resources {
        val resources = super.getResources()
        var userSetFont = 1f
        try {
            // If reading the preference throws, the scale falls back to 1, the normal size.
            userSetFont = SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1f)
        } catch (e: Exception) {
        }
        val configuration = resources.configuration
        // Overrides only when the current scale is above 0.5, and changes the shared configuration
        // in place. A system scale of 1.3 with 1.0 stored becomes 1.0, while a scale of 0.5 or
        // below is kept.
        if (configuration.fontScale > 0.5f) {
            configuration.fontScale = userSetFont
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
        return resources
    }

    /**
     * Null by default; subclasses that have a bottom navigation view return it here.
     */
    open fun getBottomNavigation(): View? {
        return null
    }
}
