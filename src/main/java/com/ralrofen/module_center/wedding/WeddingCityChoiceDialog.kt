/*
 * Bottom dialog that lets the user pick a wedding city from states that each hold a list of
 * cities. The full list arrives through model, normally set by obtainDialog before the dialog is
 * shown. onViewCreated creates the adapter and the empty view, wires the views, and then binds the
 * data, in that order. Typing in the search box rebuilds resultData as a filtered copy and hands
 * it to the adapter. The sticky header reads the state name from resultData, so it follows what is
 * currently listed. Picking a city goes through the adapter's callback to cityCallBack, and then
 * the dialog dismisses itself.
 */
package com.ralrofen.module_center.wedding

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.ralrofen.common.R
import com.ralrofen.common.badgeview.DisplayUtil
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.WeddingCityLocationEntity
import com.ralrofen.common.extend.hideSoftInput
import com.ralrofen.common.extend.observeKeyboardChange
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.stickeydecoration.StickyDecoration
import com.ralrofen.common.stickeydecoration.StickyGroupListener
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper

class WeddingCityChoiceDialog :DialogFragment(){

    private var weddingRv: RecyclerView? = null
    private var adapter: WeddingCityParentAdapter? = null
    /**
     * Unfiltered source list. bindData and an empty search both reset the adapter to this list, so
     * it must be set before the view is created.
     */
    var model : List<WeddingCityLocationEntity>? = null
    var cityCallBack : ((CityEntity) ->Unit)?=null
    /**
     * Holds the list the adapter currently shows. The sticky header indexes it by adapter
     * position, so it must be kept in step with every setList call.
     */
    private var resultData :List<WeddingCityLocationEntity>?=null
    private var emptyView: View?=null

    companion object{
        fun obtainDialog(data:List<WeddingCityLocationEntity>):WeddingCityChoiceDialog{
            return WeddingCityChoiceDialog().apply {
                model = data
            }
        }
    }

    private var searchInput: EditText? = null
    /**
     * Written by the keyboard observer and read by the list's touch listener.
     */
    private var isKeyboardShow = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setStyle(STYLE_NORMAL, R.style.MoreDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(com.ralrofen.module_center.R.layout.layout_wediing_address_dialog, container, false)

        // ADJUST_RESIZE shrinks the dialog content when the keyboard opens, so the list is not
        // hidden behind it.
        dialog?.window?.apply {
            attributes?.gravity = Gravity.BOTTOM
            setBackgroundDrawable(ColorDrawable(0))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

       // The size is applied once the view exists. For example, a 2000 px tall screen gives a
       // dialog 1700 px tall and as wide as the screen.
       dialog?.window?.apply {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = (ScreenUtils.getScreenHeight() * 0.85).toInt()

        }
        // The adapter must exist before bindView attaches it and sets its callback, and bindData
        // needs both to be in place.
        adapter = WeddingCityParentAdapter()
        emptyView = createEmptyView()
        bindView(view)
        bindData()
    }

    private fun bindView(view: View) {
        val cancelTv = view.findViewById<TextView>(com.ralrofen.module_center.R.id.cancel)
        searchInput = view.findViewById(com.ralrofen.module_center.R.id.searchInput)
        weddingRv = view.findViewById(com.ralrofen.module_center.R.id.weddingRv)
        val ivClear = view.findViewById<ImageView>(com.ralrofen.module_center.R.id.ivClear)

        weddingRv?.vertical()
        weddingRv?.adapter = adapter

       // Forwards the chosen city to the host first, then closes the dialog.
       adapter?.cityCallBack ={
              cityCallBack?.invoke(it)
              dismissAllowingStateLoss()
       }

        cancelTv.click {
            dismissAllowingStateLoss()
        }

        // Every edit filters the list again, and the clear icon is shown only while there is text.
        searchInput?.doAfterTextChanged { text ->
            val keyStr = text?.toString().orEmpty()
            ivClear.visibility = if (keyStr.isEmpty()) View.GONE else View.VISIBLE
            bindSearchData(keyStr)
        }
        // Clearing the text fires doAfterTextChanged with an empty string, which hides this icon
        // and restores the full list.
        ivClear.click {
            searchInput?.setText("")
        }
        activity?.observeKeyboardChange() {
            isKeyboardShow = it
        }
        // Touching the list while the keyboard is open only closes the keyboard
        weddingRv?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                // Returning true consumes the touch, so the list does not scroll while the
                // keyboard closes. With no keyboard, false lets scrolling work as usual.
                if (isKeyboardShow) {
                    searchInput?.let { hideSoftInput(it) }
                    return@setOnTouchListener true
                }
            }
            return@setOnTouchListener false
        }
    }

    private fun bindData() {
       adapter?.setList(model)
        resultData = model
        addItemDecoration()
    }



    /**
     * Matching ignores case and keeps only the matching cities of each state, in a new entity. For
     * example, "san" against a state holding San Jose and Fresno yields that state with San Jose
     * only, and a state with no match is dropped.
     */
    fun bindSearchData(keyStr: String) {
        if (keyStr.isEmpty()){
            adapter?.setList(model)
            resultData = model
            return
        }
        val filterList = mutableListOf<WeddingCityLocationEntity>()

        // resultData refers to the same mutable list that the loop fills, so the cities added
        // below are visible through it.
        resultData = filterList
        model?.forEach {
            val temp = mutableListOf<CityEntity>()
            it.cityList.forEach { city->
                if (city.cityName.lowercase().contains(keyStr.lowercase())){
                    temp.add(city)
                }
            }
            if (temp.isNotEmpty()){
                filterList.add(WeddingCityLocationEntity(it.stateName,temp))
            }
        }
        adapter?.setList(resultData)
        // The empty view is attached only when no state matched the search text.
        if (resultData.isNullOrEmpty()){
            if (emptyView!=null){
                emptyView?.run {
                    val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
                    tvEmpty?.text = string(R.string.wedding_city_empty_tip)
                    adapter?.setEmptyView(emptyView!!)
                }

            }

        }


    }
    private fun createEmptyView() =  UIHelper.inflate(context, R.layout.layout_wedding_city_empty_view)

    /**
     * Any earlier decoration is removed first, so only one header decoration is attached.
     * getGroupName reads resultData each time it is called, and it returns an empty string for a
     * position outside that list.
     */
    private fun addItemDecoration() {
        stickyDecoration?.let {
            weddingRv?.removeItemDecoration(it)
        }
        stickyDecoration = StickyDecoration.Builder(object : StickyGroupListener {
            override fun getGroupName(position: Int): String {
                return resultData?.getOrNull(position)?.stateName ?: ""
            }

        }).setDivideHeight(0)
            .setGroupHeight(DisplayUtil.dp2px(requireContext(), 58F))
            .setGroupBackground(color(com.ralrofen.libs.R.color.white))
            .setGroupTextColor(color(com.ralrofen.libs.R.color.text_theme))
            .setTextSideMargin(DisplayUtil.dp2px(requireContext(), 16F))
            .setGroupTextSize( DisplayUtil.dp2px(requireContext(), 16F))
            .setGroupTextTypeface(Typeface.DEFAULT_BOLD)
            .build()
        weddingRv?.addItemDecoration(stickyDecoration!!)
    }
    private var stickyDecoration: StickyDecoration? = null
}
