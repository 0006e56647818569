/*
 * Drives a vintage-style greeting card editor: a text box mirrored onto a card preview, sender and
 * receiver labels, and a grid of photo choices whose selection sets the card picture. initPhoto
 * builds the grid from up to two of the user's photos with nonzero status plus one last slot,
 * which holds either a previously chosen extra photo or a placeholder. The selected index
 * isButtonSelected and the gallery position morePhotoChoicePosition are shared by the click
 * handlers and the EventBus subscribers, and are mirrored into the activity-scoped
 * GreetingCardViewModel so a re-created fragment can restore them. Chosen text and photo attach
 * ids leave the fragment through viewModel.callback. EventBus registration happens in initView and
 * is undone in onDestroy.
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

/**
 * onResume reads the card message from its parent only when that parent is a GreetingCardFragment;
 * under any other parent the editor keeps its own text.
 */
class VintageFragment : BaseFragment() {

    /**
     * Created in initPhoto around allCardPhotoList itself, so every in-place edit to that list
     * shows up after a notify call on this adapter.
     */
    private lateinit var photoAdapter: GreetingCardAdapter
    private val cardReceiver by bind<TextView>(R.id.tv_card_receiver)
    private val cardContent by bind<TextView>(R.id.tv_card_content)
    private val cardSender by bind<TextView>(R.id.tv_card_sender)
    private val cardBestRegards by bind<TextView>(R.id.tv_card_best_regards)
    private val cardEditContent by bind<EditText>(R.id.et_vintage_card_content)
    private val cardPhoto by bind<ImageView>(R.id.iv_vintage_card_photo)
    private val llMain by bind<LinearLayout>(R.id.ll_main)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    /**
     * Grid entries: the first non-zero-status user photos, at most two, then one last slot. With
     * two or more such photos the size is 3, with one it is 2, with none it is 1, so code that
     * checks size 2 or 3 depends on this count.
     */
    private val allCardPhotoList = ArrayList<PhotoEntity>()
    /**
     * activityViewModels shares this instance with the host activity, so the selection survives
     * this fragment being recreated.
     */
    private val viewModel: GreetingCardViewModel by activityViewModels()
    private var receiver: ListUserEntity? = null
    /**
     * Photo picked earlier, read from cardPhotoChoice before initPhoto so it can fill the last
     * slot.
     */
    private var extraPhotoData: PhotoEntity? = null
    /**
     * Index into allCardPhotoList of the selected entry, or -1 when nothing is selected; every
     * change is written back to dialogCardChoicePosition.
     */
    private var isButtonSelected: Int = -1
    /**
     * Position passed to the gallery page as choice_position; -1 means no gallery photo is chosen.
     */
    private var morePhotoChoicePosition: Int = -1

    override val layoutResId get() = R.layout.fragment_vintage

    /**
     * Order matters: extraPhotoData must be set before initPhoto, and initCardPhoto loads the
     * default picture that the restore block below may replace.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        receiver = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        extraPhotoData = viewModel.cardPhotoChoice.value
        initPhoto()
        initCardContent()
        initCardPhoto()
        initCardSenderAndReceiver()
        llMain.click {
            hiddenInputMethod(requireContext(), cardEditContent)
            cardEditContent.clearFocus()
        }
        // Restores a saved selection: a stored value of 2, for example, marks the third entry
        // selected, loads its url into the card and reports its attachId. The stored index is used
        // directly against the freshly built list.
        if (viewModel.dialogCardChoicePosition.value != null && viewModel.dialogCardChoicePosition.value != -1) {
            isButtonSelected = viewModel.dialogCardChoicePosition.value!!
            // initPhoto clears every isSelect flag at its end, so this is the only flag set after
            // creation.
            allCardPhotoList[isButtonSelected].isSelect = true
            cardPhoto.load(
                allCardPhotoList[isButtonSelected].url,
                "option_circle",
                placeholder = R.drawable.card_vintage_photo
            )
            viewModel.callback?.romanticCardAttachID(allCardPhotoList[isButtonSelected].attachId)
        }
        // The gallery position is kept only when the restored selection is the last of three slots
        // (index 2); any other selection resets it to -1.
        if (viewModel.choicePosition.value != null)
            morePhotoChoicePosition =
                if (isButtonSelected != 2) -1 else viewModel.choicePosition.value!!
        initText()
    }

    private fun initText() {
        cardReceiver.keepOriginTextSize(16f)
        cardContent.keepOriginTextSize(16f)
        cardSender.keepOriginTextSize(16f)
        cardBestRegards.keepOriginTextSize(16f)
    }

    /**
     * Every card picture load in this class passes "option_circle" and this drawable as
     * placeholder.
     */
    private fun initCardPhoto() {
        cardPhoto.load(R.drawable.card_vintage_photo, "option_circle", placeholder = R.drawable.card_vintage_photo)
    }

    /**
     * init cardContent
     */
    private fun initCardContent() {
        // Reports the default message before the user types anything, so the callback always has
        // content.
        viewModel.callback?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
        // Rejects emoji input and caps the text at 80 characters.
        cardEditContent.filters = arrayOf(EmojiInputFilter(), InputFilter.LengthFilter(80))
        // mirror the edited text onto the card, falling back to the default content when blank
        cardEditContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // The preview gets the raw text run through replaceBlankLeaveOne, the callback the
            // trimmed text. On blank input the callback is called twice, the second time with the
            // default message, which also replaces the preview.
            override fun afterTextChanged(p0: Editable?) {
                cardContent.text = cardEditContent.text.toString().replaceBlankLeaveOne(" ")
                viewModel.callback?.onRomanticCardContentChanged(cardEditContent.text.trim().toString())
                if (cardEditContent.text.trim().isEmpty()) {
                    viewModel.callback?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
                    cardContent.text = string(R.string.greeting_card_content)
                }
            }
        })

        // On gaining focus with an empty box, the default message is put in as editable text;
        // setText in turn fires afterTextChanged above.
        cardEditContent.setOnFocusChangeListener { p0, p1 ->
            if (p1 && cardEditContent.text.toString() == "") {
                cardEditContent.setText(R.string.greeting_card_content)
            }
        }

        cardEditContent.setOnTouchListener { v, event ->
            onTouch(v, event)
        }
    }

    /**
     * While the text has more lines than fit, the parent is told not to steal the touch so the box
     * can scroll; ACTION_UP hands control back. Returning false lets the EditText still handle the
     * event.
     */
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.id == cardEditContent.id) {
            if (canScroll(cardEditContent)) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return false
    }


    /**
     * True when the text overflows the visible lines, for example 6 lines against maxLines 4.
     */
    private fun canScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    /**
     * init sender receiver
     */
    private fun initCardSenderAndReceiver() {
        // A null user leaves the sender label empty; with no receiver the string concatenation
        // produces the text null in the label.
        val loadUserInfo = UserManager.getInstance().user
        cardSender.text = loadUserInfo?.username
        cardReceiver.text = "To " + receiver?.username + ","
    }

    /**
     * init greeting card photo data
     */
    private fun initPhoto() {
        // The !! requires a logged-in user; only photos with status other than 0 count, and only
        // the first two.
        val loadUserInfo = UserManager.getInstance().user!!
        val list = loadUserInfo.photos.filter { it.status != 0 }.take(2)
        allCardPhotoList.clear()
        allCardPhotoList.addAll(list)
        // 检查 extraPhotoData 原始的 url 是不是 "photo_placeHolder" 或者包含在 allCardPhotoList 中 如果不是就添加进去
        if (extraPhotoData == null) {
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
        } else {
            if (extraPhotoData!!.url == "photo_placeHolder") {
                allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
            } else {
                extraPhotoData?.let {
                    if (!allCardPhotoList.contains(it)) allCardPhotoList.add(
                        it
                    ) else {
                        allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
                    }
                }
            }
        }
        photoAdapter = GreetingCardAdapter(allCardPhotoList).apply {
            // Both the add tile and the replace button open the same gallery page.
            setAddItemClick {
                goToChoosePhotoPage()
            }
            setReplaceBtnClick {
                goToChoosePhotoPage()
            }
            setChoiceIdClick {
                viewModel.callback?.romanticCardAttachID(if (it == "") "" else it)
            }
            setChoiceUrlClick {
                cardPhoto.load(
                    if (it == "") R.drawable.card_vintage_photo else it,
                    "option_circle",
                    placeholder = R.drawable.card_vintage_photo
                )
                EventBusHelper.post(SelectPhotoUrlEvent(it))
            }
            // Toggles selection: with nothing selected the tapped entry is selected; tapping the
            // selected entry clears it and resets the card picture and attach id; tapping another
            // moves the selection. Each branch writes isButtonSelected into
            // dialogCardChoicePosition.
            setOnItemPositionClick {
                // 单击图片 选中和取消选中
                //判断当前点击对象
                if (isButtonSelected == -1) {
                    allCardPhotoList[it].isSelect = true
                    isButtonSelected = it
                    this.notifyItemChanged(it)
                    viewModel.dialogCardChoicePosition.value = isButtonSelected
                } else {
                    if (isButtonSelected == it) {
                        allCardPhotoList[it].isSelect = false
                        this.notifyItemChanged(isButtonSelected)
                        cardPhoto.load(
                            R.drawable.card_vintage_photo,
                            "option_circle",
                            placeholder = R.drawable.card_vintage_photo
                        )
                        viewModel.callback?.romanticCardAttachID("")
                        isButtonSelected = -1
                        viewModel.dialogCardChoicePosition.value = isButtonSelected
                    } else {
                        allCardPhotoList[isButtonSelected].isSelect = false
                        this.notifyItemChanged(isButtonSelected)
                        allCardPhotoList[it].isSelect = true
                        isButtonSelected = it
                        this.notifyItemChanged(it)
                        viewModel.dialogCardChoicePosition.value = isButtonSelected
                    }
                }
                // Leaves only the first selected entry flagged, for example flags true, false,
                // true become true, false, false.
                allCardPhotoList.indices.forEach { index ->
                    // 找到第一个选中的项目
                    val selectedIndex =
                        allCardPhotoList.indexOfFirst { item -> item.isSelect }

                    allCardPhotoList[index].let { item ->
                        // 将当前索引与找到的第一个选中项的索引比较，设置 isSelect 属性
                        item.isSelect = index == selectedIndex
                    }
                }
                this.notifyDataSetChanged()
                // With two entries, the current selection index is posted, or -1 when nothing is
                // selected.
                if (allCardPhotoList.size == 2) {
                    if (allCardPhotoList[0].isSelect) EventBusHelper
                        .post(
                            SelectPhotoPositionEvent(
                                PhotoEntity(),
                                isButtonSelected
                            )
                        ) else
                        EventBusHelper
                            .post(
                                SelectPhotoPositionEvent(
                                    PhotoEntity(),
                                    isButtonSelected
                                )
                            )
                }

                // With three entries, selecting the last slot posts that photo and the gallery
                // position saved in the view model; otherwise an empty PhotoEntity is posted and
                // the gallery position drops to -1.
                if (allCardPhotoList.size == 3) {
                    if (allCardPhotoList[2].isSelect) {
                        EventBusHelper
                            .post(
                                SelectPhotoPositionEvent(
                                    allCardPhotoList[2],
                                    isButtonSelected
                                )
                            )
                        if (viewModel.choicePosition.value != null)
                            morePhotoChoicePosition = viewModel.choicePosition.value!!
                        EventBusHelper
                            .post(MorePhotoPositionEvent(morePhotoChoicePosition))
                    } else {
                        EventBusHelper
                            .post(SelectPhotoPositionEvent(PhotoEntity(), isButtonSelected))

                        morePhotoChoicePosition = -1
                        EventBusHelper
                            .post(MorePhotoPositionEvent(morePhotoChoicePosition))
                    }
                }
            }
        }
        // Three columns fit the largest possible grid of three entries, spaced 12dp both ways.
        rvPhotos.layoutManager = GridLayoutManager(requireContext(), 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(
            dp2Px(12),
            dp2Px(12)
        )
        // Clears flags carried in on user photos or extraPhotoData so the grid starts unselected;
        // initView may then select one again.
        allCardPhotoList.forEach {
            it.isSelect = false
        }
    }

    /**
     * Hands the current gallery position to the router page so it can show the prior choice.
     */
    private fun goToChoosePhotoPage() {
        go("/common/gallerySmCard") {
            withInt("choice_position", morePhotoChoicePosition)
        }
    }

    /**
     * Runs on every resume, so the editor is refilled from the parent's cardMessage each time. The
     * fixed default sentence empties the editor and shows the resource text; any other message
     * goes to both, with blanks collapsed in the preview.
     */
    override fun onResume() {
        super.onResume()
        //从外往内走的
        val parent = this.parentFragment
        if (parent is GreetingCardFragment) {
            val dialogCardMessage = parent.cardMessage
            if (dialogCardMessage == "Lucky to have met you on this journey. May your day be filled with joy.") {
                cardEditContent.setText("")
                cardContent.text = string(R.string.greeting_card_content)
            } else {
                cardEditContent.setText(dialogCardMessage)
                cardContent.text = dialogCardMessage.replaceBlankLeaveOne(" ")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoPositionEvent) {
        if (allCardPhotoList.size == 3)
            allCardPhotoList[allCardPhotoList.size - 1].isSelect = event.photoEntity.isSelect
        isButtonSelected = event.isSelect
        photoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoUrlEvent) {
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_vintage_photo else event.photoUrl,
            "option_circle",
            placeholder = R.drawable.card_vintage_photo
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoAttachIdEvent) {
        viewModel.callback?.romanticCardAttachID(if (event.photoAttachId != "") event.photoAttachId else "")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoUrlEvent) {
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_vintage_photo else event.photoUrl,
            "option_circle",
            placeholder = R.drawable.card_vintage_photo
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MoreCardPhotoEvent) {
        //如果event.photo是占位背景 就替换最后一张图片
        if (event.photoEntity.url == "photo_placeHolder") {
            allCardPhotoList[allCardPhotoList.size - 1] = PhotoEntity(url = "photo_placeHolder")
        } else {
            if (allCardPhotoList.contains(event.photoEntity)) {
                val index = allCardPhotoList.indexOf(event.photoEntity)
                allCardPhotoList.forEach { it.isSelect = false }
                allCardPhotoList[index].isSelect = true
                isButtonSelected = index
                viewModel.dialogCardChoicePosition.value = isButtonSelected
            } else {
                // A new photo takes the last slot and becomes the selection.
                val selected = event.photoEntity.isSelect
                allCardPhotoList[allCardPhotoList.size - 1] = event.photoEntity
                allCardPhotoList.forEach { it.isSelect = false }
                allCardPhotoList[allCardPhotoList.size - 1].isSelect = selected
                isButtonSelected = allCardPhotoList.size - 1
                viewModel.dialogCardChoicePosition.value = isButtonSelected
            }
        }
        // Keeps the gallery position for the next gallery launch.
        morePhotoChoicePosition = event.photoPosition
        photoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        // Extras are the non-zero-status photos past the first two; for example four such photos
        // give two extras. With no extras left the last slot becomes a placeholder.
        val loadUserInfo = UserManager.getInstance().user!!
        val list = loadUserInfo.photos.filter { it.status != 0 }
        val extractList = if (list.size > 2) list.subList(2, list.size) else mutableListOf()
        if (extractList.isEmpty()) {
            allCardPhotoList[allCardPhotoList.size - 1] =
                PhotoEntity(url = "photo_placeHolder")
        }
        // When the selected last slot's photo is no longer among the extras, the row is rebuilt as
        // the first two photos plus a placeholder, and the card photo and attach id are reset.
        if (isButtonSelected == allCardPhotoList.size - 1 &&
            extractList.none { it.attachId == allCardPhotoList[allCardPhotoList.size - 1].attachId }
        ) {
            // Re-reads the user because the grid is rebuilt from scratch, the same way initPhoto
            // builds it.
            allCardPhotoList.clear()
            val loadUserInfo1 = UserManager.getInstance().user!!
            val list1 = loadUserInfo1.photos.filter { it.status != 0 }.take(2)
            allCardPhotoList.addAll(list1)
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
            cardPhoto.load(
                R.drawable.card_vintage_photo,
                "option_circle",
                placeholder = R.drawable.card_vintage_photo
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
        morePhotoChoicePosition = event.isSelect
    }

    /**
     * Unregistering before super.onDestroy pairs with the registration in initView so events stop
     * reaching a destroyed fragment.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
