/*
 * Builds a form for adding a wedding entry, with planner name, street address, a region picked
 * through dialogs, a phone number with a selectable country code, a URL, a long description and up
 * to four photos. Text watchers, dialog callbacks and both pickers call sendClickable, which
 * recomputes whether the submit button is enabled from the current field contents. Submitting goes
 * through uploadPhoto, which compresses and uploads any chosen photos first and hands the returned
 * attachment records to postWedding, or calls postWedding(null) when only the placeholder is
 * listed. selectedAssetList is shared by the gallery adapter, the picker launch and the result
 * handler, and its "photo_placeHolder" entry serves as the add tile. initView has to run first
 * because it creates the adapters, the selected phone code and every listener the other methods
 * rely on.
 */
package com.ralrofen.module_center.wedding

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.event.AddUnscaleWeddingEvent
import com.ralrofen.common.extend.observeKeyboardChange
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.fragmentNavigation
import com.ralrofen.common.router.with
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.module_center.R
import kotlinx.coroutines.launch

class UnscaleWeddingAddFragment : BaseFragment() {
    private val weddingPlannerName by bind<EditText>(R.id.et_wedding_planner_name)
    private val streetAddress by bind<EditText>(R.id.street_address)
    private val country by bind<LinearLayout>(R.id.country_content)
    private val countryText by bind<TextView>(R.id.country_text)
    private val state by bind<LinearLayout>(R.id.state_content)
    private val stateText by bind<TextView>(R.id.state_text)
    private val city by bind<LinearLayout>(R.id.city_content)
    private val cityText by bind<TextView>(R.id.city_text)
    private val countryCode by bind<View>(R.id.v_country_code)
    private val etPhoneNumber by bind<EditText>(R.id.et_phone_num)
    private val editUrl by bind<EditText>(R.id.et_url)
    private val aboutWedding by bind<EditText>(R.id.about_wedding)
    private val photoList by bind<RecyclerView>(R.id.photo_list)
    private val sendWedding by bind<TextView>(R.id.btn_button)

    private val codeList by bind<RecyclerView>(R.id.rv_code_data)
    private val tvCountryCode by bind<TextView>(R.id.tv_code)
    private val addPhotoTitle by bind<TextView>(R.id.photo_title)
    private val scrollView by bind<ScrollView>(R.id.scrollView)
    private val etSearchPhoneNum by bind<EditText>(R.id.etSearchPhoneNum)
    private val clPhoneNumber by bind<ConstraintLayout>(R.id.clPhoneNumber)
    private val tvError by bind<TextView>(R.id.tvError)
    private val tvUrlError by bind<TextView>(R.id.tv_url_error)
    /**
     * Mirrors the phone field's focus listener so the keyboard observer validates the phone length
     * only while that field had focus.
     */
    private var etPhoneNumberHasFocus = false
    private lateinit var galleryAdapter: UserProfileGalleryAdapter
    private var softKeyBoardListener: SoftKeyBoardListener? = null
    /**
     * Zero means no code chosen yet; initCodeList copies the locale default in only while it is
     * still zero.
     */
    private var phoneCountryCode: Int = 0
    /**
     * Assigned at the start of initCodeList; PhoneCodeAdapter.convert reads it to mark the
     * selected row, so no row may bind before that assignment.
     */
    private lateinit var selectPhoneCodeBean: PhoneCodeEntity

    override val layoutResId: Int = R.layout.fragment_add_unscale_wedding

    /**
     * Starts with only countryId set; each dialog pick replaces the whole object through
     * updateLocation, and postWedding sends its countryId, stateId and cityId.
     */
    private var locationEntity: LocationEntity = LocationEntity(countryId = "237")

    private val locationDao: LocationDao by lazy { LocationDatabase.getInstance().locationDao() }

    /**
     * initCodeList runs before the other steps so selectPhoneCodeBean exists before the code list
     * binds; the type passed to showChooseLocationDialog picks which branch of its onDone runs.
     */
    override fun initView(root: View) {
        initCodeList()
        initPhotoList()
        initInput()
        state.click { showChooseLocationDialog(1) }
        city.click { showChooseLocationDialog(2) }
        // Tapping the code view toggles the searchable code list panel open or shut.
        countryCode.click {
            clPhoneNumber.isVisible = !clPhoneNumber.isVisible
        }
        // Starts disabled; only sendClickable turns it back on, once every required field passes.
        sendWedding.isEnabled = false
        sendWedding.click {
            if (weddingPlannerName.text.trim().isEmpty()) {
                ToastUtils.textToast("")
            }
            uploadPhoto()
        }
        (requireActivity() as Activity).also {
            // The first callback scrolls the focused field into view, checking the fields in a
            // fixed order so only the first focused match scrolls; when none of the four has focus
            // nothing moves.
            softKeyBoardListener = SoftKeyBoardListener(it, {
                if (aboutWedding.isFocused) {
                    scrollTo(aboutWedding)
                } else if (editUrl.isFocused) {
                    scrollTo(editUrl)
                } else if (etPhoneNumber.isFocused) {
                    scrollTo(etPhoneNumber)
                } else if (streetAddress.isFocused) {
                    scrollTo(streetAddress)
                }
            }, {
            })
        }
    }

    /**
     * The dialog starts from the current locationEntity and returns a new one in onDone, which is
     * stored and then shown at the level that was picked; a state pick also reveals the city row.
     * sendClickable runs after every pick, including a type that matches no branch.
     */
    private fun showChooseLocationDialog(type: Int) {
        ChooseRegionDialog(requireContext(), type, locationEntity, false, onDone = {
            when (type) {
                0 -> {
                    updateLocation(it)
                    updateCountry()
                }

                1 -> {
                    updateLocation(it)
                    updateState()
                    city.visible()
                }

                2 -> {
                    updateLocation(it)
                    updateCity()
                }
            }
            sendClickable()
        }).show()
    }
    /**
     * Built on first use from the four text fields; the phone field is not in it.
     */
    private val hideKeyBordInput by lazy { mutableListOf(streetAddress, aboutWedding, editUrl, weddingPlannerName) }

    /**
     * Null while the fragment is not added, otherwise the same list on every call.
     */
    fun getHideInputView(): List<EditText>? = if (isAdded) hideKeyBordInput else null


    /**
     * True as soon as any field holds non-blank text or the photo list has more than one entry;
     * the placeholder alone counts as one, so one chosen photo gives [photo, placeholder], size 2,
     * and returns true. State and city texts are not trimmed.
     */
    fun checkWeddingInfo(): Boolean {
        if (weddingPlannerName.text.trim().isNotEmpty()
            || streetAddress.text.trim().isNotEmpty()
            || stateText.text.isNotEmpty()
            || cityText.text.isNotEmpty()
            || etPhoneNumber.text.trim().isNotEmpty()
            ||editUrl.text.trim().isNotEmpty()
            || aboutWedding.text.trim().isNotEmpty()
            ||  selectedAssetList.size > 1) {
           return true
        } else {
            return false
        }
    }

    private fun updateLocation(locationEntity: LocationEntity) {
        this.locationEntity = locationEntity
    }

    /**
     * All three labels are cleared first so a state or city from an earlier country never stays
     * under a new one.
     */
    private fun updateCountry() {
        countryText.text = ""
        stateText.text = ""
        cityText.text = ""
        if (locationEntity.country.isNotEmpty()) {
            countryText.text = locationEntity.country
            // The coroutine loads the states for country id "237", drops the four listed ids and
            // maps the rest to id/name pairs.
            lifecycleScope.launch {
                listOf("4010", "4163", "4175", "4208").let { ids ->
                    locationDao.getStateListByCountryId("237").filterNot {
                        ids.contains(it.id)
                    }.map {
                        Pair(it.id, it.name)
                    }
                }
            }
        }
    }

    /**
     * Clears state and city text, then, if a state is set, shows it and fetches that state's
     * cities; isGps is passed on unchanged.
     */
    private fun updateState(isGps: Boolean = false) {
        stateText.text = ""
        cityText.text = ""
        if (locationEntity.state.isNotEmpty()) {
            stateText.text = locationEntity.state
            requestCity(locationEntity.stateId, isGps)
        }
    }

    /**
     * Only when isGps is true and the list is non-empty does it match cities by name: every bean
     * whose cityName equals locationEntity.city sets cityId and redraws the city, so the last
     * match wins, and a non-empty cityId is then written back into locationEntity.
     */
    private fun requestCity(stateId: String?, isGps: Boolean = false) {
        ApiService.api.getCityList(stateId).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(null, {
            it.map { bean ->
                Pair(bean.cityId, bean.cityName)
            }.also { cityList ->
                if (!cityList.isNullOrEmpty() && isGps) {
                    var cityId = ""
                    it.forEach { bean ->
                        if (bean.cityName == locationEntity.city) {
                            cityId = bean.cityId
                            updateCity()
                        }
                    }
                    if (cityId.isNotEmpty()) {
                        locationEntity.cityId = cityId
                        updateLocation(locationEntity)
                    }
                }
            }
        }, {

        }, {
        }))
    }

    /**
     * The city label is overwritten only when the city is non-empty, so an empty city leaves the
     * text that updateState cleared.
     */
    private fun updateCity() {
        Flog.e(locationEntity.toDotAddress())
        if (locationEntity.city.isNotEmpty()) {
            cityText.text = locationEntity.city
        }
    }


    /**
     * phoneCodeBeans keeps the full list that the search filter reads, while the adapter's data
     * holds only the filtered view shown on screen.
     */
    private fun initCodeList() {
        selectPhoneCodeBean = PhoneCodeUtils.getInstance().getLocalePhoneCodeBean()
        if (phoneCountryCode == 0) {
            phoneCountryCode = selectPhoneCodeBean.code
            etSearchPhoneNum.hint = selectPhoneCodeBean.en
        }
        tvCountryCode.text = "+ ${selectPhoneCodeBean.code}"

        phoneCodeBeans.clear()
        phoneCodeBeans.addAll(PhoneCodeUtils.getInstance().getPhoneCodeBeans())
        val phoneCodeAdapter = PhoneCodeAdapter()
        // The position is looked up in adapter.data, not phoneCodeBeans, because after a search it
        // indexes the filtered list. Clearing the search text makes the watcher reload the full
        // list before the panel hides.
        phoneCodeAdapter.setOnItemClickListener { _, _, position ->
            selectPhoneCodeBean = phoneCodeAdapter.data[position]
            tvCountryCode.text = "+ ${selectPhoneCodeBean.code}"
            phoneCountryCode = selectPhoneCodeBean.code
            etSearchPhoneNum.setText("")
            clPhoneNumber.gone()
            sendClickable()
        }
        phoneCodeAdapter.setList(phoneCodeBeans)
        codeList.layoutManager = LinearLayoutManager(requireContext())
        codeList.adapter = phoneCodeAdapter

        etSearchPhoneNum.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Matches case-insensitively on the English name, so "ger" keeps both "Germany" and
            // "Algeria"; entries with a null name never match, and an empty search keeps every
            // entry whose name is non-null.
            override fun afterTextChanged(s: Editable?) {
                val search = s?.toString() ?: ""
                val list = arrayListOf<PhoneCodeEntity>()
                phoneCodeBeans.forEach {
                    if (it.en?.contains(search, true) == true) {
                        list.add(it)
                    }
                }
                phoneCodeAdapter.removeEmptyView()
                phoneCodeAdapter.data.clear()
                phoneCodeAdapter.setList(list)
            }
        })
    }


    /**
     * Chosen photos followed by the placeholder while fewer than MAX_PHOTO_NUM are chosen, so size
     * - 1 is the photo count whenever the placeholder is present.
     */
    private var selectedAssetList = arrayListOf<AssetEntity>()

    private fun initPhotoList() {
        selectedAssetList.clear()
        selectedAssetList.add(AssetEntity("photo_placeHolder"))
        val adapter = UserProfileGalleryAdapter(MAX_PHOTO_NUM).apply {
            setList(selectedAssetList)
            setItemClick {
                jumpAddPhoto()
            }
            // After removal, a list that still holds the placeholder just updates the count; a
            // full grid had none, so one is appended and the list rebound. Example: four photos,
            // delete one, three entries remain, the placeholder makes four, and the title shows 3.
            setDeleteClick {
                remove(it)
                selectedAssetList.remove(it)
                if (selectedAssetList.any { photo ->
                        photo.path == "photo_placeHolder"
                    }) {
                    addPhotoTitle.text = string(R.string.attachments, selectedAssetList.size - 1)
                } else {
                    selectedAssetList.add(AssetEntity("photo_placeHolder"))
                    setList(selectedAssetList)
                }
                addPhotoTitle.text = string(R.string.attachments, selectedAssetList.size - 1)
                sendClickable()
            }
        }
        galleryAdapter = adapter
        photoList.apply {
            // Three columns with 10 dp spacing between items and along the outer edges.
            layoutManager = GridLayoutManager(requireContext(), 3)
            addGridItemDecoration(
                10.dp2Px(),
                10.dp2Px(),
                includeEdge = true,
            )
            this.adapter = galleryAdapter
        }
    }

    /**
     * Runs only after the photo permission callback; the gallery gets the real photos as its
     * preselection, with the placeholder filtered out, a cap of MAX_PHOTO_NUM and request code
     * 10001, which onActivityResult checks.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(requireActivity()) {
            val postcard = ARouter.getInstance().build("/common/gallery").with {
                this.withBoolean("text_show", false)
                this.withBoolean("show_bottom_tip", false)
                this.withBoolean("review_show", false)
                this.withInt("max_selected_size", MAX_PHOTO_NUM)
                this.withParcelableArrayList("selected_assets",
                    selectedAssetList.filter { it.path != "photo_placeHolder" }
                        .toCollection(arrayListOf())
                )
                this.withIntegerArrayList(
                    "select_type",
                    arrayListOf(1)
                )
            }
            fragmentNavigation(postcard, 10001)
        }
    }

    /**
     * Size above one means at least one real photo. Only real paths are compressed and sent as
     * multipart parts, and the returned records go to postWedding; on an upload failure the
     * loading view is dismissed and nothing is posted.
     */
    private fun uploadPhoto() {
        showLoading()
        if (selectedAssetList.size > 1) {
            CompressorPhoto().startByBody(this, selectedAssetList.filter {
                it.path != "photo_placeHolder"
            }.map {
                it.path
            }) {
                ApiService.api.uploadFile(it.build().parts.toMutableList()).compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, {
                        dismissLoading()
                        postWedding(it)
                    }, {
                        dismissLoading()
                    }))
            }
        } else {
            postWedding(null)
        }
    }


    /**
     * Attachment ids are joined with commas and the trailing one removed, so ids 12 and 15 become
     * "12,15" while a null or empty list gives "". The phone value is the trimmed code label plus
     * the number, so "+ 1" and "5551234" give "+ 15551234", keeping the inner space. URL and
     * content are sent untrimmed.
     */
    private fun postWedding(photoList: List<PhotoEntity>?) {
        val params = hashMapOf<String, String>()
        var ids = ""
        photoList?.forEach {
            ids += "${it.attachId},"
        }
        if (ids.isNotEmpty()) {
            ids = ids.removeSuffix(",")
        }
        params.apply {
            put("param[subject]", weddingPlannerName.text.trim().toString())
            put("param[address]", streetAddress.text.trim().toString())
            put("param[country]", locationEntity.countryId)
            put("param[state]", locationEntity.stateId)
            put("param[city]", locationEntity.cityId)
            put("param[phone]", tvCountryCode.text.trim().toString() + etPhoneNumber.text.trim().toString())
            put("param[url]", editUrl.text.toString())
            put("param[content]", aboutWedding.text.toString())
            put("param[attachId]", ids)
        }
        // Success shows a toast and posts AddUnscaleWeddingEvent for listeners elsewhere; failure
        // shows the error message.
        ApiService.api.postWeddingCompanyInfo(params)
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                ToastUtils.textToast("Successful!", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                EventBusHelper.post(AddUnscaleWeddingEvent())
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Every condition must hold at once: a non-blank name, address, phone and URL, a country
     * label, at least 150 trimmed description characters and at least 7 phone characters. Example:
     * a 6-character phone keeps the button disabled even with everything else filled.
     */
    private fun sendClickable() {
        sendWedding.isEnabled = weddingPlannerName.text.trim().isNotEmpty()
                && streetAddress.text.trim().isNotEmpty()
                && countryText.text.toString().isNotEmpty()
                && etPhoneNumber.text.trim().isNotEmpty()
                && editUrl.text.trim().isNotEmpty()
                && aboutWedding.text.trim().length >= 150
                && etPhoneNumber.text.trim().length >= 7
    }

    private fun initInput() {
        weddingPlannerName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                sendClickable()
            }
        })
        streetAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                sendClickable()
            }
        })

        // When the keyboard closes while the phone field has focus, a length under 7 shows
        // tvError; the focus listener below applies the same rule when focus leaves.
        activity?.observeKeyboardChange {
            if (etPhoneNumberHasFocus && !it){
                if (etPhoneNumber.text.trim().length < 7) {
                    tvError.visible(true)
                } else {
                    tvError.visible(false)
                }
            }
        }

        etPhoneNumber.setOnFocusChangeListener { view, isFocused ->
            etPhoneNumberHasFocus = isFocused
            if (!isFocused) {
                if (etPhoneNumber.text.trim().length < 7) {
                    tvError.visible(true)
                } else {
                    tvError.visible(false)
                }
            }
        }

        etPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                sendClickable()
            }
        })
        editUrl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // The URL error shows only for non-empty text that URLUtil.isNetworkUrl
                    // rejects, so an empty field hides it.
                    tvUrlError.visible(!URLUtil.isNetworkUrl(it.toString()) && it.isNotEmpty())
                }
                sendClickable()
            }
        })
        // Sets a 150 to 2000 character range and emoji filtering on the description; its change
        // callback rechecks the button and returns true.
        aboutWedding.wrapperContent(
            requireContext(), contentConfig = {
                minCount = 150
                maxCount = 2000
                filterEmoji = true
                padding = Rect(0, 8.dp2Px(), 0, 0)
            }, {
                sendClickable()
                true
            }
        )
    }

    /**
     * The 400 ms delay lets layout settle after the keyboard opens before view.top is read;
     * view.top is measured within the view's own parent.
     */
    private fun scrollTo(view: View) {
        view.postDelayed({
            scrollView.smoothScrollTo(0, view.top)
        }, 400)
    }

    /**
     * Jumps straight to the top without animation.
     */
    fun scrollToTop() {
        scrollView.scrollTo(0, 0)
    }

    //phone code 选择
    private val phoneCodeBeans = arrayListOf<PhoneCodeEntity>()

    /**
     * Inner class so convert can read selectPhoneCodeBean; every row whose code equals the
     * selected code is highlighted, so countries sharing a code are all marked.
     */
    private inner class PhoneCodeAdapter : BaseQuickAdapter<PhoneCodeEntity, BaseViewHolder>(
        com.ralrofen.common.R.layout.item_phone_code
    ) {

        override fun convert(holder: BaseViewHolder, item: PhoneCodeEntity) {
            holder.setText(com.ralrofen.common.R.id.tvCode, "+${item.code}")
            holder.setText(com.ralrofen.common.R.id.tvEN, item.en)
            holder.getView<ConstraintLayout>(com.ralrofen.common.R.id.clRoot).isSelected = item.code == selectPhoneCodeBean.code
        }
    }

    /**
     * Only request 10001 with RESULT_OK is handled, and a missing or empty list leaves the current
     * photos unchanged. The title is set before the placeholder is appended, so it shows the real
     * photo count.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val selectAsset = if (data != null &&
                data.extras != null
            ) data.extras!!.getParcelableArrayList<AssetEntity>(
                "selected_assets"
            ) else null
            if ((selectAsset != null && selectAsset.isNotEmpty())) {
                selectedAssetList.clear()
                selectedAssetList.addAll(selectAsset)
                addPhotoTitle.text = string(R.string.attachments, (selectedAssetList.size))
                // The "photo_placeHolder" entry is kept at the end only while fewer than
                // MAX_PHOTO_NUM photos are chosen. It works as the add button, so a full grid
                // shows none.
                if (selectedAssetList.size < MAX_PHOTO_NUM) {
                    selectedAssetList.add(AssetEntity("photo_placeHolder"))
                }
                galleryAdapter.setList(selectedAssetList)
                sendClickable()
            }
        }
    }

    /**
     * The keyboard listener is destroyed before super.onDestroy.
     */
    override fun onDestroy() {
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Caps the adapter, the gallery selection and the rule that decides when the placeholder
         * is kept.
         */
        private const val MAX_PHOTO_NUM = 4
    }
}
