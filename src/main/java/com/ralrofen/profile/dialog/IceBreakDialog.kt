/*
 * Shows a dialog where the user picks or types an ice-breaker message and sends it through a
 * caller-supplied callback. When the view is created, initViews finds the views, fills the input
 * from the arguments and calls initData, which loads a horizontal list from IcebreakerDataManager.
 * If the AI ice-breaking flag is on and the user is gold, an AI panel replaces the list; otherwise
 * the keyboard is raised. The text watcher enables sending and switches between the list and the
 * AI panel as the text empties or fills. onClick hides the keyboard, then sends, dismisses, or
 * fetches AI suggestions that replace the list contents.
 */
package com.ralrofen.profile.dialog

import android.app.Activity
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.IcebreakerEntity
import com.ralrofen.common.manager.AiIceBreakManager
import com.ralrofen.common.manager.IcebreakerDataManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler

/**
 * Description: dialog_lcebreaker.xml
 */
class IceBreakDialog : DialogFragment, View.OnClickListener, TextWatcher {

    /**
     * actionSendMsg gets the input text on send, but only when that text is non-empty.
     * actionDismiss gets whatever text is in the input after a close or empty-view tap.
     */
    private var actionSendMsg: ((msg: String) -> Unit)? = null
    private var actionDismiss: ((msg: String) -> Unit)? = null

    private lateinit var contentVg: RecyclerView
    private lateinit var emptyView: View
    private lateinit var inputEt: EditText
    private lateinit var sendTv: TextView

    private lateinit var clAiIceBreak: ConstraintLayout
    private lateinit var tvSayHiTip: TextView
    private lateinit var ivClose: ImageView
    private lateinit var ivLoading: LottieAnimationView

    private lateinit var aiIceBreakManager: AiIceBreakManager

    private lateinit var adapter: ItemAdapter
    /**
     * Set by the second constructor or restored in onCreate from saved state. It must hold a value
     * before tvSayHiTip is tapped, because that handler reads it.
     */
    private lateinit var profileId: String
    /**
     * This is not saved in the bundle, so after recreation it stays uninitialized and the AI
     * request falls back to the dialog itself as owner.
     */
    private lateinit var lifecycleOwner: LifecycleOwner

    /**
     * Fragments are recreated through the no-argument constructor. In that case both callbacks
     * stay null, and profileId comes back only from saved state.
     */
    constructor()

    constructor(
        actionSendMsg: ((msg: String) -> Unit)? = null,
        actionDismiss: ((msg: String) -> Unit)? = null,
        profileId: String,
        lifecycleOwner: LifecycleOwner
    ) : this() {
        this.actionSendMsg = actionSendMsg
        this.actionDismiss = actionDismiss
        this.profileId = profileId
        this.lifecycleOwner = lifecycleOwner
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores profileId before any view code can read it.
        savedInstanceState?.getString(PROFILE_ID)?.let { profileId = it }
        // setStyle takes effect only before the dialog is built, which is why it is called here in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.MasonAppTheme_Dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized check avoids an exception when the no-argument constructor left
        // profileId unset.
        if (::profileId.isInitialized) outState.putString(PROFILE_ID, profileId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(com.ralrofen.profile.R.layout.dialog_lcebreaker, container, false)
        dialog?.window?.apply {
            // Color 0 is fully transparent, so only the layout's own background is drawn. Resize
            // mode shrinks the window so the input stays above the keyboard.
            setBackgroundDrawable(ColorDrawable(0))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        initListener()
    }

    private fun initViews(v: View) {
        // The dialog spans the full screen width and is only as tall as its content.
        dialog?.window?.let { window ->
            window.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        aiIceBreakManager = AiIceBreakManager.instance
        contentVg = v.findViewById(com.ralrofen.profile.R.id.dialog_lcebreaker_content_layout)
        emptyView = v.findViewById(com.ralrofen.profile.R.id.dialog_lcebreaker_empty_view)
        inputEt = v.findViewById(com.ralrofen.profile.R.id.dialog_lcebreaker_input_et)
        sendTv = v.findViewById(com.ralrofen.profile.R.id.dialog_lcebreaker_send_tv)

        clAiIceBreak = v.findViewById(com.ralrofen.profile.R.id.clAiIceBreak)
        tvSayHiTip = v.findViewById(com.ralrofen.profile.R.id.tvSayHiTip)
        ivClose = v.findViewById(com.ralrofen.profile.R.id.ivClose)
        ivLoading = v.findViewById(com.ralrofen.profile.R.id.ivLoading)

        // A MSG_CONTENT argument prefills the input with the cursor at the end. A null message
        // leaves the field empty, puts the selection at 0 and keeps send disabled.
        arguments?.let {
            val msg = it.getString(MSG_CONTENT)
            inputEt.setText(msg)
            inputEt.setSelection(msg?.length ?: 0)
            sendTv.isEnabled = !msg.isNullOrEmpty()
        }

        initData()
        // The same flag-and-gold check appears again in afterTextChanged, so the initial layout
        // and later text changes agree.
        if (boolean__2(R.bool.app_has_ai_ice_breaking)
            && UserManager.instance.getUser()?.isGold == true
        ) {
            clAiIceBreak.visible()
            contentVg.gone()
            // Underlines the tip text and turns on anti-aliasing for it.
            tvSayHiTip.paint.apply {
                //下划线
                flags = Paint.UNDERLINE_TEXT_FLAG
                //抗锯齿
                isAntiAlias = true
            }
        } else {
            clAiIceBreak.gone()
            contentVg.visible()
            // Focus and the soft keyboard come 400 ms after setup rather than immediately, and
            // only when the AI panel is hidden.
            LifecycleHandler(this).postDelayed({
                inputEt.requestFocus()
                showSoftInput(inputEt)
            }, 400)
        }
    }

    private fun initData() {
        adapter = ItemAdapter().apply {
            // A tapped suggestion is stored as the input's tag and its text is copied in. setText
            // fires the text watcher, which updates the send button and the visible panels.
            setOnItemClickListener { _, _, position ->
                val data = getItem(position)
                inputEt.tag = data
                inputEt.setText(data.value)
                inputEt.setSelection(data.value.length)
            }
        }
        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        contentVg.layoutManager = layoutManager

        // LinearSnapHelper settles the list on a single item after a scroll or fling.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(contentVg)

        // With change animations off, the notifyItemChanged call in the scroll listener rebinds
        // the item without a cross-fade.
        val itemAnimator = contentVg.itemAnimator as SimpleItemAnimator?
        itemAnimator?.supportsChangeAnimations = false

        contentVg.adapter = adapter

        // Starts with the randomized contents. A later AI request replaces them.
        adapter.setList(
            IcebreakerDataManager.instance.getRandomIcebreakerContents()
        )

        contentVg.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Once scrolling stops, the first fully visible item is rebound, which runs
                // convert and requestLayout for it again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.notifyItemChanged(layoutManager.findFirstCompletelyVisibleItemPosition())
                }
            }
        })
    }

    private fun initListener() {
        inputEt.addTextChangedListener(this)
        emptyView.setOnClickListener(this)
        sendTv.setOnClickListener(this)
        tvSayHiTip.setOnClickListener(this)
        ivClose.setOnClickListener(this)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Works like String.trim, treating any char whose code is at most a space as whitespace. For "
     * hi " it skips two leading spaces (st=2), stops at 'h', drops the trailing space (end=3) and
     * checks "hi". For "   ", st passes end, so the range is empty and send stays disabled.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // send is enabled only when the text without leading/trailing whitespace is not empty
        val value = s.toString()
        var st = 0
        var end = value.length - 1
        var flag = false
        while (st <= end) {
            val charAt = if (flag) value[end] else value[st]
            val matched = charAt.code <= ' '.code
            if (!flag) {
                if (matched) {
                    st++
                } else {
                    flag = true
                }
            } else {
                if (matched) {
                    end--
                } else {
                    break
                }
            }
        }
        sendTv.isEnabled = value.subSequence(st, end + 1).toString().isNotEmpty()
    }

    override fun afterTextChanged(s: Editable) {
        // Empty text brings back the AI panel with the tip shown and loading hidden, or the list
        // for other users. Any text hides the list, and for gold AI users the whole AI panel too.
        val length = s.length
        if (length == 0) {
            if (boolean__2(R.bool.app_has_ai_ice_breaking)
                && UserManager.instance.getUser()?.isGold == true
            ) {
                clAiIceBreak.visible()
                ivLoading.gone()
                tvSayHiTip.visible()
            } else {
                clAiIceBreak.gone()
                contentVg.visible()
            }
        } else {
            contentVg.visible(false)
            if (boolean__2(R.bool.app_has_ai_ice_breaking)
                && UserManager.instance.getUser()?.isGold == true
            ) {
                clAiIceBreak.gone()
                ivLoading.gone()
                tvSayHiTip.gone()
            }
        }
    }

    override fun onClick(v: View) {
        // Every click first clears focus and hides the soft keyboard, before the view id is
        // checked.
        inputEt.clearFocus()
        val inputMethodManager =
            requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(inputEt.windowToken, 0)

        val msg = inputEt.text.toString()
        when (v.id) {
            com.ralrofen.profile.R.id.dialog_lcebreaker_send_tv -> {
                if (!TextUtils.isEmpty(msg)) {
                    actionSendMsg?.invoke(msg)
                }
                // The dialog is dismissed even when the text was empty and nothing was sent.
                dismiss()
            }

            com.ralrofen.profile.R.id.ivClose,
            com.ralrofen.profile.R.id.dialog_lcebreaker_empty_view -> {
                // dismissAllowingStateLoss does not throw if state has already been saved. The
                // callback runs after dismissal with the current draft, which may be empty.
                super.dismissAllowingStateLoss()
                actionDismiss?.invoke(msg)
            }

            com.ralrofen.profile.R.id.tvSayHiTip -> {
                // The loading animation replaces the tip while the request is pending. It is
                // hidden again once the AI panel is gone.
                ivLoading.visible()
                tvSayHiTip.gone()
                // profileId and lifecycleOwner are set by the second constructor; profileId is
                // restored from saved state, and the dialog itself is the owner when none was given.
                val owner: LifecycleOwner = if (::lifecycleOwner.isInitialized) lifecycleOwner else this
                // Each returned item becomes an entity whose key is its index as a string and
                // whose value is its content. Three results give keys "0", "1" and "2", and they
                // replace the list before the AI panel hides and the list shows.
                aiIceBreakManager.getAiIceBreakList(owner, profileId, false) {
                    val ices = ArrayList<IcebreakerEntity>()
                    it.forEachIndexed { index, bean ->
                        ices.add(
                            IcebreakerEntity().apply {
                                key = index.toString()
                                value = bean.content
                            }
                        )
                    }
                    adapter.setList(ices)
                    clAiIceBreak.gone()
                    contentVg.visible()
                }
            }
        }
    }

    inner class ItemAdapter :
        BaseQuickAdapter<IcebreakerEntity, BaseViewHolder>(com.ralrofen.profile.R.layout.item_dialog_ice_breaker) {
        override fun convert(holder: BaseViewHolder, item: IcebreakerEntity) {
            // Binds only the entity's value. The key is not displayed.
            holder.itemView.findViewById<TextView>(com.ralrofen.profile.R.id.content).text = item.value
            // Asks for a new layout pass so the item is remeasured for text of a different length.
            holder.itemView.requestLayout()
        }
    }

    companion object {
        /**
         * MSG_CONTENT is the public arguments key for the prefilled text. PROFILE_ID is used only
         * inside the saved-state bundle.
         */
        const val MSG_CONTENT = "msgContent"
        private const val PROFILE_ID = "profileId"
    }
}
