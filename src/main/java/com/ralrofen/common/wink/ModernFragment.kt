/*
 * Builds a greeting-card preview: text typed in an edit field is mirrored onto a card text view,
 * and the content and the chosen photo's attach ID are reported through the callback held by the
 * shared activity view model. A three-column grid offers up to two active profile photos plus one
 * extra slot, which holds either a placeholder entry or a photo picked on the gallery page.
 * Selection is tracked as an index into allCardPhotoList (-1 for none) and a separate more-photo
 * position, and both are written back to the view model or sent over EventBus. EventBus handlers
 * replace the extra slot, move the selection and reload the preview image. initView registers this
 * subscriber and onDestroy unregisters it, and initPhoto must run before initView restores a saved
 * selection because that restore indexes into the list.
 */
package com.ralrofen.common.wink

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.activity.photo.adapter.GreetingCardAdapter
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.MoreCardPhotoEvent
import com.ralrofen.common.event.MorePhotoPositionEvent
import com.ralrofen.common.event.SelectMorePhotoAttachIdEvent
import com.ralrofen.common.event.SelectMorePhotoUrlEvent
import com.ralrofen.common.event.SelectPhotoPositionEvent
import com.ralrofen.common.event.SelectPhotoUrlEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.viewmodel.GreetingCardViewModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModernFragment: BaseFragment() {

    /**
     * Card recipient read from the fragment arguments; may be null when the argument is absent.
     */
    private var receiver : ListUserEntity? = null
    /**
     * Previously chosen extra photo from the view model; initPhoto uses it to decide what fills
     * the last grid slot.
     */
    private var extraPhotoData: PhotoEntity? = null
    private val cardReceiver: TextView by bind(R.id.tv_card_receiver)
    private val cardContent: TextView by bind(R.id.tv_card_content)
    private val cardSender: TextView by bind(R.id.tv_card_sender)
    private val cardBestRegards: TextView by bind(R.id.tv_card_best_regards)
    private val cardEditContent : EditText by bind(R.id.et_modern_card_content)
    private lateinit var photoAdapter: GreetingCardAdapter
    private val cardPhoto: ImageView by bind(R.id.iv_modern_card_photo)
    private val llMain : LinearLayout by bind(R.id.ll_main)
    /**
     * Index of the selected grid entry in allCardPhotoList, or -1 when no photo is selected.
     */
    private var isButtonSelected = -1
    /**
     * Position passed to the gallery page as "choice_position"; -1 means no extra photo position
     * is chosen.
     */
    private var morePhotoChoicePosition = -1
    /**
     * Entries shown by photoAdapter; every in-place change here is followed by a notify call on
     * the adapter.
     */
    private val allCardPhotoList: MutableList<PhotoEntity> = mutableListOf()
    private val rvPhotos: RecyclerView by bind(R.id.rv_photos)
    private val viewModel by activityViewModels<GreetingCardViewModel>()

    override val layoutResId get() = R.layout.fragment_modern

    /**
     * Order matters: the list is built and every selection flag cleared before the saved selection
     * below is re-applied.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        receiver = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        extraPhotoData = viewModel.getCardPhotoChoice().value
        initPhoto()
        initCardContent()
        initCardPhoto()
        initCardSenderAndReceiver()
        llMain.click{
            hiddenInputMethod(requireContext(),cardEditContent)
            cardEditContent.clearFocus()
        }
        // Restores a saved grid selection by marking the entry, loading its url into the preview
        // and reporting its attach ID; the saved index must lie inside the rebuilt list.
        if (viewModel.getDialogCardChoicePosition().value != null && viewModel.getDialogCardChoicePosition().value!=-1){
            isButtonSelected = viewModel.getDialogCardChoicePosition().value!!
            allCardPhotoList[isButtonSelected].isSelect = true
            cardPhoto.load(
                allCardPhotoList[isButtonSelected].url,
                "option_circle",
                placeholder = R.drawable.card_modern_photo
            )
            viewModel.getCallback()?.romanticCardAttachID(allCardPhotoList[isButtonSelected].attachId)
        }
        if (viewModel.getChoicePosition().value != null){
            // The more-photo position is kept only when the restored selection is index 2, the
            // extra slot of a three-entry list; any other selection resets it to -1.
            morePhotoChoicePosition = if (isButtonSelected == 2) viewModel.getChoicePosition().value!! else -1
        }
        initText()
    }

    private fun initText() {
        cardReceiver.keepOriginTextSize(16f)
        cardContent.keepOriginTextSize(16f)
        cardSender.keepOriginTextSize(16f)
        cardBestRegards.keepOriginTextSize(16f)

    }

    private fun initCardPhoto(){
        cardPhoto.load(
            R.drawable.card_modern_photo,
            "option_circle",
            placeholder = R.drawable.card_modern_photo
        )
    }

    private fun initCardContent() {
        // Reports the default greeting first, so the callback holds content before the user types
        // anything.
        viewModel.getCallback()?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
        // Rejects emoji input and caps the field at 80 characters.
        cardEditContent.filters = arrayOf(EmojiInputFilter(),InputFilter.LengthFilter(80))
        cardEditContent.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                // The preview gets the raw text passed through replaceBlankLeaveOne, while the
                // callback gets the trimmed text; for input "   " the trimmed text is empty, so
                // the branch below replaces both with the default greeting.
                cardContent.text = cardEditContent.text.toString().replaceBlankLeaveOne(" ")
                viewModel.getCallback()?.onRomanticCardContentChanged(cardEditContent.text.trim().toString())
                if (cardEditContent.text.trim().isEmpty()){
                    viewModel.getCallback()?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
                    cardContent.text = string(R.string.greeting_card_content)
                }
            }

        })
        cardEditContent.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus){
                // Focusing an empty field pre-fills it with the default greeting, so the user
                // edits from that text.
                if (cardEditContent.text.toString() == ""){
                    cardEditContent.setText(R.string.greeting_card_content)
                }
            }
        }
        // Let the edit text scroll its own content instead of the parent while it overflows
        cardEditContent.setOnTouchListener { v, event ->
            if (v!!.id == R.id.et_modern_card_content && canScroll(cardEditContent)) {
                // Stops the parent from taking the drag while the text overflows, and releases it
                // again on ACTION_UP.
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false leaves normal EditText handling, such as the cursor and focus, in
            // place.
            false
        }
    }

    private fun canScroll(editText: EditText): Boolean {
        // True when the text wraps past the visible limit, for example six lines with maxLines of
        // four.
        return editText.lineCount > editText.maxLines
    }

    private fun initCardSenderAndReceiver() {
        cardSender.text = UserManager.instance.getUser()?.username
        // With a null receiver the template prints the text "null" as the name.
        cardReceiver.text = "To ${receiver?.username},"
    }

    /**
     * List size is min(active photos, 2) + 1; for example, one active photo gives two entries and
     * three or more give three, which is why later code tests for sizes 2 and 3.
     */
    private fun initPhoto() {
        // Requires a logged-in user; the !! throws when getUser returns null.
        val user = UserManager.instance.getUser()!!
        val allCardPhoto = user.photos
            .filter {p->p.status != 0 }
            .take(2)
        allCardPhotoList.clear()
        allCardPhotoList.addAll(allCardPhoto)
        // The last slot is a placeholder when there is no extra choice, when the choice is itself
        // a placeholder, or when it equals one of the first two photos under PhotoEntity equality.
        if (extraPhotoData == null){
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
        }else if (extraPhotoData?.url == "photo_placeHolder"){
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
        }else{
            extraPhotoData?.let {
                if (!allCardPhotoList.contains(it)){
                    allCardPhotoList.add(it)
                }else{
                    allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
                }
            }
        }
        photoAdapter = GreetingCardAdapter(allCardPhotoList)
        // Both the add slot and the replace button open the gallery page with the current
        // more-photo position.
        photoAdapter.setAddItemClick{
            goToChoosePhotoPage()
        }
        photoAdapter.setReplaceBtnClick{
            goToChoosePhotoPage()
        }
        photoAdapter.setChoiceIdClick{
            viewModel.getCallback()?.romanticCardAttachID(if (it == "")"" else it)
        }
        photoAdapter.setChoiceUrlClick{
            cardPhoto.load(
                if (it == "") R.drawable.card_modern_photo else it,
                "option_circle",
                placeholder = R.drawable.card_modern_photo
            )
            // This fragment also subscribes to SelectPhotoUrlEvent, so its own handler loads the
            // preview a second time.
            EventBusHelper.post(SelectPhotoUrlEvent(it))
        }
        // Tapping toggles the selection; for example, with 0 selected, tapping 2 clears 0 and
        // selects 2, and tapping 2 again clears it, restores the default preview, sends an empty
        // attach ID and saves -1.
        photoAdapter.setOnItemPositionClick { it ->
            if (isButtonSelected != -1){
                allCardPhotoList[isButtonSelected].isSelect = false
                photoAdapter.notifyItemChanged(isButtonSelected)
            }
            if (isButtonSelected != it){
                allCardPhotoList[it].isSelect = true
                isButtonSelected = it
                photoAdapter.notifyItemChanged(it)
                viewModel.getDialogCardChoicePosition().value = isButtonSelected
            }else{
                cardPhoto.load(
                    R.drawable.card_modern_photo,
                    "option_circle",
                    placeholder = R.drawable.card_modern_photo
                )
                viewModel.getCallback()?.romanticCardAttachID("")
                isButtonSelected = -1
                viewModel.getDialogCardChoicePosition().value = isButtonSelected
            }
            // Keep only the first selected item marked as selected
            for (i in allCardPhotoList.indices){
                val p = allCardPhotoList[i]
                p.isSelect = i == allCardPhotoList.withIndex().find { pp -> pp.value.isSelect }?.index
            }
            photoAdapter.notifyDataSetChanged()
            // Two entries means one profile photo plus the extra slot. The current position is
            // reported, -1 when nothing is selected.
            if (allCardPhotoList.size == 2){
                if (allCardPhotoList[0].isSelect){
                    EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(),isButtonSelected))
                }else{
                    EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(),isButtonSelected))
                }
            }
            // With three entries, a selected extra slot posts that photo and its position and
            // re-reads the saved more-photo position; any other state posts an empty PhotoEntity
            // and resets the more-photo position to -1.
            if (allCardPhotoList.size == 3){
                if (allCardPhotoList[allCardPhotoList.size-1].isSelect){
                    EventBusHelper.post(
                        SelectPhotoPositionEvent(
                            allCardPhotoList[allCardPhotoList.size-1],
                            isButtonSelected
                        )
                    )
                    if (viewModel.getChoicePosition().value != null) morePhotoChoicePosition = viewModel.getChoicePosition().value!!
                    EventBusHelper.post(MorePhotoPositionEvent(morePhotoChoicePosition))
                }else{
                    EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(),isButtonSelected))
                    morePhotoChoicePosition = -1
                    EventBusHelper.post(MorePhotoPositionEvent(morePhotoChoicePosition))
                }

            }

        }
        // Three columns fit every entry in one row, since the list never holds more than three.
        rvPhotos.layoutManager = GridLayoutManager(requireContext(),3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(
            12.dp2Px(),
            12.dp2Px())

        // Clears all flags from earlier state or reused entities; initView re-applies a saved
        // selection afterwards.
        allCardPhotoList.forEach { it.isSelect = false }

    }

    private fun goToChoosePhotoPage(){
        go("/common/gallerySmCard"){withInt("choice_position",morePhotoChoicePosition)}
    }

    /**
     * Syncs the editor from the parent card's message each time the fragment resumes; setText
     * fires the text watcher, so the callback receives the new content too.
     */
    override fun onResume() {
        super.onResume()
        val parent = parentFragment
        if (parent is GreetingCardFragment){
           val cardMessage =  parent.cardMessage
           // The fixed sentence counts as no custom message, so the field is emptied and the
           // preview shows the default resource string.
           if (cardMessage == "Lucky to have met you on this journey. May your day be filled with joy."){
               cardEditContent.setText("")
               cardContent.text = string(R.string.greeting_card_content)
           }else{
               cardEditContent.setText(cardMessage)
               cardContent.text = cardMessage.replaceBlankLeaveOne(" ")
           }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoPositionEvent) {
        // Only the extra slot of a three-entry list takes its flag from the event; the index is
        // taken from the event in every case.
        if (allCardPhotoList.size == 3)allCardPhotoList[allCardPhotoList.size -1].isSelect = event.photoEntity.isSelect
        isButtonSelected = event.isSelect
        photoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoUrlEvent) {
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_modern_photo else event.photoUrl,
            "option_circle",
            placeholder = R.drawable.card_modern_photo
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoAttachIdEvent) {
        // Forwards the attach ID of a photo picked on the gallery page to the card callback.
        viewModel.getCallback()?.romanticCardAttachID(if (event.photoAttachId=="")"" else event.photoAttachId)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoUrlEvent) {
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_modern_photo else event.photoUrl,
            "option_circle",
            placeholder = R.drawable.card_modern_photo
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MoreCardPhotoEvent) {
        // A placeholder resets the extra slot but leaves isButtonSelected unchanged.
        if (event.photoEntity.url == "photo_placeHolder"){
            allCardPhotoList[allCardPhotoList.size-1] = PhotoEntity(url = "photo_placeHolder")
        }else{
            // A photo equal to an existing entry only moves the selection to that entry and does
            // not change the list.
            if (allCardPhotoList.contains(event.photoEntity)){
                val index = allCardPhotoList.indexOf(event.photoEntity)
                allCardPhotoList.forEach {
                    it.isSelect = false
                }
                allCardPhotoList[index].isSelect = true
                isButtonSelected = index
                viewModel.getDialogCardChoicePosition().value = isButtonSelected
            }else{
                // The picked photo replaces the last entry, which is the extra slot.
                val selected = event.photoEntity.isSelect
                allCardPhotoList[allCardPhotoList.size -1] = event.photoEntity
                allCardPhotoList.forEach { it.isSelect = false }
                // The new entry's flag comes from the event, while isButtonSelected points at the
                // last slot either way.
                allCardPhotoList[allCardPhotoList.size -1].isSelect = selected
                isButtonSelected = allCardPhotoList.size -1
                viewModel.getDialogCardChoicePosition().value = isButtonSelected
            }
        }
        // Records the gallery position so a later trip to the gallery page reopens with it.
        morePhotoChoicePosition = event.photoPosition
        photoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event : DeletePhotoEvent) {
        val user = UserManager.instance.getUser()!!
        // "More" photos are the active photos beyond the first two; for example, four active
        // photos leave two more photos, and two or fewer leave none.
        val allMorePhoto = user.photos
            .filter {p->p.status != 0 }
        val morePhoto = if (allMorePhoto.size > 2)allMorePhoto.subList(2,allMorePhoto.size) else mutableListOf()
        if (morePhoto.isEmpty()){
            allCardPhotoList[allCardPhotoList.size-1] = PhotoEntity(url = "photo_placeHolder")
        }
        // A selected extra slot whose photo is no longer among the more photos is gone, so the
        // slots are rebuilt and the preview and attach ID reset.
        if (isButtonSelected == allCardPhotoList.size - 1 &&
            morePhoto.none { it.attachId == allCardPhotoList[allCardPhotoList.size - 1].attachId }){
            // The rebuilt list always ends with a placeholder slot, so the selection and
            // more-photo position both return to -1.
            allCardPhotoList.clear()
            val user = UserManager.instance.getUser()!!
            val allCardPhoto = user.photos
                .filter {p->p.status != 0 }
                .take(2)
            allCardPhotoList.addAll(allCardPhoto)
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
            cardPhoto.load(
                R.drawable.card_modern_photo,
                "option_circle",
                placeholder = R.drawable.card_modern_photo
            )
            viewModel.getCallback()?.romanticCardAttachID("")
            isButtonSelected = -1
            viewModel.getDialogCardChoicePosition().value = isButtonSelected
            morePhotoChoicePosition = -1
            photoAdapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MorePhotoPositionEvent) {
        // Keeps the more-photo position sent by the grid so the gallery page opens with it.
        morePhotoChoicePosition = event.isSelect
    }

    override fun onDestroy() {
        // Paired with the register call in initView, so this fragment stops receiving events once
        // destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

}
