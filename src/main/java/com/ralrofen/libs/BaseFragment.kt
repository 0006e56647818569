/*
 * Base Android fragment that inflates its layout once and reuses that same root view whenever the
 * fragment's view is recreated, passing it to the subclass's initView. It lazily builds a toolbar
 * from the root and holds a loading dialog. The toolbar and the permission listener are cleared in
 * onDestroyView, while the root and the dialog last for the whole fragment. Permission results go
 * to one registered listener, and withLoading ties the dialog to a Flowable's lifetime.
 */
package com.ralrofen.libs

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.permission.PermissionFactor.RequestPermissionListener
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.Flog
import io.reactivex.FlowableTransformer

abstract class BaseFragment: Fragment() {
    companion object {
        const val logTag = "App Fragment LifeCycle"
    }

    private var requestPermissionListener: RequestPermissionListener? = null
    private var toolbarView: ToolbarView? = null
    private var loadingDialog: LoadingDialog? = null
    abstract val layoutResId: Int
    protected var mRoot: View? = null
    abstract fun initView(root: View)
    open val layoutInput: View? = null

    /**
     * Built on first access and cached until onDestroyView, so each view lifetime gets a new
     * toolbar. It needs an attached activity, and mRoot should be set first because it is handed
     * to attachToolbar.
     */
    val toolbar: ToolbarView
    get() {
        if (null == toolbarView){
            toolbarView = ToolbarView(requireActivity()).apply {
                attachToolbar(mRoot)
            }
        }
        return toolbarView!!
    }

    val loading: LoadingDialog
    get() {
        if (null == loadingDialog)loadingDialog = LoadingDialog(requireContext())
        return loadingDialog!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The dialog is made only on the first attach and is never cleared, so a later attach
        // keeps the dialog built with the first context.
        if (null == loadingDialog)loadingDialog = LoadingDialog(context)
        Flog.d(logTag,"onAttach==${javaClass.name}")
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Flog.d(logTag,"onCreateView==${javaClass.name}")
        // The root view is kept across view recreation; detach it from its old parent before reuse
        if (null == mRoot) mRoot = inflater.inflate(layoutResId, container, false)
        else if (mRoot?.parent is ViewGroup) (mRoot!!.parent as ViewGroup).removeView(mRoot)
        return mRoot!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView gets the retained root, so on recreation it runs again over views that may
        // still hold earlier state.
        initView(mRoot!!)
        Flog.d(logTag,"onViewCreated==${javaClass.name}")
    }

    @Suppress("UNCHECKED_CAST")
    fun <T: View>findViewById(@IdRes id: Int):T{
        return mRoot!!.findViewById<T>(id)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T: View>findViewByIdMyBeNull(@IdRes id: Int): T?{
        return mRoot!!.findViewById<T>(id)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the most recently registered listener receives results; it is dropped in
        // onDestroyView.
        requestPermissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun addRequestPermissionListener(l: RequestPermissionListener?) {
        requestPermissionListener = l
    }

    override fun onDestroyView() {
        if (null != toolbarView){
            // Detaching the toolbar lets the next view lifetime attach a new one to the reused
            // root.
            if (toolbarView!!.parent is ViewGroup) (toolbarView!!.parent as ViewGroup).removeView(toolbarView)
            toolbarView = null
        }
        requestPermissionListener = null
        Flog.d(logTag,"onDestroyView==${javaClass.name}")
        super.onDestroyView()
    }

    open fun <T> withLoading():FlowableTransformer<T,T> = FlowableTransformer{
        // doFinally runs on completion, error or cancellation, so the dialog is dismissed in each
        // case.
        f->f.doOnSubscribe{showLoading()}.doFinally{dismissLoading()}
    }
    open fun showLoading() = loading.show()
    open fun dismissLoading() = loading.dismiss()

    override fun onDestroy() {
        super.onDestroy()
        Flog.d(logTag,"onDestroy==${javaClass.name}")
    }

    override fun onResume() {
        super.onResume()
        Flog.d(logTag,"onResume==${javaClass.name}")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.fontScale != 1.0f) resources
        super.onConfigurationChanged(newConfig)
    }
}
