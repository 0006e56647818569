/*
 * First step of a sign-up flow: the user picks their own gender, the genders they seek and a match
 * age range, and each choice is written through putRegisterParameter into the registration
 * parameters that resetData reads back on re-entry. Two two-column grids are built from the same
 * gender list, and their checked states are read straight from selectedGender and selectedSeeking,
 * so every selection change ends with both adapters refreshed and nextEnable re-evaluated. Next
 * logs analytics events and asks the parent flow to advance. A Google sign-in path launches a
 * login route, receives its result in onActivityResult, calls the login API, stores the user and
 * opens the main tab.
 */
package com.ralrofen.sign.design

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MMSafetyDialog
import com.ralrofen.common.dialog.MinMaxPickerDialog
import com.ralrofen.common.dialog.ReactiveDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompGoogleLogin
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.LoginActivity
import com.ralrofen.common.R as CommonR

class RegisterOneFragment : RegisterDesignFragment() {

    private val title by bind<TextView>(R.id.title)
    private val next by bind<Button>(R.id.next)
    private val genderRecycler by bind<RecyclerView>(R.id.gender_recycler)
    private val seekingRecycler by bind<RecyclerView>(R.id.looking_recycler)
    private val minAge by bind<TextView>(R.id.minAge)
    private val maxAge by bind<TextView>(R.id.maxAge)

    /**
     * Filled by resetData from saved parameters or integer resources, and changed afterwards only
     * by the age picker callback.
     */
    private var minMatchAge: Int = 0
    private var maxMatchAge: Int = 0
    private val noSugarTips by bind<LinearLayout>(R.id.no_sugar_tips)
    private val registerTips by bind<TextView>(R.id.register_tips)
    private val selectAge by bind<ConstraintLayout>(R.id.select_age)
    private val btnSignInGoogle by bind<LinearLayout>(R.id.sign_in_with_google)
    private val tvGenderTitle by bind<TextView>(R.id.am_title)
    private val tvSignInTip by bind<TextView>(R.id.tvSignInTip)
    private val groupOr by bind<Group>(R.id.group_or)

    /**
     * selectedGender holds one key, while selectedSeeking holds one key in auto mode or a sum of
     * keys otherwise. Zero means nothing is chosen and keeps Next disabled.
     */
    private var selectedGender = 0L
    private var selectedSeeking = 0L

    /**
     * True only when the resource flag is set and there are exactly two genders. It makes seeking
     * single-choice and lets a gender tap overwrite the seeking choice.
     */
    private var needAutoConfigGender = false
    private var needAutoConfigGenderPs = false
    private var selectGenderStr: String = ""

    /**
     * Both adapters show this list, and the click handlers index into it by adapter position.
     */
    private var genders = TypeConfig.instance.typeGender.data

    private val genderAdapter by lazy {
        GenderAdapter().apply {
            setList(genders)
            setOnItemClickListener { _, _, position ->
                selectedGender = genders[position].key
                selectGenderStr = genders[position].value
                setSelectGender(true, selectedGender)
                // matchGender is written again because setSelectGender may just have changed
                // selectedSeeking.
                putRegisterParameter("user[gender]" to selectedGender.toString())
                if (selectedSeeking > 0L) {
                    putRegisterParameter("user[matchGender]" to selectedSeeking.toString())
                }
                nextEnable()
            }
        }
    }

    private val seekingAdapter by lazy {
        SeekingAdapter().apply {
            setList(genders)
            setOnItemClickListener { _, _, position ->
                if (needAutoConfigGender) {
                    selectedSeeking = genders[position].key
                    setSelectGender(false, selectedSeeking)
                } else {
                    // A tap toggles the key by adding or subtracting it. This acts as a bitmask
                    // only if keys are distinct powers of two. For example, with seeking 1,
                    // tapping key 2 gives 3, and tapping key 1 again gives 2.
                    val key = genders[position].key
                    if (includeGender(key)) {
                        selectedSeeking -= key
                    } else {
                        selectedSeeking += key
                    }
                    setSelectGender(false, selectedSeeking)
                }
                putRegisterParameter("user[matchGender]" to selectedSeeking.toString())
                nextEnable()
            }
        }
    }

    /**
     * With two genders, indexes pair up 0↔1 to find the opposite entry. For example, with keys [1,
     * 2] and gender 2, index 1 is odd, so target is 0 and seeking becomes 1, but only in auto mode
     * or when nothing was sought yet. The Ps mapping below runs afterwards and overrides that
     * result.
     */
    private fun setSelectGender(isAutoGender: Boolean, gender: Long) {
        if (genders.size == 2) {
            // falls back to the first entry when no key matches
            val index = genders.indexOfLast {
                it.key == gender
            }.coerceAtLeast(0)
            val plusOrMinus = if (index % 2 == 0) 1 else -1
            val target = index + plusOrMinus
            if (isAutoGender && target < genders.size) {
                if (needAutoConfigGender || selectedSeeking == 0L) {
                    selectedSeeking = genders[target].key
                }
            }
        }

        // Applied only to own-gender taps. Keys 1 and 2 swap, 4 maps to itself, and any other key
        // leaves selectedSeeking unchanged.
        if (needAutoConfigGenderPs && isAutoGender) {
            val oppositePS = when (gender) {
                1L -> 2L
                2L -> 1L
                4L -> 4L
                else -> selectedSeeking
            }
            selectedSeeking = oppositePS
        }
        // Both lists must rebind because convert reads the selection fields directly rather than
        // per-item state.
        genderAdapter.notifyDataSetChanged()
        seekingAdapter.notifyDataSetChanged()
    }

    private fun nextEnable() {
        // Next is enabled only once both an own gender and at least one seeking gender are set.
        next.isEnabled = selectedGender > 0L && selectedSeeking > 0L
    }

    /**
     * Restores earlier choices from registerMap, so returning to this step shows them again.
     * Missing age values fall back to the integer resources.
     */
    private fun resetData() {
        minMatchAge =
            registerMap["user[matchAgeMin]"]?.toInt() ?: int(CommonR.integer.match_age_min)
        maxMatchAge =
            registerMap["user[matchAgeMax]"]?.toInt() ?: int(CommonR.integer.match_age_max)
        registerMap["user[gender]"]?.toLong()?.apply {
            selectedGender = this
        }
        registerMap["user[matchGender]"]?.toLong()?.apply {
            selectedSeeking = this
        }
        nextEnable()
    }

    override val layoutResId: Int
        get() = R.layout.frg_register_design_one

    override fun initView(root: View) {
        resetData()
        // Must be set before initRecycler so the first bind of the seeking list uses the right
        // check mode.
        needAutoConfigGender =
            boolean(CommonR.bool.need_auto_config_gender)
                    && genders.size == 2
        needAutoConfigGenderPs =
            boolean(CommonR.bool.need_auto_config_gender_ps)
        // The alternate title is used if any entry's value equals "couple", ignoring case.
        if (genders.any { it.value.equals("couple", true) }) {
            tvGenderTitle.text = string(CommonR.string.title_set_gender_cop)
        } else {
            tvGenderTitle.text = string(CommonR.string.title_set_gender)
        }
        initRecycler()
        minAge.text = minMatchAge.toString()
        val copright = string(CommonR.string.setting_about_copyRight_since)
        val tips = String.format(
            string(R.string.register_tips),
            copright
        )
        registerTips.text = tips

        // Defaults to true when the argument or the bundle is absent, so the no-sugar tips show
        // only when a caller passes false.
        val removeDaddy = getArguments()?.getBoolean("key_remove_daddy_tip", true) ?: true

        // For one specific application id, the tips are always hidden and a smaller subtitle-style
        // title replaces the welcome text.
        if (requireActivity().packageName == "com.millionairedating.millionairematch") {
            // 隐藏提示
            noSugarTips.gone()
            title.text = "(10+ Privacy Controls)"
            title.textSize = 14f
        } else {
            title.text = "WELCOME"
            title.textSize = 20f
            if (boolean(CommonR.bool.show_no_sugar_tips) && !removeDaddy) {
                noSugarTips.visible()
            } else {
                noSugarTips.gone()
            }
        }
        maxAge.text = maxMatchAge.toString()
        selectAge.click {
            showAgeDialog()
        }
        // Four analytics events are logged before advancing. If register is null, the tap only
        // logs.
        next.click {
            AnalysisHelper.logEvent(
                event = "SignUp_1_Gender_Page_Open",
                map = mapOf("gender" to selectGenderStr)
            )
            AnalysisHelper.logEvent(
                event = "SignUp_1_LookingFor_Age_Page_Open",
                map = mapOf("Age" to "$minMatchAge-$maxMatchAge")
            )
            AnalysisHelper.logEvent(
                event = "SignUp_1_Looking_for_Gender_Continue_Touch",
                map = mapOf("Result" to "Success")
            )
            AnalysisHelper.logEvent(event = "RegisterStep_First_Complete")
            register?.onNextStep()
        }
        // When this page was opened from the Google flow, the Google button and the "or" separator
        // are hidden.
        if (arguments?.getString("Key_Page_Open_From") == "Google") {
            btnSignInGoogle.gone()
            groupOr.gone()
        } else {
            btnSignInGoogle.visible()
            groupOr.visible()
        }

        btnSignInGoogle.click {
            googleClick()
        }

        // The log-in link opens LoginActivity and finishes the current activity, so back does not
        // return to sign-up.
        tvSignInTip.buildSpannableString {
            addText(string(R.string.label_sign_up_has_account_tip), true)
            addText(string(R.string.label_log_in), true) {
                config(
                    color(CommonR.color.text_theme),
                    useUnderLine = true,
                    isBold = false,
                    onClick = {
                        activity?.apply {
                            startActivity(Intent(this, LoginActivity::class.java))
                            finish()
                        }
                    }
                )
            }
        }
    }

    /**
     * The lower-bound list stops 4 below the maximum, and the upper-bound list starts 4 above the
     * minimum. With resource values 18 and 60, for example, min offers 18..56 and max offers
     * 22..60. The current ages are converted to indexes in these lists with indexOf.
     */
    private fun showAgeDialog() {
        val ageMax = int(CommonR.integer.match_age_max)
        val ageMin = int(CommonR.integer.match_age_min)
        val list = (ageMin..ageMax - 4).toList()
        val maxList = (ageMin + 4..ageMax).toList()
        MinMaxPickerDialog(
            context = requireContext(),
            minData = list.map { it.toString() }.toMutableList(),
            maxData = maxList.map { it.toString() }.toMutableList(),
            minIndex = list.indexOf(minMatchAge),
            maxIndex = maxList.indexOf(maxMatchAge),
            titleStr = string(CommonR.string.label_age_range),
            dataPickListener = object : MinMaxPickerDialog.OnDataPickListener { override fun onDataPick(minVlu: Int, maxVal: Int) {
                // The dialog returns indexes, not ages. Out-of-range indexes are ignored and the
                // previous range is kept.
                if (minVlu in list.indices && maxVal in maxList.indices) {
                    minMatchAge = list[minVlu]
                    maxMatchAge = maxList[maxVal]
                    minAge.text = minMatchAge.toString()
                    maxAge.text = maxMatchAge.toString()
                    putRegisterParameter("user[matchAgeMin]" to minMatchAge.toString())
                    putRegisterParameter("user[matchAgeMax]" to maxMatchAge.toString())
                }
            } }
        ).show()
    }

    private fun initRecycler() {
        // One decoration instance is shared by both grids, giving 16dp spacing between and beside
        // cells.
        val decoration =
            GridLayoutDivider.Builder().setDividerThickness(16.dp2Px())
                .setSideDividerThickness(16.dp2Px()).build()
        genderRecycler.layoutManager = GridLayoutManager(
            requireContext(),
            2
        )
        genderRecycler.adapter = genderAdapter
        genderRecycler.addItemDecoration(decoration)
        seekingRecycler.layoutManager = GridLayoutManager(
            requireContext(), 2
        )
        seekingRecycler.adapter = seekingAdapter
        seekingRecycler.addItemDecoration(decoration)
        // Called again after the adapters are attached so the button matches the state that
        // resetData restored.
        nextEnable()
    }

    private fun includeGender(gender: Long): Boolean {
        // Bitwise test of one key against the seeking sum. For example, 3 and 2 gives 2, which is
        // greater than 0, so it is included.
        return selectedSeeking and gender > 0
    }

    /**
     * When the safety flag is on, the dialog appears only until it is accepted once. After that
     * the stored preference sends every tap straight to the login route. The request code ties the
     * launch to onActivityResult.
     */
    private fun googleClick() {
        AnalysisHelper.logEvent("Welcome_Google_login_Touch")
        if (boolean(CommonR.bool.is_showing_safety_mm)) {
            if (SharedPreferenceUtil.get("KEY_SHOW_SAFETY_DIALOG", false)) {
                go("/google/googleLogin", requireActivity(), REQUEST_CODE_GOOGLE)
            } else {
                MMSafetyDialog(requireContext()) {
                    SharedPreferenceUtil.put("KEY_SHOW_SAFETY_DIALOG", true)
                    go("/google/googleLogin", requireActivity(), REQUEST_CODE_GOOGLE)
                }.show()
            }
        } else {
            go("/google/googleLogin", requireActivity(), REQUEST_CODE_GOOGLE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is handled only when the Google login route returns success.
        if (requestCode == REQUEST_CODE_GOOGLE && resultCode == CompGoogleLogin.GoogleLogin.RESULT_CODE_SUCCESS) {
            // A null data intent is ignored. Otherwise uid, idToken and email are read as string
            // extras.
            data?.let { result ->
                loginWithGoogle(
                    result.getStringExtra("uid"),
                    result.getStringExtra("idToken"),
                    result.getStringExtra("email"))
            }
        }
    }

    /**
     * Returns early when uid or idToken is null or empty. enable starts at 0 and is 1 only on the
     * retry offered when the server reports an inactive user.
     */
    private fun loginWithGoogle(uid: String?, idToken: String?, email: String?, enable: Int = 0) {
        if (uid.isNullOrEmpty() || idToken.isNullOrEmpty()) return
        ApiService.getApi()
            .loginWithGoogle(uid, idToken, enable)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = {
                        AnalysisHelper.logEvent(event = "Login_Successful", map = mapOf("from" to "google"))
                        UserManager.instance.user = it
                        go(
                            "/main/mainTab",
                            requireContext(), {
                                // Finishing here removes the sign-up activity once the main tab
                                // opens.
                                requireActivity().finish()
                            }, {
                                withTransition(0,0)
                            }
                        )
                    },
                    onError = {
                        UserManager.instance.user = null
                        val params = mapOf(
                            "from" to "google",
                            "Error" to it.message.toString()
                        )
                        if (it.code == ErrorCode.ERROR_USER_INACTIVE.code) {
                            // 提示账户已注销
                            ReactiveDialog {
                                loginWithGoogle(uid, idToken, email, 1)
                            }.show(childFragmentManager)
                        } else {
                            ToastUtils.textToast(it.message)
                        }
                        AnalysisHelper.logEvent(event = "Failed", map = params)
                    })
            )
    }

    override fun onResume() {
        super.onResume()
        // isFirst limits the page-view event to the first resume of this fragment instance.
        if (!isFirst) {
            isFirst = true
            AnalysisHelper.logEvent("Register_First_Page_View")
        }
    }

    private var isFirst = false


    /**
     * An item is checked only when its key equals selectedGender.
     */
    inner class GenderAdapter :
        BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_register_design_gender) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.getView<CheckBox>(R.id.cbOption).apply {
                text = item.value
                isChecked = selectedGender == item.key
            }
        }
    }

    /**
     * Shows plural labels. In auto mode an item is checked by equality, otherwise by the bit test
     * in includeGender.
     */
    inner class SeekingAdapter :
        BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_register_design_gender) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.getView<CheckBox>(R.id.cbOption).apply {
                text = item.value.genderToPlural()
                if (needAutoConfigGender) {
                    isChecked = (selectedSeeking == item.key)
                } else {
                    isChecked = includeGender(item.key)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by the go() launch calls and the onActivityResult check.
         */
        private const val REQUEST_CODE_GOOGLE = 1001
    }
}
