/*
 * Top-level extension helpers on String, Int, ByteArray and TextView: JSON shape checks,
 * whitespace and line-break normalization, gender and condition label rewriting, MD5 hex, URL
 * timestamp suffixes and span styling. Each function works only on its arguments, apart from the
 * clock read in appendUrlSuffix and the resources used for the registered flag. A few delegate:
 * the @JvmName plain wrappers forward to their extensions, and their renamed JVM names keep them
 * from clashing with the extensions, which compile to the same static signature.
 * replaceBlankLeaveOne hands a newline delimiter to cleanString, md5 relies on hex, and
 * displayUnderlineWithClickableText builds on underlineWithClickable.
 */
package com.ralrofen.libs.extend

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.TextAppearanceSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.R
import com.ralrofen.libs.utils.SuperscriptWithTopMarginSpan
import java.math.BigInteger
import java.security.MessageDigest
import java.util.regex.Pattern

/**
 * 判断String是否是JSON格式
 */
fun String?.isJson(): Boolean {
    if (this == null) {
        return false
    }
    return try {
        val trimmed = this.trim()
        // A cheap bracket check first, so only text shaped like an object or array reaches Gson;
        // "" or " 42 " returns false without parsing.
        if ((trimmed.startsWith("{") && trimmed.endsWith("}")) || (trimmed.startsWith("[") && trimmed.endsWith("]"))) {
            val gson = Gson()
            // Parsing checks the inside, and a JsonSyntaxException is caught below and turned into
            // false.
            val jsonElement = gson.fromJson(trimmed, JsonElement::class.java)
            jsonElement.isJsonObject || jsonElement.isJsonArray
        } else {
            false
        }
    } catch (e: JsonSyntaxException) {
        false
    }
}

/**
 * 仅判断String是否是JSON格式字符串（不用Json解析）
 */
fun String?.isLikelyJson(): Boolean {
    if (this == null) return false
    val trimmed = this.trim()
    // Only the outer characters are checked, so "{not json}" passes here while isJson rejects it.
    return (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
            (trimmed.startsWith("[") && trimmed.endsWith("]"))
}

/**
 * 移除每一行开头的空格
 */
fun String.removeStartBlank(): String {
    if (isEmpty()) return this
    val sb = StringBuilder()
    // lines() splits on \n, \r\n and \r, and each line is rejoined with \n, so "  a\r\n  b" gives
    // "a\nb".
    this.lines().forEach {
        sb.append("${it.trimStart()}\n")
    }
    // Strips only the \n added after the last line; "a\n" yields a trailing empty line, so it
    // stays "a\n".
    return sb.toString().removeSuffix("\n")
}

/**
 * @desc 清理多余的换行、空格
 */
fun String.cleanString(): String {
    if (this.isEmpty()) return this
    // Three passes in order: blank-line runs collapse to \r\n\n, &amp; becomes &, then any
    // non-newline whitespace run, \r included, becomes one space; "a\n\n\n b" → "a\r\n\n b" → "a
    // \n\n b".
    return this.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n")
        .replace("&amp;","&")
        .replace("[^\\S\\n]+".toRegex(), " ")
}

/** Plain form of [String.replaceBlankLeaveOne], as the profile rows call it. */
@JvmName("replaceBlankLeaveOneOf")
fun replaceBlankLeaveOne(text: String, delimiter: String): String = text.replaceBlankLeaveOne(delimiter)

/**
 * @desc 将连续空白及制表符、回车、换行替换为指定分隔符
 */
fun String.replaceBlankLeaveOne(delimiter: String): String {
    if (this.isEmpty()) return this
    // A newline delimiter keeps the line structure through cleanString instead of flattening it.
    if (delimiter == "\n") {
        return this.cleanString()
    }
    // Single spaces survive; two or more whitespace characters, or a lone tab, CR or LF, become
    // the delimiter, so "a  b\tc d" with "," gives "a,b,c d".
    return trim().replace("\\s{2,}|\t|\r|\n".toRegex(), delimiter)
}

/**
 * 删除所有空白字符，原先前面是空格的字符之前插入指定值
 */
fun String.replaceBlank(value: String = ""): String {
    val strList = this.toList()
    val stringBuilder = StringBuilder()
    strList.forEachIndexed { index, ch ->
        if (!ch.toString().isBlank() && index > 0 && strList[index - 1].toString() == " ") {
            stringBuilder.append(value).append(ch)
        } else if (!ch.toString().isBlank()) {
            stringBuilder.append(ch)
        }
    }
    return stringBuilder.toString()
}

/**
 * 将指定值中所有空格删除
 */
fun String.removeSpace(): String {
    return replace(" ", "")
}

/** Plain form of [String.genderToPlural], as the register and search pages call it. */
@JvmName("genderToPluralOf")
fun genderToPlural(gender: String): String = gender.genderToPlural()

/**
 *  将性别字符串转成复数形式，会替换提供的所有值
 */
fun String.genderToPlural(): String {
    // Exact match only; longer labels containing Trans fall through to the replacements.
    if (this == "Trans") {
        return "Trans Members"
    }
    // Couple is pluralized unconditionally, so "Couples" first becomes "Coupless" and the next
    // replace restores "Couples".
    return replace("Woman", "Women").replace("Man", "Men")
        .replace("Couple", "Couples").replace("Coupless", "Couples")
        .replace("Cougar", "Cougars").replace("Male", "Males")
        .replace("Female","Females")
}

/**
 *  将性别字符串转成复数形式，除了trans member
 */
fun String.privacyGenderToPlural(): String {
    return replace("Woman", "Women").replace("Man", "Men")
        .replace("Couple", "Couples").replace("Coupless", "Couples")
        .replace("Cougar", "Cougars").replace("Male", "Males")
        .replace("Female","Females")
}

/**
 *  将性别字符串转成单数形式，会替换提供的所有值
 */
fun String.genderToSingular(): String {
    return replace("Women", "Woman").replace("Men", "Man")
        .replace("Couples", "Couple")
        .replace("Female / Sugar Baby","Woman")
        .replace("Male / Sugar Daddy","Man")
}

/**
 *  将性别字符串转成不带大写形式，会替换提供的所有值
 */
fun String.genderToUnsigned(): String {
    // Trans-Women Trans-Men Non-Binary TGN身份
    return if (contains("Trans-Women") || contains("Trans-Men") || contains("Non-Binary")
        ||contains("Trans Women") || contains("Trans Men") || contains("Non Binary")
       || contains("Trans Man") || contains("Trans Woman")) {
        // Trans and non-binary labels take their own branch so they become transWomen, transMen or
        // nonBinary rather than hitting the generic Women/Men rules; hyphen and space spellings
        // map to the same token.
        replace("Trans-Women", "transWomen").replace("Trans Woman", "transWomen")
            .replace("Trans-Men", "transMen").replace("Non-Binary", "nonBinary")
            .replace("Trans Women", "transWomen").replace("Trans Men", "transMen")
            .replace("Trans Man", "transMen").replace("Non Binary", "nonBinary")
    } else {
        // Females and Males are replaced before Female and Male, so "Females" yields "woman", not
        // "womans".
        replace("Women", "woman").replace("Men", "man")
            .replace("Couples", "couple")
            .replace("Females","woman").replace("Female","woman")
            .replace("Males","man").replace("Male","man")
    }
}

/**
 *  将疾病名称转成简写形式
 */
fun String.disabilityAbbreviation(): String {
    return replace("HSV-1 (herpes type 1, usually cold sore)", "HSV-1 (O)")
        .replace("HSV-1 (herpes type 1, usually genital)", "HSV-1 (G)")
        .replace("HSV-2 (herpes type 2, usually cold sore)", "HSV-2 (O)")
        .replace("HSV-2 (herpes type 2, usually genital)", "HSV-2 (G)")
        .replace("Herpes (not sure which type)", "Herpes")
        .replace("HPV (human papillomavirus)", "HPV")
        .replace("HIV (human immunodeficiency virus)", "HIV")
}

/**
 * 判断String是否是空格
 */
fun String.isSpace(): Boolean {
    if (this.isEmpty()) {
        return true
    }
    for (i in 0 until this.length) {
        val ch = this[i]
        if (!ch.isWhitespace()) {
            return false
        }
    }
    return true
}

/**
 * 数字大于99则变成99+
 */
fun Int.formatNumIfGreaterThan99(needBlank: Boolean = false): String {
    // 0 gives an empty badge, 1..99 the number, anything else, negatives included, 99+; needBlank
    // adds a space even to the empty result.
    return when (this) {
        0 -> ""
        in 1..99 -> "$this"
        else -> "99+"
    } + if (needBlank) " " else ""
}

fun Int.numThousandthDivision(): String {
    // Grouping follows the default locale, e.g. 1234567 becomes 1,234,567 under an English locale.
    return String.format("%,d", this)
}

/**
 * @desc MD5加密 字母小写
 */
fun String.md5(): String {
    // toByteArray uses UTF-8, and the 16-byte digest becomes 32 lowercase hex characters via
    // hex().
    return MessageDigest.getInstance("MD5")
         .digest(this.toByteArray())
         .hex()
}

/**
 * @desc MD5加密 长度统一为32个字符
 */
fun String.md5Characters32(): String {
    // Signum 1 reads the digest as positive, and toString(16) drops leading zeros, so padStart
    // restores the 32-character width md5() gives directly.
    return BigInteger(1, MessageDigest.getInstance("MD5")
        .digest(this.toByteArray()))
        .toString(16).padStart(32, '0')
}

/**
 * @desc 字节数组转十六进制字符串
 */
fun ByteArray.hex(): String {
    // %02x on a Byte prints the unsigned value, so -1 becomes ff and 10 becomes 0a.
    return joinToString(separator = "") {
        "%02x".format(it)
    }
}

/**
 * 将字符串中的不换行空格(160)替换成普通空格
 */
fun String.replace160Space(): String {
    val charArray = this.toCharArray()
    charArray.forEachIndexed { i, c ->
        if (c == 160.toChar()) charArray[i] = 32.toChar()
    }
    return String(charArray)
}

/**
 * @desc 给链接添加动态后缀
 */
fun String.appendUrlSuffix(): String {
    val time = System.currentTimeMillis()
    // The last ?t= through the end is replaced, so repeated calls refresh the timestamp instead of
    // stacking.
    val index = lastIndexOf("?t=")
    return if (index >= 0) {
        replaceRange(index, length, "?t=$time")
    } else {
        "$this?t=$time"
    }
}

fun String.firstLetterUppercase(): String {
    // No earlier character is a letter, so replaceFirst hits this exact position: "1abc" gives
    // "1Abc".
    this.toCharArray().forEach {
        if (it.isLetter()) return replaceFirst(it, it.uppercaseChar())
    }
    return this
}

fun String.replaceMultipleLineFeedsWithOne(): String {
    // Same pattern as cleanString's first pass, without its entity and space passes.
    val pattern = Pattern.compile("(\r?\n(\\s*\r?\n)+)")
    val matcher = pattern.matcher(this)
    return matcher.replaceAll("\r\n\n")
}

fun String?.toIntExt(): Int {
    // Null, non-numeric or out-of-range text gives 0.
    return this?.toIntOrNull() ?: 0
}

fun String?.defaultStr(): String {
    return this ?: ""
}

fun String.underlineWithClickable(target: String, onClick: () -> Unit): CharSequence {
    val originalText: CharSequence = this
    val startIndex = originalText.indexOf(target)

    if (startIndex < 0) {
        return originalText
    } else {
        val spannableString = SpannableStringBuilder(originalText)
        // Marks every non-overlapping occurrence, all sharing one onClick; each search resumes
        // after the previous match, so "aa" in "aaa" marks only the first pair.
        var searchStartIndex = startIndex
        while (searchStartIndex >= 0) {
            val endIndex = searchStartIndex + target.length

            spannableString.setSpan(
                UnderlineSpan(),
                searchStartIndex,
                endIndex,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onClick()
                    }
                },
                searchStartIndex,
                endIndex,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            searchStartIndex = originalText.indexOf(target, searchStartIndex + target.length)
        }
        return spannableString
    }
}

fun TextView.displayUnderlineWithClickableText(fullText: String, targetText: String, onClick: () -> Unit) {
    this.text = fullText.underlineWithClickable(targetText, onClick)
    // ClickableSpan taps are only delivered with a LinkMovementMethod set on the view.
    movementMethod = LinkMovementMethod.getInstance()
}

fun String.addSymbol(): String {
    if (this.isEmpty()) return this
    // Empty input stays empty rather than becoming a pair of quotes.
    return "\"" + this +  "\""
}

fun TextView.addRegisteredFlag(content:String,underline: Boolean = false){
    // The flag is appended, so it spans content.length to the end, and the underline below covers
    // only the content.
    val ssb = SpannableStringBuilder(content + string(R.string.registered_flag))
    val flagStart = content.length
    val flagEnd: Int = ssb.length
    if (underline) {
        ssb.setSpan(UnderlineSpan(), 0, flagStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    ssb.setSpan(SuperscriptWithTopMarginSpan(2),flagStart,flagEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    ssb.setSpan(TextAppearanceSpan(BaseApplication.gContext, R.style.registered_text_style), flagStart, flagEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.text = ssb
}

fun TextView.editRegisteredFlag(content: String) {
    val ssb = SpannableStringBuilder(content)
    // content must contain the flag text, otherwise indexOf gives -1 and setSpan rejects the
    // range; only its first occurrence is styled.
    val flagStart = content.indexOf(string(R.string.registered_flag))
    val flagEnd = content.indexOf(string(R.string.registered_flag)) + string(R.string.registered_flag).length

    ssb.setSpan(SuperscriptWithTopMarginSpan(2), flagStart, flagEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    ssb.setSpan(TextAppearanceSpan(BaseApplication.gContext, R.style.registered_text_style), flagStart, flagEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    this.text = ssb
}

fun String.capitalizeFirstLetter(): String {
    // Unlike firstLetterUppercase, index 0 is uppercased even if it is no letter, so "1abc" stays
    // unchanged.
    if (this.isNullOrEmpty()) return this

    val firstChar = this[0].uppercaseChar()
    val restChars = this.substring(1)

    return firstChar + restChars
}
