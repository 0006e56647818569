/*
 * Retention dialog that lists success stories and offers continue and not-now actions. onCreate
 * inflates and sizes the window, wires the buttons, then initStoryList seeds storyList from the
 * manager's current LiveData value and attaches the adapter and a global layout listener. Either
 * refresh control spins ivRefresh and requests fresh stories; the callback refills storyList in
 * place, notifies the adapter and stops the spin. dismiss stops the animation and detaches the
 * listener before closing.
 */
package com.ralrofen.payment.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.StoryEntity
import com.ralrofen.common.manager.SuccessStoryManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.payment.adapter.StoryItemAdapter

/**
 * Both callbacks default to no-ops and run before the dialog dismisses itself.
 */
class PaymentStayDialog constructor(
    context: Context,
    private val onContinueBtnClick: () -> Unit = {},
    private val onCancelBtnClick: () -> Unit = {},
) : Dialog(context, R.style.MoreDialog) {

    // These delegates are first read in onCreate after setContentView, once the views exist.
    private val ivRefresh: ImageView by bind(com.ralrofen.payment.R.id.ivRefresh)
    private val rvList: RecyclerView by bind(com.ralrofen.payment.R.id.rvList)
    private val coverView: View by bind(com.ralrofen.payment.R.id.coverView)
    // The same list instance is the adapter's data, so refreshClick must mutate it rather than
    // replace it for notifyDataSetChanged to show the new stories.
    private val storyList: MutableList<StoryEntity> = mutableListOf()
    private lateinit var mAdapter: StoryItemAdapter
    // Kept in a field so that dismiss can remove exactly the instance that was added.
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { checkShowCoverView() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view =
            LayoutInflater.from(context).inflate(com.ralrofen.payment.R.layout.dialog_payment_stay, null, false)
        setContentView(view)
        window?.let {
            it.attributes!!.width = (ScreenUtil.screenWidth * 0.9f).toInt()
            it.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        view.findViewById<View>(com.ralrofen.payment.R.id.btnContinue).click {
            onContinueBtnClick()
            dismiss()
        }
        view.findViewById<View>(com.ralrofen.payment.R.id.tvNotNow).click {
            onCancelBtnClick()
            dismiss()
        }
        view.findViewById<View>(com.ralrofen.payment.R.id.tvRefresh).click {
            refreshClick()
        }
        ivRefresh.click {
            refreshClick()
        }
        initStoryList()
    }

    private fun initStoryList() {
        rvList.layoutManager =
            LinearLayoutManager(context).apply { orientation = LinearLayoutManager.VERTICAL }
        // With no LiveData value yet, the list starts empty until a refresh.
        SuccessStoryManager.getInstance().successStoryListLiveData.value?.let {
            storyList.addAll(it)
        }
        mAdapter = StoryItemAdapter(storyList)
        rvList.adapter = mAdapter
        rvList.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    // Runs on every global layout pass of rvList and hides coverView each time.
    private fun checkShowCoverView() {
        val scrollRange = rvList.computeVerticalScrollRange()
        val scrollOffset = rvList.computeVerticalScrollOffset()
        coverView.visible(false)
    }

    private fun refreshClick() {
        ivRefresh.startAnimation(getRotateAnimation())
        // The callback refills the list and stops the spin; if it never fires, the animation keeps
        // running until dismiss clears it.
        SuccessStoryManager.getInstance().requestSuccessStory(null, true) { ss ->
            storyList.clear()
            storyList.addAll(ss)
            mAdapter.notifyDataSetChanged()
            stopAnim()
        }

    }

    private fun getRotateAnimation(): RotateAnimation {
        // Pivoting at 0.5 of the view's own width and height spins the icon about its center: one
        // 360° turn per 1000 ms, repeating forever at a constant speed.
        val animation = RotateAnimation(
            0f,
            360f,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f
        )
        animation.duration = 1000
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.RESTART
        animation.interpolator = LinearInterpolator()
        return animation
    }

    private fun stopAnim() {
        ivRefresh.clearAnimation()
    }

    // The cleanup runs before super.dismiss, so an animation still running from a refresh is
    // cleared and the layout listener no longer fires after the dialog closes.
    override fun dismiss() {
        stopAnim()
        rvList.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        super.dismiss()
    }
}
