/*
 * Detects the soft keyboard opening and closing on an activity by comparing the window's visible
 * height on each global layout pass. The first pass only records a starting height, and the
 * listener stays attached from construction until destroy() is called. A drop of more than 200
 * pixels counts as a show; when a show callback is given, the height is also stored on
 * UserManager. A rise of more than 200 pixels counts as a hide.
 */
package com.ralrofen.common

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.manager.UserManager

class SoftKeyBoardListener(
    activity: Activity,
    private val keyBoardShow: ((keyBoardHeight: Int) -> Unit)?,
    private val keyBoardHide: ((keyBoardHeight: Int) -> Unit)?
) {
    /**
     * Last accepted visible height; 0 means no starting height has been recorded yet.
     */
    private var rootViewVisibleHeight: Int = 0
    private val rootView: View = activity.window.decorView

    /**
     * 注册虚拟按键状态的监听
     */
    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // 1、获取主布局的可见区域
        val r = Rect()
        //获取当前窗口可视区域大小
        rootView.getWindowVisibleDisplayFrame(r)
        val visibleHeight = r.height()

        // 2. 首次回调时记录可视区域高度
        if (rootViewVisibleHeight == 0) {
            rootViewVisibleHeight = visibleHeight
            return@OnGlobalLayoutListener
        }
        // 2.1 根据可视区域高度变化，回调监听接口。
        if (rootViewVisibleHeight == visibleHeight) {
            return@OnGlobalLayoutListener
        }
        // Example: starting height 2000 and visible 1200 give 800, which is over 200 and is
        // reported as a show with 800.
        val keyBoardHeight: Int = rootViewVisibleHeight - visibleHeight
        if (keyBoardHeight > 200) {
            LogUtils.eTag(
                "SoftKeyBoardListener keyBoardShow",
                "rootViewVisibleHeight:" + rootViewVisibleHeight + "----visibleHeight:" + visibleHeight + "---" + keyBoardHeight
            )
            keyBoardShow?.let {
                UserManager.getInstance().keyBordHeight = keyBoardHeight
                it(keyBoardHeight)
            }
            rootViewVisibleHeight = visibleHeight
            return@OnGlobalLayoutListener
        }
        // Example: going from 1200 back to 2000 gives 800 and a hide. Changes of 200 or less
        // either way fall through and leave the stored height as it was.
        if (visibleHeight - rootViewVisibleHeight > 200) {
            keyBoardHide?.let {
                it(visibleHeight - rootViewVisibleHeight)
            }
            rootViewVisibleHeight = visibleHeight
            return@OnGlobalLayoutListener
        }
    }

    /**
     * Registered on the decor view as soon as the object is built; it stays attached until
     * destroy() removes it.
     */
    init {
        // 3、注册虚拟按键状态的监听 与配置虚拟按键状态的显示与隐藏之后的回调接口！
        rootView.viewTreeObserver.addOnGlobalLayoutListener(
            onGlobalLayoutListener
        )
    }

    /**
     * 移除监听，释放资源
     */
    fun destroy() {
        //      注销监听
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(
            onGlobalLayoutListener
        )
    }
}

/**
 * Runs [onHide] each time the soft keyboard of [activity] closes.
 */
fun observerSoftKeyBoard(activity: android.app.Activity, onHide: () -> Unit) =
    SoftKeyBoardListener(activity, null) { onHide() }
