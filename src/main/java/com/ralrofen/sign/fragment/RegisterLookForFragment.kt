/*
 * A registration step where the user picks one or more genders they are looking for, stored as a
 * bit mask of the keys in the gender type config. When the config has more than three entries the
 * choices are inflated into a FlowLayout, otherwise into a RecyclerView driven by GenderAdapter.
 * Both paths toggle keys in selectedGender and then redraw every check box from that mask. The
 * continue button is enabled only while the mask is non-zero. Pressing it publishes the mask
 * through the shared view model and the event bus, then logs the chosen labels.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent

class RegisterLookForFragment : BaseRegisterFragment() {

    private val next: Button by bind(R.id.next)
    private val recycler: RecyclerView by bind(R.id.gender_recycler)
    private val flow: FlowLayout by bind(R.id.gender_flow)
    private val container: ConstraintLayout by bind(R.id.genderContainer)

    // Bit mask of the selected gender keys
    private var selectedGender: Long = 0

    /**
     * Read once when the fragment is created, and used for both layout choice and item lookup by
     * position.
     */
    private var genders = TypeConfig
        .getInstance().typeMatchGender.data

    /**
     * Lazy, so the adapter and its click listener only exist once initRecycler first reads it in
     * the list path. A click toggles the key in the mask, for example with keys 1, 2 and 4,
     * clicking 2 then 4 gives 6 and clicking 2 again gives 4.
     */
    private val genderAdapter by lazy {
        GenderAdapter().also {
            it.setOnItemClickListener { _, _, position ->
                val key = genders[position].key
                if (includeGender(key)) {
                    selectedGender = selectedGender.minus(key)
                } else {
                    selectedGender = selectedGender.plus(key)
                }
                // Rebinds every row so convert recomputes each check box from the new mask rather
                // than only the clicked one.
                it.notifyDataSetChanged()
                next.isEnabled = selectedGender > 0
            }
            it.setList(genders)
        }
    }


    override val layoutResId get() = R.layout.frg_register_lookfor_gender

    override fun initView(root: View) {
        // More than three options use the wrapping flow; three or fewer use a vertical list, and
        // the unused container is hidden.
        if (genders.size > 3) {
            recycler.gone()
            flow.visible()
            initFlow()
        } else {
            recycler.visible()
            flow.gone()
            initRecycler()
        }

        // Sends "user[matchGender]" as the decimal mask both to the view model and as a
        // TempParamEvent, then sets registerNext to this class name to move the flow on.
        next.click {
            registerParamViewMode.registerParam.value =
                Pair("user[matchGender]", selectedGender.toString())

            EventBusHelper.post(
                TempParamEvent(
                    "user[matchGender]",
                    selectedGender.toString()
                )
            )
            registerParamViewMode.registerNext.value = javaClass.name

            // Builds the analytics label by joining the config values for the mask, each followed
            // by a comma, so a mask of two keys yields "A,B," style text.
            val buffer = StringBuffer()
            TypeConfig
                .getInstance().typeMatchGender.getValueListByKey(selectedGender)
                .forEach {
                    buffer.append(it).append(",")
                }

            AnalysisHelper.logEvent(
                "Register_Forth_Gender_Continue_Touch",
                mapOf(
                    "Result" to "Successful",
                    "Gender" to buffer.toString()
                )
            )
        }
    }

    private fun initFlow() {
        makeFlowLayout { view ->
            val key = view.getTag(com.ralrofen.common.R.id.tagKey) as Long
            if (includeGender(key)) {
                selectedGender = selectedGender.minus(key)
            } else {
                selectedGender = selectedGender.plus(key)
            }
            resetAllTag()
            next.isEnabled = selectedGender > 0
        }
        //调整位置
        ConstraintSet().also {
            it.clone(container)
            it.connect(R.id.next, ConstraintSet.TOP, R.id.gender_flow, ConstraintSet.BOTTOM)
            it.applyTo(container)
        }
    }

    /**
     * Inflates one item per gender, tagging the item's container with its key and value so the
     * shared click listener can read the key back; all items start unchecked.
     */
    private fun makeFlowLayout(itemClickListener: View.OnClickListener) {
        flow.removeAllViews()

        for (entity in genders) {
            val key = entity.key
            val value = entity.value

            UIHelper.inflate(requireContext(), R.layout.item_sign_gender_flow).also { itemView ->
                itemView.findViewById<LinearLayout>(R.id.lnlGender).also {
                    itemView.findViewById<CheckBox>(R.id.cbOption).also { tv ->
                        tv.text = value
                        it.setTag(com.ralrofen.common.R.id.tagKey, key)
                        it.setTag(com.ralrofen.common.R.id.tagValue, value)
                        it.setOnClickListener(itemClickListener)
                        tv.isChecked = false
                    }
                }
                flow.addView(itemView, null)
            }
        }
    }

    /**
     * Re-derives every flow check box from the mask after any toggle, keeping the UI and
     * selectedGender in step.
     */
    private fun resetAllTag() {
        val childCount: Int = flow.childCount
        for (i in 0 until childCount) {
            val childAt: View = flow.getChildAt(i)
            val cbOption: CheckBox = childAt.findViewById(R.id.cbOption)
            cbOption.isChecked = includeGender(childAt.getTag(com.ralrofen.common.R.id.tagKey) as Long)
        }
    }

    private fun includeGender(gender: Long): Boolean {
        // Infix and binds tighter than the comparison, so this is (gender and selectedGender) > 0:
        // true when any bit of the key is set in the mask.
        return gender and selectedGender > 0

    }

    private fun initRecycler() {
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = genderAdapter
    }

    override fun onResume() {
        super.onResume()
        AnalysisHelper.logEvent(
            "Register_Five_Looking_for_Gender_Page_Open"
        )
    }

    inner class GenderAdapter :
        BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_sign_gender) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.getView<CheckBox>(R.id.cbOption).run {
                text = item.value
                isChecked = includeGender(item.key)
            }
        }
    }
}
