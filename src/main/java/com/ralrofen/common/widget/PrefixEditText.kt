/*
 * Keeps a fixed prefix at the start of an editable field. setPrefix writes the prefix as the text.
 * A TextWatcher then shifts or shrinks the tracked span as edits arrive, and afterTextChanged
 * removes whatever is left of the prefix once part of it has been deleted. prefixStart and
 * prefixEnd mark the span, and prefixLength counts the prefix characters still present.
 * getRealText strips that many characters starting at prefixStart.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Description:输入框，支持固定前缀
 */

class PrefixEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatEditText(context,attrs) {

    private var mPrefix = ""           //固定的前缀
    private var prefixStart = 0
    private var prefixEnd = 0
    /**
     * Zero means no prefix is tracked, which makes both watcher callbacks do nothing.
     */
    private var prefixLength = 0

    private fun reset(){
        mPrefix = ""
        prefixStart = 0
        prefixEnd = 0
        prefixLength = 0
    }

    init {
        addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (prefixLength > 0) {
                    when {
                        start + 1 <= prefixEnd && prefixEnd < start + before ->
                            //从前缀内部开始删除到前缀之后，减去被删除的前缀字符个数
                            prefixLength -= prefixEnd - start
                        // The edit ends inside the prefix. Backspace on the last char of "abc"
                        // (span 0..3) gives start 2, before 1, count 0, so prefixLength becomes 2,
                        // and afterTextChanged then removes the remaining two chars.
                        start + before <= prefixEnd && prefixStart + 1 <= start + before ->
                            //改变在前缀之内结束
                            if (start + before < prefixEnd) {
                                //改变在前缀结尾之前结束，前缀随新输入的字符延长
                                prefixEnd += count
                                prefixLength += count
                                prefixLength -= before
                            } else {
                                //改变正好在前缀结尾处结束
                                prefixLength -= before
                            }
                        // While prefixStart is 0, only an insertion at position 0 reaches this
                        // branch; typing two chars there moves the span to 2..5.
                        start + before <= prefixStart -> {
                            //在前缀前面某个位置开始改变
                            prefixStart += count - before
                            prefixEnd += count - before
                        }
                        else ->
                            //不是从前缀开始改变
                            Unit
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null && prefixLength > 0 && prefixLength < prefixEnd - prefixStart) {
                    //从前缀未完整输入处删除
                    val end = prefixStart + prefixLength
                    // prefixLength is zeroed before delete so that onTextChanged ignores the
                    // change that delete itself causes.
                    prefixLength = 0
                    s.delete(prefixStart, end)
                }
            }
        })
    }

    /**
     * 获取全部输入的文字
     */
    fun getAllText(): String {
        return text?.toString()?:""
    }

    /**
     * 获取去除固定前缀的输入文字
     */
    fun getRealText() : String {
        return text?.run{
            val len = prefixEnd - prefixStart
            if (prefixLength in 0..len && prefixStart >= 0 && (prefixStart + prefixLength) <= (this@PrefixEditText.text?.length?:0)) {
                removeRange(prefixStart, prefixStart + prefixLength)
            } else {
                this
            }
        }?.toString()?:""

    }

    /**
     * 设置固定前缀
     */
    fun setPrefix(prefix: String, isSetSelection: Boolean = true) {
        reset()
        mPrefix = prefix
        // setText runs the watcher while prefixLength is still 0 from reset, so the prefix
        // insertion itself is not counted; the span fields are set only after it.
        setText(prefix)
        if (isSetSelection) {
            setSelection(mPrefix.length)    //将光标挪到结尾
        }
        prefixLength = mPrefix.length
        prefixStart = 0
        prefixEnd = prefixLength
    }

    fun clearText(){
        reset()
        this.text?.clear()
    }
}
