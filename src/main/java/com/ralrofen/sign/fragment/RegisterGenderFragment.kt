/*
 * Lets a registering user pick their own gender and the gender or genders they seek. Both choices
 * come from two two-column grids built on the same configured gender list. Each tap updates
 * selectedGender or selectedSeeking, then runs setSelectGender, which may fill the opposite side
 * and redraws both grids, then checkChose to gate the next button. Seeking is single-choice under
 * auto-config and otherwise a bit mask summed from keys. initView reads initial choices, tip
 * visibility and the button label from fragment arguments before the grids are attached. The next
 * button republishes both values to the view model and event bus, then sets registerNext.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent

class RegisterGenderFragment : BaseRegisterFragment() {

    /**
     * Read from the "is_register" argument; here it only picks the next button's label.
     */
    private var isRegister: Boolean = false
    private val next: Button by bind(R.id.next)
    private val genderRecycler: RecyclerView by bind(R.id.gender_recycler)
    private val seekingRecycler: RecyclerView by bind(R.id.seeking_recycler)
    private val tvAppTitle: TextView by bind(R.id.tv_app_title)
    private val signIn: TextView by bind(R.id.sign_in)
    private val noSugarTips: LinearLayout by bind(R.id.no_sugar_tips)
    private val registerTips: TextView by bind(R.id.register_tips)
    private val tvGenderTitle: TextView by bind(R.id.tv_gender_title)
    /**
     * Taken from the TypeConfig singleton when the fragment is built; both adapters show this same
     * list, so a grid position indexes the same entry in either grid.
     */
    private var genders: List<TypeEntity> = TypeConfig.instance.typeGender.data

    /**
     * 0 means unset; checkChose enables next only when both values are above 0.
     */
    private var selectedGender: Long = 0
    /**
     * In multi-select mode this holds the sum of the chosen keys used as bit flags, so keys 1 and
     * 2 give 3.
     */
    private var selectedSeeking: Long = 0
    // If only two, automatically select the other
    private var needAutoConfigGender: Boolean = false

    private val genderAdapter by lazy {
        GenderAdapter().apply {
            setOnItemClickListener { _, _, position ->
                selectedGender = genders[position].key
                // With exactly two genders this may also fill selectedSeeking, so checkChose must
                // run after it.
                setSelectGender(true, selectedGender)
                checkChose()
                val pair = Pair("user[gender]", selectedGender.toString())
                // Each choice goes to the view model and the event bus at once, not only when next
                // is pressed.
                registerParamViewMode.registerParam.value = pair
                EventBusHelper.post(TempParamEvent("user[gender]", selectedGender.toString()))
            }
            setList(genders)
        }
    }

    private val seekingAdapter by lazy {
        SeekingAdapter().apply {
            setOnItemClickListener { _, _, position ->
                if (needAutoConfigGender) {
                    selectedSeeking = genders[position].key
                    setSelectGender(false, selectedSeeking)
                } else {
                    // Toggles the key: if its bits overlap the mask it is subtracted, otherwise
                    // added. With mask 3, tapping key 2 gives 1, and tapping key 4 gives 7.
                    selectedSeeking = genders[position].key.let {
                        if (includeGender(it)) {
                            selectedSeeking - it
                        } else {
                            selectedSeeking + it
                        }
                    }
                    // The whole mask is passed, so when it equals no single key the index search
                    // in setSelectGender stays at 0.
                    setSelectGender(false, selectedSeeking)
                }
                checkChose()
                val pair = Pair("user[matchGender]", selectedSeeking.toString())
                registerParamViewMode.registerParam.value = pair
                EventBusHelper.post(TempParamEvent("user[matchGender]", selectedSeeking.toString()))
            }
            setList(genders)
        }
    }

    override val layoutResId get() = R.layout.frg_register_gender

    override fun initView(root: View) {
        AnalysisHelper.logEvent("Register_Gender_Seeking_Page_Open")

        // The couple title is used when any entry's value equals "couple", ignoring case.
        if (genders.any { it.value.equals("couple", true) }) {
            tvGenderTitle.text = string(com.ralrofen.common.R.string.title_set_gender_cop)
        } else {
            tvGenderTitle.text = string(com.ralrofen.common.R.string.title_set_gender)
        }

        tvAppTitle.visible(tvAppTitle.text.isNotBlank())

        // Auto-config needs both the resource flag and exactly two genders.
        needAutoConfigGender = boolean__2(com.ralrofen.common.R.bool.need_auto_config_gender) && genders.size == 2

        var removeTips = false
        arguments?.let {
            try {
                // Defaults to true when absent, so the no-sugar tips appear only if a caller
                // passes false.
                removeTips = it.getBoolean("key_remove_daddy_tip", true)
                isRegister = it.getBoolean("is_register", false)

                // Preselects both sides before initRecycler, so the first bind shows them checked;
                // a missing key gives 0, meaning unset.
                selectedGender = it.getInt("user[gender]", 0).toLong()
                selectedSeeking = it.getInt("user[matchGender]", 0).toLong()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        registerTips.text = String.format(
            string(R.string.register_tips),
            string(com.ralrofen.common.R.string.setting_about_copyRight_since)
        )
        // Exactly one of the two tip views is shown.
        if (boolean__2(com.ralrofen.common.R.bool.show_no_sugar_tips) && !removeTips) {
            noSugarTips.visible()
            registerTips.gone()
        } else {
            noSugarTips.gone()
            registerTips.visible()
        }
        initRecycler()
        next.text = if (isRegister) string(com.ralrofen.common.R.string.label_continue) else string(com.ralrofen.common.R.string.view_singles)
        next.click {
            val pair = Pair("user[gender]", selectedGender.toString())
            registerParamViewMode.registerParam.value = pair
            EventBusHelper.post(TempParamEvent("user[gender]", selectedGender.toString()))
            val pair1 = Pair("user[matchGender]", selectedSeeking.toString())
            registerParamViewMode.registerParam.value = pair1
            EventBusHelper.post(TempParamEvent("user[matchGender]", selectedSeeking.toString()))
            // Setting registerNext to this class name tells its observer which step finished; both
            // pairs are sent before it.
            registerParamViewMode.registerNext.value = javaClass.name
            // The seeking value is logged as its match-gender labels joined by "/".
            AnalysisHelper.logEvent(
                "Register_Gender_Seeking_Continue_Touch",
                mapOf(
                    Pair(
                        "Seeking_Gender",
                        TypeConfig.instance.typeMatchGender.getValueString(selectedSeeking, "/")
                    )
                )
            )
        }

        signIn.buildSpannableString {
            val primaryColor = color(com.ralrofen.libs.R.color.text_theme)
            addText(string(R.string.already_a_member_q), false)
            addText(string(R.string.sign_in), true) {
                config(primaryColor, useUnderLine = false) {
                    // Opens the login route and finishes the hosting activity in the callback.
                    go("/sign/login", null, {
                        activity?.finish()
                    })
                }
            }
        }
    }

    /**
     * Rebuilds genders with entries whose key is 2 first and the rest after, in their old order;
     * keys [1, 2, 4] become [2, 1, 4].
     */
    private fun genderSort() {
        val arrayList = ArrayList<TypeEntity>()
        val arrayList1 = ArrayList<TypeEntity>()
        for (i in genders) {
            if (i.key == 2L) {
                arrayList.add(i)
            } else {
                arrayList1.add(i)
            }
        }
        genders = arrayList + arrayList1
    }

    private fun initRecycler() {
        // Two columns put options in rows of pairs, which the even/odd index flip in
        // setSelectGender depends on.
        genderRecycler.layoutManager = GridLayoutManager(requireContext(), 2)
        genderRecycler.adapter = genderAdapter
        genderRecycler.addGridItemDecoration(16.dp2Px(), 15.dp2Px())

        seekingRecycler.layoutManager = GridLayoutManager(requireContext(), 2)
        seekingRecycler.adapter = seekingAdapter
        seekingRecycler.addGridItemDecoration(16.dp2Px(), 15.dp2Px())

        // Sets the button state for any values preselected from arguments.
        checkChose()
    }

    private fun checkChose() {
        next.isEnabled = selectedGender > 0 && selectedSeeking > 0
    }

    /**
     * Finds the last index whose key equals the given value, or 0 if none. It then flips that
     * index to its row partner: 0 becomes 1, 1 becomes 0, 2 becomes 3. Only with exactly two
     * genders is the partner's key written to the other side, and then only when auto-config is on
     * or that side is still 0. The parameter shadows the field, hence this. below.
     */
    private fun setSelectGender(isSelectedGender: Boolean, selectedGender: Long) {
        var selectedIndex = 0
        genders.onEachIndexed { index, typeEntity ->
            if (typeEntity.key == selectedGender)
                selectedIndex = index
        }
        selectedIndex = if (selectedIndex % 2 == 0) {
            selectedIndex + 1
        } else {
            selectedIndex - 1
        }
        if (genders.size == 2) {
            // Pick the opposite option when auto-config is on or the other side is still unset
            if (isSelectedGender && selectedIndex < genders.size) {
                if (needAutoConfigGender || this.selectedSeeking == 0L) {
                    this.selectedSeeking = genders[selectedIndex].key
                }
            } else {
                if (needAutoConfigGender || this.selectedGender == 0L) {
                    this.selectedGender = genders[selectedIndex].key
                }
            }
        }
        // Both grids redraw, since either selection may have changed.
        genderAdapter.notifyDataSetChanged()
        seekingAdapter.notifyDataSetChanged()
    }

    private fun includeGender(key: Long): Boolean {
        // Any shared bit counts, so an option shows as checked when its key's flags overlap the
        // mask.
        return (key and selectedSeeking) > 0
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, in addition to the open event logged in initView.
        AnalysisHelper.logEvent("Register_Forth_Gender_Page_Open")
    }

    /**
     * Checks only the entry whose key equals selectedGender.
     */
    inner class GenderAdapter : BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_register_gender) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            val checkBox = holder.getView<CheckBox>(R.id.cbOption)
            checkBox.text = item.value
            changeCheckBox(selectedGender == item.key, checkBox)
        }
    }

    inner class SeekingAdapter :
        BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_register_gender) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            val checkBox = holder.getView<CheckBox>(R.id.cbOption)
            // Seeking labels use the plural form of each value.
            checkBox.text = item.value.genderToPlural()
            // In auto-config mode one exact key is checked; otherwise every key overlapping the
            // mask is checked.
            if (needAutoConfigGender) {
                changeCheckBox(selectedSeeking == item.key, checkBox)
            } else {
                changeCheckBox(includeGender(item.key), checkBox)
            }
        }
    }

    /**
     * Both branches set the same font; only the checked state differs.
     */
    private fun changeCheckBox(selected: Boolean, cb: CheckBox) = if (selected) {
        cb.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
        cb.isChecked = true
    } else {
        cb.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
        cb.isChecked = false
    }
}
