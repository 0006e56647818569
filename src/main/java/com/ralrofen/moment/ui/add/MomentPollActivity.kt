/*
 * Builds the screen for composing a poll: a question field, a list of choice inputs that ends in
 * an "add" row, and a poll-length picker. Edits to the question and to the choice rows both call
 * bindRightState, which enables the toolbar post button only when the question has text and at
 * least two choices are non-blank. Choice rows write their text into the shared choiceItemList by
 * position through the adapter callback. Posting packs the cleaned question, the filled choices
 * and the length in seconds into a CacheMoment, passes it to PostMomentService and closes the
 * screen. Back navigation goes through a discard prompt once anything has been typed.
 */
package com.ralrofen.moment.ui.add

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import android.content.Intent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VoteChoiceLocalModel
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.PollLengthDialog
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.vertical
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R
import com.ralrofen.moment.entity.CacheMoment
import com.ralrofen.moment.service.PostMomentService
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import com.ralrofen.common.R as CommonR

class MomentPollActivity : BaseActivity() {

    private val askQuestionEt: EditText by bind(R.id.askQuestionEt)
    private val questionLength: TextView by bind(R.id.questionLength)
    private val votingChoiceRv: RecyclerView by bind(R.id.votingChoiceRv)
    private val pollLengthView: ConstraintLayout by bind(R.id.pollLengthView)
    private val pollLengthTv: TextView by bind(R.id.pollLengthTv)
    /**
     * The cap counts list rows, so it covers four choices, or three choices plus the add row.
     */
    private val maxChoiceNum = 4
    private val defaultChoiceNum = 2
    /**
     * Assigned in initRecycleView; the click listener reads it with safe calls.
     */
    private var choiceAdapter: VoteChoiceAdapter? = null
    /**
     * The list starts with two empty choices and the add row. After each add click it is replaced
     * by the adapter's data list, so later index writes and counts see the inserted rows.
     */
    private var choiceItemList = mutableListOf<VoteChoiceLocalModel>()

    /**
     * This stays null until initToolBar sets it. Because bindRightState uses safe calls, it does
     * nothing if it runs before then.
     */
    private var rightText: TextView? = null

    // poll过期时间
    private var currentDay: Int = 1
    /**
     * Together with currentDay, these values seed the length dialog and are summed in doPost. The
     * defaults give a one-day poll.
     */
    private var currentHours: Int = 0
    private var currentMin: Int = 0


    override fun getLayoutId(): Int = R.layout.activity_moment_poll

    /**
     * The toolbar is set up first so that rightText exists before any text watcher calls
     * bindRightState.
     */
    override fun initView() {
        initToolBar()
        initAskQuestionView()
        initRecycleView()
        initPollLength()
    }

    private fun initAskQuestionView() {
        // Assigning the array replaces any existing filters. The 2000 limit matches the counter
        // text below.
        askQuestionEt.filters =
            arrayOf(
                EmojiInputFilter(),
                LengthInputFilter(2000)
            )
        askQuestionEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // The counter shows the raw length, spaces included, while bindRightState checks the
            // trimmed text.
            override fun afterTextChanged(s: Editable?) {
                questionLength.text = "${s?.length ?: 0}/2000"
                bindRightState()
            }
        })
        askQuestionEt.fixScrollClash()
        // Swaps the field background to match its focus state.
        askQuestionEt.setOnFocusChangeListener { view, b ->
            val bgRes = if (b) CommonR.drawable.shape_voting_choice_select
            else CommonR.drawable.shape_voting_choice_un_select
            askQuestionEt.setBackgroundResource(bgRes)
        }
    }

    private fun initRecycleView() {
        votingChoiceRv.vertical()
        choiceAdapter = VoteChoiceAdapter().apply {
            votingChoiceRv.adapter = this
            votingChoiceRv.isNestedScrollingEnabled = false
            for (i in 0 until defaultChoiceNum) {
                choiceItemList.add(
                    VoteChoiceLocalModel(
                        isAddItem = false,
                        voteContent = ""
                    )
                )
            }
            choiceItemList.add(
                VoteChoiceLocalModel(
                    isAddItem = true,
                    voteContent = ""
                )
            )
            // Only taps on the add row's view reach the child-click listener below.
            addChildClickViewIds(CommonR.id.addChoiceView)
            setOnItemChildClickListener { _, view, _ ->
                if (view.id == CommonR.id.addChoiceView) {
                    // Starting from two choices plus the add row (size 3), the new choice goes in
                    // at index 2, just before the add row, so the list becomes [c, c, c, add].
                    if (choiceItemList.size == (maxChoiceNum - 1)) {
                        choiceAdapter?.addData(
                            maxChoiceNum - 2,
                            VoteChoiceLocalModel(isAddItem = false, voteContent = "")
                        )
                    } else if (choiceItemList.size == maxChoiceNum) {
                        // At size 4 ([c, c, c, add]) the fourth choice goes in at index 3, and the
                        // add row, now at index 4, is removed. This leaves four choices and no way
                        // to add more.
                        choiceAdapter?.addData(
                            maxChoiceNum - 1,
                            VoteChoiceLocalModel(isAddItem = false, voteContent = "")
                        )
                        choiceAdapter?.removeAt(maxChoiceNum)
                    } else {
                        // In any other size, the new choice is inserted just before the last row.
                        choiceAdapter?.addData(
                            choiceAdapter!!.data.size - 1,
                            VoteChoiceLocalModel(isAddItem = false, voteContent = "")
                        )
                    }
                    choiceItemList = choiceAdapter?.data ?: mutableListOf()
                }
            }
            // The adapter reports the edited item with its position. Storing it at that index
            // keeps the list in line with the inputs before the post button is re-checked.
            contentCallBack = { item, index ->
                choiceItemList[index] = item
                bindRightState()
            }
            setList(choiceItemList)
        }
    }

    private fun initPollLength() {
        pollLengthView.click {
            // The dialog opens on the current selection.
            val dialog = PollLengthDialog(this)
            dialog.currentDaySelect = currentDay
            dialog.currentHoursSelect = currentHours
            dialog.currentMinSelect = currentMin
            // For example, 2 days, 1 hour and 0 minutes: the day part sees hours above zero and
            // appends "2 days | ", then the hour part sees no minutes and appends "1 hour", giving
            // "2 days | 1 hour". The unit words come from string resources. If all three values
            // are zero, the label is empty.
            dialog.selectedBack = { day, hour, min ->
                currentDay = day
                currentHours = hour
                currentMin = min
                val poll = StringBuilder()
                if (currentDay != 0) {
                    val tag =
                        if (currentDay > 1) CommonR.string.label_days.string().lowercase()
                        else CommonR.string.label_day.string().lowercase()
                    if (currentHours <= 0 && currentMin <= 0) {
                        poll.append("${currentDay} $tag")
                    } else {
                        poll.append("${currentDay} $tag | ")
                    }
                }
                if (currentHours != 0) {
                    val tag =
                        if (currentHours > 1) CommonR.string.label_hours.string().lowercase()
                        else CommonR.string.label_hour.string().lowercase()
                    if (currentMin > 0) {
                        poll.append("${currentHours} $tag | ")
                    } else {
                        poll.append("${currentHours} $tag")
                    }
                }
                if (currentMin != 0) {
                    val tag =
                        if (currentMin > 1) CommonR.string.label_mins.string().lowercase()
                        else CommonR.string.label_min.string().lowercase()
                    poll.append("${currentMin} $tag")
                }
                pollLengthTv.text = poll
            }
            dialog.show()
        }
    }

    private fun initToolBar() {
        // Both the back icon and the system back button go through showBackDialog.
        toolbar
            .left(CommonR.drawable.icon_back)
            .click { showBackDialog() }
        toolbar
            .center(CommonR.string.label_add_a_poll.string().uppercase())
        rightText = toolbar
            .right(CommonR.string.post_upper.string())
        // At this point the question and choices are empty, so the button starts disabled.
        bindRightState()
        rightText?.click {
            doPost()
        }
    }

    private fun doPost() {
        // The text is trimmed, then any run of two or more whitespace characters becomes one
        // space. For example, "  a \n\n b " becomes "a b", while a single newline between words is
        // kept.
        val question = askQuestionEt.text.trim().replace("\\s{2,}".toRegex(), " ")
        // For example, 1 day, 2 hours and 30 minutes gives 86,400,000 + 7,200,000 + 1,800,000 =
        // 95,400,000 ms, which becomes 95,400 seconds below.
        val millis = currentDay.toDuration(DurationUnit.DAYS).inWholeMilliseconds +
                (currentHours).toDuration(DurationUnit.HOURS).inWholeMilliseconds +
                (currentMin).toDuration(DurationUnit.MINUTES).inWholeMilliseconds
        val currentTimeMillis = System.currentTimeMillis()
        // poll length in seconds
        val endTime = millis / 1000

        // The local id is the posting time in milliseconds. Blank choices and the add row are
        // dropped, and the remaining choices keep their list order.
        val momentLocalItem =
            CacheMoment(
                localId = currentTimeMillis,
                content = question,
                pollOptions = choiceItemList.filter { it.voteContent.isNotBlank() && !it.isAddItem }
                    .map { it.voteContent }
                    .toMutableList(),
                pollDuration = endTime
            )
        // The moment is handed to the service in the intent extra, and the screen closes without
        // waiting for a result.
        val intent = Intent(this, PostMomentService::class.java)
        intent.putExtra("moment_cache", momentLocalItem)
        startService(intent)
        finish()
    }

    private fun bindRightState() {
        // The add row always holds "", so it is never counted. This means two real choices with
        // text are needed.
        val contentSize = choiceItemList.count { it.voteContent.isNotBlank() }
        val questionLength = askQuestionEt.text.trim().length
        if (questionLength == 0 || contentSize < 2) {
            rightText?.setTextColor(color(CommonR.color.text_sub_theme))
            rightText?.isEnabled = false
        } else {
            rightText?.setTextColor(color(CommonR.color.text_theme))
            rightText?.isEnabled = true
        }
    }

    private fun showBackDialog() {
        // This uses isNotEmpty, so a choice holding only spaces still brings up the prompt even
        // though it would not count toward posting.
        val choiceContentLength = choiceItemList.count { it.voteContent.isNotEmpty() }
        val questionLength = askQuestionEt.text.trim().length
        if (questionLength > 0 || choiceContentLength > 0) {
            // CANCEL leaves the screen open; DISCARD finishes it.
            CustomAlertDialog(
                this,
                getString(CommonR.string.label_post_poll_cancel_title),
                getString(CommonR.string.label_post_poll_cancel_content),
                leftText = "CANCEL",
                rightText = "DISCARD",
                leftAction = {},
                rightAction = {
                    finish()
                },
                )
                .show()
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    /**
     * The question field and the choice list are passed to the input-hiding helper before normal
     * dispatch. The touch always continues to super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(
            this, ev, mutableListOf(
                askQuestionEt,
                votingChoiceRv
            )
        )
        return super.dispatchTouchEvent(ev)
    }


    /**
     * Binds each VoteChoiceLocalModel row either as a text input or as the add button.
     */
    class VoteChoiceAdapter :
        BaseQuickAdapter<VoteChoiceLocalModel, BaseViewHolder>(
            CommonR.layout.item_voting_choice
        ) {
        /**
         * Receives the edited item and its adapter position after each change to a choice input.
         */
        var contentCallBack: ((VoteChoiceLocalModel, index: Int) -> Unit)? = null
        override fun convert(holder: BaseViewHolder, item: VoteChoiceLocalModel) {
            // Exactly one of the two views is shown, depending on isAddItem.
            holder.setVisible(CommonR.id.votingInputView, !item.isAddItem)
            holder.setVisible(CommonR.id.addChoiceView, item.isAddItem)
            val votingInputView = holder.getView<ConstraintLayout>(CommonR.id.votingInputView)
            val choiceLength = holder.getView<TextView>(CommonR.id.choiceLength)
            val votingInput = holder.getView<EditText>(CommonR.id.votingInput)
            votingInput.filters = arrayOf(
                EmojiInputFilter(),
                LengthInputFilter(25)
            )
            // The hint numbers choices from 1. Rows from the third onward get the extra option
            // label.
            votingInput.hint = CommonR.string.label_choice.string() + " ${holder.absoluteAdapterPosition + 1}"
            if (holder.absoluteAdapterPosition + 1 > 2)
                votingInput.hint = CommonR.string.label_choice.string() +
                        " ${holder.absoluteAdapterPosition + 1} " +
                        CommonR.string.label_choice_option.string()
            // While focused, the input gets the selected background and shows its character
            // counter.
            votingInput.setOnFocusChangeListener { _, hasFocus ->
                val bgRes =
                    if (hasFocus) CommonR.drawable.shape_voting_choice_select
                    else CommonR.drawable.shape_voting_choice_un_select
                votingInputView.setBackgroundResource(bgRes)
                choiceLength.visible(hasFocus)
            }
            // drop the watcher of the recycled view before refilling it
            if (votingInput.getTag() is TextWatcher &&
                votingInput.getTag() != null
            ) {
                votingInput.removeTextChangedListener(votingInput.tag as TextWatcher)
            }
            // The text is filled in after the old watcher is removed and before the new one is
            // added, so refilling a recycled row does not write into another row's item.
            votingInput.setText(item.voteContent)
            val textWatcher = object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    choiceLength.text = "${s?.length ?: 0}/25"
                    // The item is updated in place, then its position is reported so the activity
                    // can store it at that index.
                    item.voteContent = s?.toString() ?: ""
                    contentCallBack?.invoke(item, holder.absoluteAdapterPosition)
                }
            }
            votingInput.addTextChangedListener(textWatcher)
            // The watcher is kept in the tag so the next bind of this view can remove it.
            votingInput.tag = textWatcher
        }
    }
}
