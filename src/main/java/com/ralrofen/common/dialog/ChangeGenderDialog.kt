/*
 * Shows a non-cancelable dialog where the user picks a gender, a sexuality and one or more genders
 * to match with, then writes those choices back to the current user. The gender and sexuality rows
 * each open a BottomSelectedDialog whose callback updates a result field and its title. The match
 * list is a two-column RecyclerView whose taps change lookingResult and redraw the list. Every
 * change re-runs setSaveState, so Save stays disabled until all three results are non-zero. Save
 * stores the results in UserManager, passes them to the save callback and closes the dialog.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.includeValue
import com.ralrofen.common.data.config.valueBinaryLength
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.BooleanExt
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.common.widget.DownArrowItem

class ChangeGenderDialog(context: Context, private val save: (gender: Long, lookingFor: Long, sexuality: Long) -> Unit) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val genderMatchesRecyclerView by bind<RecyclerView>(R.id.genderRecycler)
    /**
     * Number of match-gender options; above 1 the list works as multi-select and builds
     * lookingResult by adding and removing keys, otherwise a tap replaces it.
     */
    private val multiNum = TypeConfig.instance.typeMatchGender.data.size
    private val epGender by bind<DownArrowItem>(R.id.ep_gender)
    private val btSave by bind<Button>(R.id.bt_save)
    private val epSexuality by bind<DownArrowItem>(R.id.ep_sexuality)
    /**
     * Taken from UserManager in initView and mutated in place on save.
     */
    private var userInfo: UserEntity? = null

    private var genderResult: Long = 0
    private var lookingResult: Long = 0
    private var sexualityResult: Long = 0

    init {
        setContentView(R.layout.dialog_change_gender)
        initView()
        // The back key does not close the dialog, so Save is the only way out.
        setCancelable(false)
    }

    private fun initView() {
        AnalysisHelper.logEvent("Reselect_Window_View")
        val window = window
        if (window != null) {
            val dm = window.context.resources.displayMetrics
            val attributes = window.attributes
            // Sizes the window to 90% of the screen in each direction, e.g. 972x2052 on a
            // 1080x2280 display.
            attributes.width = (dm.widthPixels * 0.9).toInt()
            attributes.height = (dm.heightPixels * 0.9).toInt()
            window.attributes = attributes
        }
        userInfo = UserManager.instance.user

        initGenderMatches()

        initGender()
        initSexuality()

        setSaveState()

        // Writes into userInfo first, so UserManager holds the new values before the save callback
        // runs; dismiss comes last.
        btSave.click {
            userInfo?.gender = genderResult.toInt()
            userInfo?.matchGender = lookingResult
            userInfo?.sexuality = sexualityResult

            UserManager.instance.user = userInfo

            save(genderResult, lookingResult, sexualityResult)
            AnalysisHelper.logEvent("Reselect_Window_Save_View")
            dismiss()
        }

    }

    private fun initSexuality() {
        // A missing sexuality becomes 0, which keeps Save disabled until one is picked.
        sexualityResult = userInfo?.sexuality ?: 0
        epSexuality.setArrowTitle(TypeConfig.instance.typeSexuality.getValueByKey(sexualityResult))
        epSexuality.click {
            showBottomSelectDialog(sexualityResult, string(R.string.label_sexuality), TypeConfig.instance.typeSexuality, CHOOSE_SEXUALITY)
        }
    }

    private fun initGender() {
        // The user keeps gender as an Int, while the selection code works with Long keys.
        genderResult = userInfo?.gender?.toLong() ?: 0
        epGender.setArrowTitle(TypeConfig.instance.typeGender.getValueByKey(genderResult))
        epGender.click {
            showBottomSelectDialog(genderResult, string(R.string.label_gender), TypeConfig.instance.typeGender, CHOOSE_GENDER)
        }
    }

    companion object {
        const val CHOOSE_GENDER = 0
        const val CHOOSE_SEXUALITY = 1
    }

    /**
     * The second lambda receives the picked key, and type chooses which result and row title it
     * updates.
     */
    private fun showBottomSelectDialog(defaultData: Long, title: String, valueList: TypeEntityList, type: Int) {
        BottomSelectedDialog(context, valueList, defaultData, false, 1, "", title,
            {},
            {
                when (type) {
                    CHOOSE_GENDER -> {
                        genderResult = it
                        epGender.setArrowTitle(TypeConfig.instance.typeGender.getValueByKey(genderResult))
                    }
                    CHOOSE_SEXUALITY -> {
                        sexualityResult = it
                        epSexuality.setArrowTitle(TypeConfig.instance.typeSexuality.getValueByKey(sexualityResult))
                    }
                }
                setSaveState()
            },
            false
        ).show()
    }

    private fun initGenderMatches() {
        // Starts empty whatever the user's stored matchGender is, so a choice is needed before
        // Save is enabled.
        lookingResult = 0
        genderMatchesRecyclerView.vertical(2)
        val adapter = GenderAdapter()
        genderMatchesRecyclerView.adapter = adapter
        genderMatchesRecyclerView.isNestedScrollingEnabled = false
        val types = TypeConfig.instance.typeMatchGender.data
        adapter.setList(types)
        adapter.setOnItemClickListenerEx { _, _, position: Int ->
            val user = UserManager.instance.user
            // A user without gold who taps a gold-only option is sent to the upgrade screen, with
            // the option's value as the source, and the selection stays unchanged. With no user
            // the check is skipped.
            if (user != null && !user.isGold && types[position].needGold) {
                goUpgrade("PAYMENT_BANNER_INDEX_FILTER", from = types[position].value)
            } else {
                var key = types[position].key
                // Key 0 skips the toggle and replaces the whole selection. For other keys, a key
                // that includeValue finds in lookingResult is subtracted. A missing key is added
                // only while valueBinaryLength is below multiNum. Otherwise the selection is kept,
                // e.g. 1 that does not include 2 becomes 3.
                if (multiNum > 1 && key != 0L) {
                    key = if (lookingResult.includeValue(key)) {
                        lookingResult - key
                    } else if (lookingResult.valueBinaryLength() < multiNum) {
                        lookingResult + key
                    } else {
                        lookingResult
                    }

                }
                // Drops the tap when the new value's valueBinaryLength is not positive, leaving
                // both the selection and the Save state as they were.
                if (key.valueBinaryLength() <= 0) {
                    return@setOnItemClickListenerEx
                }

                lookingResult = key
                setSaveState()
                // Redraws every row, because a toggle can change several check marks at once.
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun setSaveState() {
        // Requires all three results to be non-zero.
        btSave.isEnabled =
            !(lookingResult == 0L || genderResult == 0L || sexualityResult == 0L)
    }

    private inner class GenderAdapter :
        BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.layout_select_item) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            val tittleView: TextView = holder.getView(R.id.title)
            val goldTextView: TextView = holder.getView(R.id.tvGold)

            // Shows the gold label on gold-only options unless the user is known to have gold.
            goldTextView.visible(item.needGold && userInfo?.isGold != true)

            val checkView: ImageView = holder.getView(R.id.checkbox)
            // Multi-select shows check boxes, single-select shows radio style
            val checkState: BooleanExt<Unit> = if (multiNum > 1) {
                checkView.setImageResource(R.drawable.selector_check_box)
                //默认不选--只会第一次多选默认开始一下
                checkView.isSelected =
                    if (lookingResult == 0L && lookingResult == item.key) true else lookingResult.includeValue(
                        item.key
                    )
                WithData(Unit)
            } else {
                Otherwise
            }
            // The WithData branch needs no extra work here; only the single-select branch sets the
            // radio style and marks the row whose key equals lookingResult.
            when (checkState) {
                is Otherwise -> {
                    checkView.setImageResource(R.drawable.choice_single_selector)
                    checkView.isSelected = lookingResult == item.key
                }
                is WithData -> checkState.data
            }
            tittleView.text = item.value
            //设置item 状态
            if (item.enableItem) {
                holder.itemView.alpha = 1f
            } else {
                holder.itemView.alpha = 0.2f
            }
            holder.setEnabled(R.id.rlRoot, item.enableItem)
        }
    }
}
