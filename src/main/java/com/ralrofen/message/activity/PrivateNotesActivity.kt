/*
 * Lets the user view and edit a private note about another user, whose id comes from the
 * OTHER_USER_ID extra. initView shows the loading view and builds the toolbar with save disabled.
 * It then attaches the text and keyboard listeners and requests the other user's profile. On
 * success the header, badges and stored note are filled in, and the stored note becomes the
 * baseline in cutterNote. The wrapperContent callback compares the field with that baseline to
 * switch save on or off. tvSave.isEnabled then serves as the unsaved-changes flag that back
 * navigation checks before offering the save dialog.
 */
package com.ralrofen.message.activity

import com.ralrofen.common.extend.getValueByKey
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.observeKeyboardChange
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R

class PrivateNotesActivity : BaseActivity() {

    /**
     * Assigned from the toolbar's right slot in initView; its enabled state is read by
     * onBackPressed and showAlertDialog as "there are unsaved edits".
     */
    private lateinit var tvSave: TextView
    private val etNote: EditText by bind(R.id.etNote)
    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val loadingView: LinearLayout by bind(R.id.lnlLoading)
    private val info: TextView by bind(R.id.tvInfo)
    private val tvUserName: TextView by bind(R.id.tvUsername)
    private val scrollView: ScrollView by bind(R.id.scrollView)
    private val constraint: ConstraintLayout by bind(R.id.constraint)
    private val ivPremium: ImageView by bind(R.id.iv_premium)
    private val ivVerified: ImageView by bind(R.id.iv_verified)
    private val icons: LinearLayout by bind(R.id.icons)
    /**
     * Empty when the extra is missing, and that empty id is still sent unchanged to both the
     * profile and save requests.
     */
    private var otherUserId = ""

    // Keeps the note field in view while the keyboard is open
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        scrollView.smoothScrollTo(0, etNote.bottom)
    }

    /**
     * Note last loaded from the server; stays empty until the profile request succeeds, so before
     * then any non-blank text enables save.
     */
    private var cutterNote = ""

    override fun getLayoutId() = R.layout.activity_private_notes

    override fun initView() {
        loadingView.visible(true)
        otherUserId = intent?.getStringExtra("OTHER_USER_ID") ?: ""
        getToolbar().apply {
            left(CommonR.drawable.icon_back).click {
                showAlertDialog()
            }
            center(getString(CommonR.string.private_notes))
            // Save starts disabled so nothing can be posted until the text differs from the loaded
            // note.
            tvSave = right(getString(LibsR.string.label_save), CommonR.color.color_888888, Rect(0, 0, 13, 0)).apply {
                click {
                    saveNote()
                }
                isEnabled = false
            }
        }
        initListener()
        getProfileByUserId()
    }

    private fun initListener() {
        // wrapperContent receives limits of 0 to 2000 with alwaysShow set; its callback
        // re-evaluates the save button and returns true.
        etNote.wrapperContent(this, {
            minCount = 0
            maxCount = 2000
            alwaysShow = true
        }) { _ ->
            addEditTextListener()
            true
        }
        // While the keyboard is shown, the bottom padding grows to 330dp so the content can scroll
        // above it, and the layout listener is attached. On hide the padding drops back to 40dp
        // and the listener is removed so scrolling stops.
        observeKeyboardChange { visible ->
            if (visible) {
                constraint.setPadding(0, 0, 0, 330.dp.toInt())
                etNote.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            } else {
                constraint.setPadding(0, 0, 0, 40.dp.toInt())
                etNote.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            }
        }
    }

    private fun addEditTextListener() {
        val newNote = etNote.text.toString()
        // Example with stored note "hi": typing "hi" again disables save, and "   " disables it
        // too. Clearing the field to "" enables it, since empty text skips the whitespace check.
        if (newNote != cutterNote) {
            // A note made only of whitespace can't be saved
            if (newNote.isNotEmpty() && Regex("\\s*").matches(newNote)) {
                tvSave.apply {
                    isEnabled = false
                    setTextColor(tvSave.color(CommonR.color.color_888888))
                }
            } else {
                tvSave.apply {
                    isEnabled = true
                    setTextColor(tvSave.color(CommonR.color.key_theme))
                }
            }
        } else {
            tvSave.apply {
                isEnabled = false
                setTextColor(tvSave.color(CommonR.color.color_888888))
            }
        }
    }

    override fun onBackPressed() {
        // Unsaved edits route back through the confirmation dialog instead of closing immediately.
        if (tvSave.isEnabled) {
            showAlertDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Both outcomes hide the loading view; on error the fields and the baseline note stay empty.
     */
    private fun getProfileByUserId() {
        val defaultAvatar = CommonR.drawable.svg_man_circle
        ApiService.api.getProfileInfo(otherUserId, 0)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { user: UserEntity ->
                loadingView.gone()
                tvUserName.text = user.username.uppercase()
                ivAvatar.load(
                    user.avatar,
                    "option_circle",
                    false,
                    defaultAvatar,
                    defaultAvatar,
                    isCircle = true
                )
                info.text = when {
                    // A negative age is left out, so only the gender label shows; otherwise age 25
                    // gives "25, " followed by the gender label.
                    user.age < 0 -> {
                        TypeConfig.instance.typeMatchGender.getValueByKey(user.gender, true)
                    }

                    else -> {
                        "${user.age}, ${TypeConfig.instance.typeMatchGender.getValueByKey(user.gender, true)}"
                    }
                }
                cutterNote = user.note
                if (cutterNote.isNotEmpty()) {
                    // cutterNote is assigned first, so a change check run by this setText sees
                    // equal text and keeps save disabled; the cursor then goes to the end of the
                    // loaded note.
                    etNote.setText(cutterNote)
                    etNote.setSelection(cutterNote.length)
                }
                initIcons(user)
            }, onError = {
                loadingView.gone()
            }))
    }

    /**
     * The badge row is shown only if at least one badge is visible; verified counts only when the
     * value is exactly 1.
     */
    private fun initIcons(user: UserEntity) {
        ivPremium.visible(user.isGold)
        ivVerified.visible(user.verified == 1)
        icons.visible(ivPremium.visibility == View.VISIBLE || ivVerified.visibility == View.VISIBLE)
    }

    /**
     * Sends the text untrimmed. Success finishes the screen; failure re-enables save and toasts
     * the server message.
     */
    private fun saveNote() {
        ApiService.api.savePrivateNote(etNote.text.toString(), otherUserId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                finish()
            }, { message ->
                tvSave.isEnabled = true
                ToastUtils.textToast(message.message)
            }, {}))
    }

    private fun showAlertDialog() {
        if (tvSave.isEnabled) {
            // The right button saves and leaves only when saving succeeds, and the left discards
            // by finishing; with no unsaved edits the screen closes directly.
            CustomAlertDialog(
                this,
                "",
                string(CommonR.string.hint_save),
                string(CommonR.string.label_save_up),
                string(CommonR.string.label_do_not_save_up),
                rightAction = {
                    saveNote()
                },
                leftAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }
}
