/*
 * Shows a settings screen for one drift-bottle conversation, built from a DraftBottleEntity and a
 * user-availability flag passed in the launching intent. initView uses isSelfOwner to decide which
 * anonymity field describes the other party and which describes the current user. The other
 * party's field hides the avatar and name and turns off profile links. The current user's field
 * drives the anonymous toggle. The toggle, delete and block actions call ApiService through
 * RxUtil.ioMain and withLoading, then update the entity and post DraftBottleEvent or
 * UpdateUserStateEvent on the EventBus. The activity registers on the bus at the end of initView,
 * unregisters in onDestroy, and finishes when it receives a block event for the other user.
 */
package com.ralrofen.module_center.bottle

import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.DraftBottleEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.RightArrowItem
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DriftBottleReplySettingActivity : BaseActivity() {

    private val header by bind<ImageView>(R.id.header)
    private val name by bind<TextView>(R.id.name)
    private val anonymousCheck by bind<RightCheckItem>(R.id.anonymous)
    private val report by bind<RightArrowItem>(R.id.report)
    private val block by bind<RightArrowItem>(R.id.block)
    private val delete by bind<RightArrowItem>(R.id.delete)
    private val tvAnonymous: TextView by bind(R.id.tv_anonymous)

    /**
     * Must arrive through the "key_bottle_draft" extra before initView reads it, because a
     * lateinit property has no default value.
     */
    private lateinit var draftBottleEntity: DraftBottleEntity
    /**
     * Defaults to true when the intent lacks "key_user_available"; a value of false hides the
     * report, block and anonymous rows.
     */
    private var userAvailable: Boolean = true

    override fun getLayoutId(): Int {
        return R.layout.activity_drift_reply_setting
    }

    override fun initView() {
        intent.getSerializableExtra("key_bottle_draft")?.let {
            draftBottleEntity = it as DraftBottleEntity
        }
        userAvailable = intent.getBooleanExtra("key_user_available", true)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center("MESSAGE SETTINGS")
        // Anonymity is stored as the string "1". When the current user owns the bottle, the other
        // party is the receiver, so receiverAnonymous decides. For example, an owner with
        // receiverAnonymous "1" sees the anonymous label instead of the avatar and name.
        if (draftBottleEntity.isSelfOwner && draftBottleEntity.receiverAnonymous == "1") {
            header.gone()
            name.gone()
            tvAnonymous.visible()
        } else if (!draftBottleEntity.isSelfOwner && draftBottleEntity.ownerAnonymous == "1") {
            header.gone()
            name.gone()
            tvAnonymous.visible()
        } else {
            tvAnonymous.gone()
            name.visible()
            header.visible()
            header.load(draftBottleEntity.bottleIcon?.url, "option_circle")
        }
        // The name is filled in for every case, but it is only shown in the non-anonymous branch
        // above.
        name.text = draftBottleEntity.otherName
        // The profile is only reachable when the other party is not anonymous
        val canHeaderJump: Boolean = if (draftBottleEntity.isSelfOwner) {
            draftBottleEntity.receiverAnonymous != "1"
        } else {
            draftBottleEntity.ownerAnonymous != "1"
        }
        if (canHeaderJump) {
            name.click {
                goProfile(userId = draftBottleEntity.otherId, from = "bottle")
            }
            header.click {
                goProfile(userId = draftBottleEntity.otherId, from = "bottle")
            }
        }
        // The toggle reflects the current user's own side: ownerAnonymous when they own the
        // bottle, receiverAnonymous otherwise.
        if (draftBottleEntity.isSelfOwner) {
            anonymousCheck.isChecked = draftBottleEntity.ownerAnonymous == "1"
        } else {
            anonymousCheck.isChecked = draftBottleEntity.receiverAnonymous == "1"
        }
        // The inner check view is made non-interactive so taps reach the row's listener below
        // instead of flipping the box locally.
        anonymousCheck.checkView.isEnabled = false
        anonymousCheck.checkView.isClickable = false
        // The box is only updated after the server accepts the opposite state, inside
        // changeBottleAnonymous.
        anonymousCheck.click {
            changeBottleAnonymous(!anonymousCheck.isChecked)
        }
        delete.click {
            CustomAlertDialog(
                this,
                string(R.string.bottle_delete_title),
                string(R.string.bottle_delete_content),
                string(com.ralrofen.common.R.string.delete_upper),
                string(com.ralrofen.common.R.string.label_cancel),
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                leftBtnColor = com.ralrofen.common.R.color.color_666666,
                rightAction = {
                    deleteBottle()
                }
            ).show()
        }
        report.click {
            go("/setting/report_feedback") {
                withString("user_id", draftBottleEntity.otherId)
                // otherAnonymous is forwarded as hide_block to the report screen.
                withBoolean("hide_block", draftBottleEntity.otherAnonymous)
            }
        }
        block.click {
            // The value the dialog passes to its first callback becomes the second blockUser
            // argument. The trailing lambda opens the report screen without the hide_block flag.
            BlockUserDialog(this, {
                ApiService.api.blockUser(this.draftBottleEntity.otherId, it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // The event is posted only when the result is true, and this activity's
                        // own subscriber then finishes it. The cached user info is removed in
                        // either case.
                        if (it.result) {
                            val userId: String = draftBottleEntity.otherId
                            EventBusHelper.post(UpdateUserStateEvent(userId = userId, isBlocked = 1))
                        }
                        UserManager.getInstance().removeUserInfo(draftBottleEntity.otherId)
                    }, {
                        ToastUtils.textToast(it.message)
                    }))
            }) {
                go("/setting/report_feedback") {
                    withString("user_id", draftBottleEntity.otherId)
                }
            }.show()
        }
        report.visible(userAvailable)
        // Block is hidden when the user is unavailable or the other party is anonymous. For
        // example, userAvailable true with otherAnonymous true still hides it.
        block.visible(if (userAvailable) !draftBottleEntity.otherAnonymous else false)
        anonymousCheck.visible(userAvailable)
        // Registration happens after every view is wired, and onDestroy undoes it.
        EventBusHelper.register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(updateUserStateEvent: UpdateUserStateEvent) {
        // Both the user id and isBlocked == 1 must match, so events about other users or other
        // states leave the screen open.
        if (updateUserStateEvent.userId == draftBottleEntity.otherId && updateUserStateEvent.isBlocked == 1) {
            this.finish()
        }
    }

    /**
     * Deletes by relevanceId. On success it posts "type_draft_delete" with the entity so listeners
     * can drop the draft, then closes the screen.
     */
    private fun deleteBottle() {
        ApiService.api.deleteBottle(draftBottleEntity.relevanceId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                EventBusHelper.post(DraftBottleEvent(draftBottleEntity, "type_draft_delete"))
                finish()
            }, {
                ToastUtils.textToast(it.message)
            }, {}))
    }

    /**
     * On success only the current user's side changes: checked maps to "1" and unchecked to "0".
     * It then posts "type_draft_update". Its error callback is empty, so a failed call leaves the
     * toggle and entity as they were, with no message.
     */
    private fun changeBottleAnonymous(checked: Boolean) {
        ApiService.api.changeBottleAnonymous(draftBottleEntity.relevanceId, if (checked) 1 else 0)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                anonymousCheck.isChecked = checked
                if (draftBottleEntity.isSelfOwner) {
                    if (checked) {
                        draftBottleEntity.ownerAnonymous = "1"
                    } else {
                        draftBottleEntity.ownerAnonymous = "0"
                    }
                } else {
                    if (checked) {
                        draftBottleEntity.receiverAnonymous = "1"
                    } else {
                        draftBottleEntity.receiverAnonymous = "0"
                    }
                }
                EventBusHelper.post(DraftBottleEvent(draftBottleEntity, "type_draft_update"))
            }, {}, {}))
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops bus events from reaching the screen while it
        // is torn down.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
