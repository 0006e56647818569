/*
 * Shows the questions on the profile of userId, comparing the profile owner's answer
 * (profAnswerId) with the current user's answer (userAnswerId). Both answers are looked up by id
 * within item.answers. If the current user has not answered, a lock prompt is shown. Taps on the
 * answer controls all go to onAnswerCallback with the row position. When the current user is the
 * profile owner, the comparison and answer controls are hidden and only the owner's answer stays.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AnswerEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class AnsweredPreviewAdapter(val userId: String, val avatar: String, data: MutableList<ProfileQuestionEntity>) : BaseQuickAdapter<ProfileQuestionEntity, BaseViewHolder>(
    R.layout.item_answered_preview, data) {
    /**
     * The current user is fetched once, on first bind, and reused for every row afterwards.
     */
    private val mySelf: UserEntity? by lazy {
        UserManager.instance.getUser()
    }
    /**
     * Stays null until setOnAnswerCallback is called; until then, taps on the answer controls do
     * nothing.
     */
    private var onAnswerCallback: ((index: Int, entity: ProfileQuestionEntity, myAnswer: AnswerEntity?) -> Unit)? = null

    fun setOnAnswerCallback(onAnswerCallback: (index: Int, entity: ProfileQuestionEntity, myAnswer: AnswerEntity?) -> Unit) {
        this.onAnswerCallback = onAnswerCallback
    }

    override fun convert(holder: BaseViewHolder, item: ProfileQuestionEntity) {
        val clBack = holder.getView<ConstraintLayout>(R.id.cl_back)
        val tvAnswered = holder.getView<TextView>(R.id.tv_answered)
        val tvQuestion = holder.getView<TextView>(R.id.tv_question)
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val tvAnswer = holder.getView<TextView>(R.id.tv_answer)
        val tvAnsweredSelf = holder.getView<TextView>(R.id.tv_answered_self)
        val ivAvatarSelf = holder.getView<ImageView>(R.id.iv_avatar_self)
        val viewLayer = holder.getView<View>(R.id.view_layer)
        val ivAnswerLock = holder.getView<ImageView>(R.id.iv_answer_lock)
        val ivAnswerToUnlock = holder.getView<ImageView>(R.id.iv_answer_to_unlock)
        val lineOfDemarcation = holder.getView<View>(R.id.line_of_demarcation)
        tvQuestion.text = item.question
        // Both lookups give null when no option carries the matching id, for example when that
        // side has not answered.
        val serverAnswerEntity = item.answers.firstOrNull { it.answerId == item.profAnswerId }
        val myAnswerEntity: AnswerEntity? = item.answers.firstOrNull { it.answerId == item.userAnswerId }
        if (serverAnswerEntity != null) {
            tvAnswered.text = serverAnswerEntity.answer
            // lineCount is only valid after layout, so the check is posted; a single-line answer
            // gets 6dp of top padding.
            tvAnswered.post {
                if (tvAnswered.lineCount == 1) {
                    tvAnswered.setPadding(0, 6.dp2Px(), 0, 0)
                }
            }
        }
        // Answered: the lock visuals are hidden and the user's own answer is shown in the theme
        // colour. Unanswered: a lock prompt is shown in grey instead.
        if (myAnswerEntity != null) {
            tvAnswer.text = "ANSWER AGAIN"
            viewLayer.gone()
            ivAnswerLock.gone()
            ivAnswerToUnlock.gone()
            tvAnswered.visible()
            tvAnsweredSelf.text = myAnswerEntity.answer
            tvAnsweredSelf.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
        } else {
            tvAnswer.text = "ANSWER"
            viewLayer.gone()
            ivAnswerLock.visible()
            ivAnswerToUnlock.visible()
            tvAnswered.gone()
            tvAnsweredSelf.text = "answer to unlock"
            tvAnsweredSelf.setTextColor(color(context, com.ralrofen.common.R.color.color_666666))
        }
        // This runs after either branch has set the text, so the 6dp padding follows whichever
        // text ended up in the view.
        tvAnsweredSelf.post {
            if (tvAnsweredSelf.lineCount == 1) {
                tvAnsweredSelf.setPadding(0, 6.dp2Px(), 0, 0)
            }
        }
        tvAnswer.click(block = {
            onAnswerCallback?.invoke(holder.bindingAdapterPosition, item, myAnswerEntity)
        })
        // The overlay, the lock icons and the own-answer text all forward to tvAnswer, so a single
        // handler covers every tap target.
        viewLayer.click(block = { tvAnswer.performClick() })
        tvAnsweredSelf.click(block = { tvAnswer.performClick() })
        ivAnswerLock.click(block = { tvAnswer.performClick() })
        ivAnswerToUnlock.click(block = { tvAnswer.performClick() })
        ivAvatar.load(avatar, "option_circle", false, com.ralrofen.common.R.drawable.svg_man_circle, com.ralrofen.common.R.drawable.svg_man_circle)
        ivAvatarSelf.load(mySelf!!.avatar, "option_circle", false, com.ralrofen.common.R.drawable.svg_man_circle, com.ralrofen.common.R.drawable.svg_man_circle)
        // Placed last so that, when the viewer owns the profile, it overrides the visibility set
        // by the answered/unanswered branch above.
        if (mySelf!!.userId == userId) {
            lineOfDemarcation.gone()
            tvAnswer.gone()
            viewLayer.gone()
            ivAnswerLock.gone()
            ivAnswerToUnlock.gone()
            ivAvatarSelf.gone()
            tvAnsweredSelf.gone()
            tvAnswered.visible()
        }
    }
}
