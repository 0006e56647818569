/*
 * Shows a greeting-card preview with an editable message, sender and receiver lines and a photo
 * picker, and reports the chosen message and photo attach id to `viewModel.callback`. The picker
 * is a grid holding up to two of the user's photos with nonzero status, plus one trailing slot
 * that is either a placeholder or a photo picked on the chooser page. The selected grid index
 * lives in `isButtonSelected` and is mirrored into the activity-scoped `dialogCardChoicePosition`,
 * so a recreated fragment can restore it. EventBus events from the chooser page and from photo
 * deletion update the list, the preview image and `morePhotoChoicePosition`. The fragment
 * subscribes in `initView` and unsubscribes in `onDestroy`.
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

class RomanticFragment : BaseFragment() {
    /**
     * Read from the fragment arguments in `initView`; only its username is used, for the "To"
     * line.
     */
    private var receiver: ListUserEntity? = null
    /**
     * The photo the shared view model last held as the card choice; `initPhoto` uses it to decide
     * what fills the trailing slot.
     */
    private var extraPhotoData: PhotoEntity? = null

    private val cardReceiver by bind<TextView>(R.id.tv_card_receiver)
    private val cardContent by bind<TextView>(R.id.tv_card_content)
    private val cardSender by bind<TextView>(R.id.tv_card_sender)
    private val cardBestRegards by bind<TextView>(R.id.tv_card_best_regards)
    private val cardEditContent by bind<EditText>(R.id.et_romantic_card_content)
    private val cardPhoto by bind<ImageView>(R.id.iv_romantic_card_photo)
    private val llMain by bind<LinearLayout>(R.id.ll_main)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    /**
     * Up to two gallery photos plus one trailing slot. The adapter is built on this same list, so
     * every mutation must be followed by a notify call for the grid to show it.
     */
    private var allCardPhotoList: MutableList<PhotoEntity> = mutableListOf()
    private lateinit var photoAdapter: GreetingCardAdapter

    private val viewModel: GreetingCardViewModel by activityViewModels()
    /**
     * Index of the selected grid item, or -1 when nothing is selected.
     */
    private var isButtonSelected = -1
    /**
     * The selected position on the chooser page, or -1; it is sent to that page as
     * `choice_position`.
     */
    private var morePhotoChoicePosition = -1

    override val layoutResId get() = R.layout.fragment_romantic

    override fun initView(root: View) {
        EventBusHelper.register(this)
        receiver = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        extraPhotoData = viewModel.cardPhotoChoice.value
        // `initPhoto` must fill `allCardPhotoList` before the selection restore below indexes into
        // it. `initCardPhoto` sets the default image, which a restored selection may then replace.
        initPhoto()
        initCardContent()
        initCardPhoto()
        initCardSenderAndReceiver()
        llMain.click {
            hiddenInputMethod(requireContext(), cardEditContent)
            cardEditContent.clearFocus()
        }
        // Restores an earlier selection from the view model. For example, a stored 2 marks the
        // trailing item selected, loads its url into the preview and reports its attach id.
        if (viewModel.dialogCardChoicePosition.value != null && viewModel.dialogCardChoicePosition.value != -1) {
            isButtonSelected = viewModel.dialogCardChoicePosition.value!!
            allCardPhotoList[isButtonSelected].isSelect = true
            cardPhoto.load(
                allCardPhotoList[isButtonSelected].url,
                "option_circle",
                false,
                R.drawable.card_romantic_photo
            )
            viewModel.callback?.romanticCardAttachID(attachId = allCardPhotoList[isButtonSelected].attachId)
        }
        // The chooser position is kept only when the restored selection is index 2, the trailing
        // slot when two gallery photos exist; otherwise it resets to -1.
        if (viewModel.choicePosition.value != null) {
            morePhotoChoicePosition =
                if (isButtonSelected == 2) viewModel.choicePosition.value!! else -1
        }
        initText()
    }

    private fun initText() {
        // Each of the four card texts is held at 16f through `keepOriginTextSize`.
        listOf(cardReceiver, cardContent, cardSender, cardBestRegards).forEach { view ->
            view.keepOriginTextSize(16f)
        }
    }

    private fun initCardPhoto() {
        cardPhoto.load(R.drawable.card_romantic_photo, "option_circle", false, R.drawable.card_romantic_photo)
    }

    private fun initCardContent() {
        // Reports the default content first, so the callback has a value before the user types
        // anything.
        viewModel.callback?.onRomanticCardContentChanged(
            string(R.string.greeting_card_content)
        )
        // Emoji input goes through `EmojiInputFilter`, and `LengthFilter` caps the text at 80
        // characters.
        cardEditContent.filters = arrayOf(
            EmojiInputFilter(),
            InputFilter.LengthFilter(80),
        )
        cardEditContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The preview receives the raw text after `replaceBlankLeaveOne`, while the callback
            // receives trimmed text. If the text trims to empty (for example "   "), both fall
            // back to the default content string.
            override fun afterTextChanged(s: Editable?) {
                cardContent.text =
                    cardEditContent.text.toString().replaceBlankLeaveOne(" ")
                viewModel.callback?.onRomanticCardContentChanged(cardEditContent.text.trim().toString())
                if (cardEditContent.text.trim().isEmpty()) {
                    viewModel.callback?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
                    cardContent.text = string(R.string.greeting_card_content)
                }
            }
        })

        // When the empty box gains focus, the default text is inserted so the user edits it.
        // `setText` also runs the watcher above.
        cardEditContent.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && cardEditContent.text.toString() == "") {
                cardEditContent.setText(R.string.greeting_card_content)
            }
        }
        // `onTouch` always returns false, so the EditText still handles the touch itself.
        cardEditContent.setOnTouchListener { view, event ->
            onTouch(view, event)
        }
    }

    // Keeps the parent from stealing the touch while the edit box itself can scroll
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        // Parent interception is blocked only while the text has more lines than `maxLines`; it is
        // released on `ACTION_UP`.
        if (v.id == cardEditContent.id && canScroll(cardEditContent)) {
            v.parent.requestDisallowInterceptTouchEvent(true)
            if (event.action == MotionEvent.ACTION_UP) {
                v.parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return false
    }

    private fun canScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    /**
     * Sender and receiver names come from `UserManager` and the arguments. A null receiver
     * username is appended by `StringBuilder` as the text "null".
     */
    private fun initCardSenderAndReceiver() {
        val user = UserManager.instance.getUser()
        cardSender.text = user?.username
        cardReceiver.text = StringBuilder().apply {
            append("To ")
            append(receiver?.username)
            append(",")
        }
    }

    private fun initPhoto() {
        // `getUser()` must be non-null here, or the `!!` throws.
        val user = UserManager.instance.getUser()!!
        val firstTwoPhotos = user.photos.filter {
            it.status != 0
        }.take(2)

        allCardPhotoList.clear()
        allCardPhotoList.addAll(firstTwoPhotos)
        // The trailing slot is a placeholder when there is no extra photo, when the extra photo is
        // itself a placeholder, or when it already equals one of the first two. Only otherwise is
        // the extra photo appended, giving for example [a, b, extra].
        if (extraPhotoData == null) {
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
        } else if (extraPhotoData!!.url == "photo_placeHolder") {
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
        } else {
            if (!allCardPhotoList.contains(extraPhotoData!!))
                allCardPhotoList.add(extraPhotoData!!)
            else {
                allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
            }
        }
        // The adapter shares `allCardPhotoList` rather than holding a copy of it.
        photoAdapter = GreetingCardAdapter(allCardPhotoList).apply {
            setAddItemClick {
                goToChoosePhotoPage()
            }
            setReplaceBtnClick {
                goToChoosePhotoPage()
            }
            setChoiceIdClick {
                viewModel.callback?.romanticCardAttachID(attachId = if (it == "") "" else it)
            }
            // An empty url falls back to the default drawable. The posted `SelectPhotoUrlEvent` is
            // also received by this fragment's own subscriber below.
            setChoiceUrlClick {
                cardPhoto.load(
                    if (it == "") R.drawable.card_romantic_photo else it,
                    "option_circle",
                    false,
                    R.drawable.card_romantic_photo
                )
                EventBusHelper.post(SelectPhotoUrlEvent(photoUrl = it))
            }
            // Tapping a new position clears the old selection, selects the new one and stores it
            // in the view model. Tapping the selected position again deselects it, resets the
            // preview and sends an empty attach id. For example, with 1 selected, a tap on 1
            // leaves -1.
            setOnItemPositionClick { position ->
                if (isButtonSelected != -1) {
                    allCardPhotoList[isButtonSelected].isSelect = false
                    notifyItemChanged(isButtonSelected)
                }
                if (isButtonSelected != position) {
                    allCardPhotoList[position].isSelect = true
                    isButtonSelected = position
                    notifyItemChanged(position)
                    viewModel.dialogCardChoicePosition.value = isButtonSelected
                } else {
                    cardPhoto.load(
                        R.drawable.card_romantic_photo,
                        "option_circle",
                        false,
                        R.drawable.card_romantic_photo
                    )
                    viewModel.callback?.romanticCardAttachID(attachId = "")
                    isButtonSelected = -1
                    viewModel.dialogCardChoicePosition.value = isButtonSelected
                }
                // Normalizes the flags so only the first item marked selected stays selected.
                allCardPhotoList.forEachIndexed { index, photoEntity ->
                    photoEntity.isSelect = index == allCardPhotoList.indexOfFirst { it.isSelect }
                }
                this.notifyDataSetChanged()

                // With two items, a `SelectPhotoPositionEvent` carrying an empty `PhotoEntity` and
                // the current index is posted.
                if (allCardPhotoList.size == 2) {
                    if (allCardPhotoList[0].isSelect) {
                        EventBusHelper.post(
                            SelectPhotoPositionEvent(
                                photoEntity = PhotoEntity(),
                                isSelect = isButtonSelected
                            )
                        )
                    } else {
                        EventBusHelper.post(
                            SelectPhotoPositionEvent(
                                photoEntity = PhotoEntity(),
                                isSelect = isButtonSelected
                            )
                        )
                    }
                }

                // With three items, a selected trailing slot posts its own entity and the chooser
                // position held in the view model. Otherwise an empty entity is posted and the
                // chooser position resets to -1. This fragment's own `onEvent` receives both
                // events.
                if (allCardPhotoList.size == 3) {
                    if (allCardPhotoList[2].isSelect) {
                        EventBusHelper.post(
                            SelectPhotoPositionEvent(
                                photoEntity = allCardPhotoList[2],
                                isSelect = isButtonSelected
                            )
                        )
                        if (viewModel.choicePosition.value != null) {
                            morePhotoChoicePosition = viewModel.choicePosition.value!!
                        }
                        EventBusHelper.post(
                            MorePhotoPositionEvent(
                                isSelect = morePhotoChoicePosition
                            )
                        )
                    } else {
                        EventBusHelper.post(
                            SelectPhotoPositionEvent(
                                photoEntity = PhotoEntity(),
                                isSelect = isButtonSelected
                            )
                        )

                        morePhotoChoicePosition = -1
                        EventBusHelper.post(
                            MorePhotoPositionEvent(
                                isSelect = morePhotoChoicePosition
                            )
                        )
                    }
                }
            }
        }

        // Three columns hold the two gallery photos and the trailing slot in one row.
        rvPhotos.layoutManager = GridLayoutManager(requireContext(), 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(spanSpace = 12.dp2Px(), lineSpace = 12.dp2Px())
        // Selection flags are cleared once the adapter is set; the restore in `initView` runs
        // afterwards and sets them again.
        allCardPhotoList.forEach {
            it.isSelect = false
        }
    }

    private fun goToChoosePhotoPage() {
        // Opens the chooser route with the current chooser position, so the page can show it as
        // picked.
        go("/common/gallerySmCard") {
            withInt("choice_position", morePhotoChoicePosition)
        }
    }

    /**
     * Copies the parent `GreetingCardFragment` message into the edit box and preview. When the
     * message equals the fixed sentence, the box is emptied instead, and the watcher and the next
     * line both show the default content text.
     */
    override fun onResume() {
        super.onResume()
        val parentFragment = parentFragment
        if (parentFragment is GreetingCardFragment) {
            val message = parentFragment.cardMessage
            if (message == "Lucky to have met you on this journey. May your day be filled with joy.") {
                cardEditContent.setText("")
                cardContent.text =
                    string(R.string.greeting_card_content)
                return
            }
            // `setText` runs the watcher, which reports the message through the callback.
            cardEditContent.setText(message)
            cardContent.text = message.replaceBlankLeaveOne(" ")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoPositionEvent) {
        // With three items, the trailing slot takes the event entity's `isSelect`, and the
        // selected index takes the event's value.
        if (allCardPhotoList.size == 3) {
            allCardPhotoList[allCardPhotoList.size - 1].isSelect = event.photoEntity.isSelect
        }
        isButtonSelected = event.isSelect
        photoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoUrlEvent) {
        // An empty url shows the default drawable; any other url is loaded as the preview.
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_romantic_photo else event.photoUrl,
            "option_circle",
            false,
            R.drawable.card_romantic_photo
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoAttachIdEvent) {
        // Forwards the chooser page's attach id to the callback.
        viewModel.callback?.romanticCardAttachID(attachId = if (event.photoAttachId == "") "" else event.photoAttachId)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoUrlEvent) {
        // Handled the same way as `SelectPhotoUrlEvent`: an empty url falls back to the default
        // drawable.
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_romantic_photo else event.photoUrl,
            "option_circle",
            false,
            R.drawable.card_romantic_photo
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MoreCardPhotoEvent) {
        // A placeholder resets the trailing slot. A photo already in the list is selected where it
        // sits. Any other photo replaces the trailing slot and becomes the selection.
        if (event.photoEntity.url == "photo_placeHolder") {
            allCardPhotoList[allCardPhotoList.size - 1] =
                PhotoEntity(url = "photo_placeHolder")
        } else {
            if (allCardPhotoList.contains(event.photoEntity)) {
                // The photo is found by equality, so its existing position becomes the selection,
                // and no slot is replaced.
                val indexOf = allCardPhotoList.indexOf(event.photoEntity)
                allCardPhotoList.forEach {
                    it.isSelect = false
                }
                allCardPhotoList[indexOf].isSelect = true
                isButtonSelected = indexOf
                viewModel.dialogCardChoicePosition.value = isButtonSelected
            } else {
                // The incoming flag is read before the clear-all loop below, then reapplied to the
                // new trailing item.
                val selected = event.photoEntity.isSelect
                allCardPhotoList[allCardPhotoList.size - 1] =
                    event.photoEntity
                allCardPhotoList.forEach { it.isSelect = false }
                allCardPhotoList[allCardPhotoList.size - 1].isSelect = selected
                isButtonSelected = allCardPhotoList.size - 1
                viewModel.dialogCardChoicePosition.value = isButtonSelected
            }
        }
        // Recorded in every branch, so the next chooser visit shows this position.
        morePhotoChoicePosition = event.photoPosition
        photoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        // `getUser()` must be non-null here.
        val user = UserManager.instance.getUser()!!

        val photos = user.photos.filter {
            it.status != 0
        }

        // These are the filtered photos beyond the first two, which only the chooser page offers.
        // For example, three filtered photos leave one here, and two or fewer leave none.
        val morePhotos =
            if (photos.size > 2) photos.subList(2, photos.size) else listOf()
        //所有图片 去除 前两张更多图片 还有
        if (morePhotos.isEmpty()) {
            // The check above removes a trailing photo only when no chooser photos remain. The
            // block below handles the case where some remain but the selected one is gone.
            allCardPhotoList[allCardPhotoList.size - 1] = PhotoEntity(url = "photo_placeHolder")
        }

        // A selected trailing photo that is no longer among the gallery photos is gone, so the list
        // is rebuilt with a placeholder and the card photo and attach id are cleared.
        if (isButtonSelected == allCardPhotoList.size - 1 &&
            morePhotos.none { it.attachId == allCardPhotoList[allCardPhotoList.size - 1].attachId }
        ) {
            // The first two slots are rebuilt from the user's current photos as well, since the
            // deletion may have removed one of them.
            allCardPhotoList.clear()
            val refreshPhotos = UserManager.instance.getUser()!!.photos.filter {
                it.status != 0
            }.take(2)
            allCardPhotoList.addAll(refreshPhotos)
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
            cardPhoto.load(
                R.drawable.card_romantic_photo,
                "option_circle",
                false,
                R.drawable.card_romantic_photo
            )
            viewModel.callback?.romanticCardAttachID("")
            isButtonSelected = -1
            viewModel.dialogCardChoicePosition.value = isButtonSelected
            morePhotoChoicePosition = -1
            photoAdapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MorePhotoPositionEvent) {
        // Keeps the chooser position in step with events from the chooser page and from this
        // fragment's own grid taps.
        morePhotoChoicePosition = event.isSelect
    }

    override fun onDestroy() {
        // Pairs with the `register` call in `initView`.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
