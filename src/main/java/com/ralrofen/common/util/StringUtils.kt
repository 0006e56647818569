/*
 * Gives text helpers for display and ids: wording replacement and emoji stripping, each switched
 * on by a boolean resource, a substring counter, password-strength regex checks, and a room id
 * derived from two numeric user ids. Replacements are case-insensitive and chained, so each step
 * sees the text left by the previous one.
 */
package com.ralrofen.common.util

import com.ralrofen.common.R
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.md5
import java.util.regex.Pattern

object StringUtils {

    /**
     * The lists are mutable, so entries added at runtime are used by later deleteSugar calls.
     */
    val womanList = mutableListOf("sugar baby",
        "sugarbaby",
        "suger baby",
        "sugar babies",
        "sugar mommy",
        "sugar momma",
        "sugar mama",
        "sugar mummies",
        "sugar mommas",
        "sugar mamas",
        "sugarmummies",
        "sugarmommies",
        "sugarmamas"
    )

    val manList = mutableListOf("sugar daddy",
        "sugardaddy",
        "suger daddy",
        "sugar daddies",
        "sugardaddies")

    val sdmList = mutableListOf("SDM", "sugardaddymeet")

    fun deleteSugar(content: String?): String {
        if (content.isNullOrEmpty()) return ""
        var tempStr: String = content
        if (boolean__4(R.bool.app_need_pass_sugar_wording)) {
            tempStr = tempStr.replace("support@site-one.example", "support@site-two.example", true)
            // This runs before manList, so "sugardaddymeet" becomes "MEET" rather than "manmeet";
            // ignoring case, "sdm" inside any word is replaced too.
            sdmList.forEach {
                tempStr = tempStr.replace(it,
                    "MEET",
                    true)
            }
            // Longest first stops a shorter phrase from eating a longer one: "sugar mamas" becomes
            // "woman", not "womans" via "sugar mama".
            womanList.sortedByDescending { it.length }.forEach {
                tempStr = tempStr.replace(it,
                    "woman",
                    true)
            }
            manList.forEach {
                tempStr = tempStr.replace(it,
                    "man",
                    true)
            }

            // Cached replacements run last and so match against text already rewritten above.
            val replaceWords = ItemsCacheManager.getInstance().replaceWords
            val entries = replaceWords.entries.iterator()
            while (entries.hasNext()) {
                val next = entries.next()
                tempStr = tempStr.replace(next.key,
                    next.value,
                    true)
            }
        }
        return tempStr
    }

    /**
     * Does only the email and SDM steps of deleteSugar, and returns null for null input instead of
     * an empty string.
     */
    fun replaceSugarEmail(content: String?): String? {
        if (boolean__4(R.bool.app_need_pass_sugar_wording)) {
            var tempStr = content?.replace("support@site-one.example",
                "support@site-two.example",
                true)
            sdmList.forEach {
                tempStr = tempStr?.replace(it,
                    "MEET",
                    true)
            }
            return tempStr
        }

        return content
    }

    const val emojiPattern =
        "(?:[\uD83C\uDF00-\uD83D\uDDFF]|[\uD83E\uDD00-\uD83E\uDDFF]|" +
                "[\uD83D\uDE00-\uD83D\uDE4F]|[\uD83D\uDE80-\uD83D\uDEFF]|" +
                "[\u2600-\u26FF]\uFE0F?|[\u2700-\u27BF]\uFE0F?|\u24C2\uFE0F?|" +
                "[\uD83C\uDDE6-\uD83C\uDDFF]{1,2}|[\uD83C\uDD70\uD83C\uDD71\uD83C\uDD7E\uD83C\uDD7F\uD83C\uDD8E\uD83C\uDD91-\uD83C\uDD9A]\uFE0F?|" +
                "[#*0-9]\uFE0F?\u20E3|[\u2194-\u2199\u21A9-\u21AA]\uFE0F?|[\u2B05-\u2B07\u2B1B\u2B1C\u2B50\u2B55]\uFE0F?|" +
                "[\u2934\u2935]\uFE0F?|[\u3030\u303D]\uFE0F?|[\u3297\u3299]\uFE0F?|" +
                "[\uD83C\uDE01\uD83C\uDE02\uD83C\uDE1A\uD83C\uDE2F\uD83C\uDE32-\uD83C\uDE3A\uD83C\uDE50\uD83C\uDE51]\uFE0F?|" +
                "[\u203C\u2049]\uFE0F?|[\u25AA\u25AB\u25B6\u25C0\u25FB-\u25FE]\uFE0F?|" +
                "[\u00A9\u00AE]\uFE0F?|[\u2122\u2139]\uFE0F?|\uD83C\uDC04\uFE0F?|\uD83C\uDCCF\uFE0F?|" +
                "[\u231A\u231B\u2328\u23CF\u23E9-\u23F3\u23F8-\u23FA]\uFE0F?)"

    /**
     * 去除emoji表情
     */
    fun deleteEmoji(content: String?): String {
        if (content.isNullOrEmpty()) return ""
        return if (boolean__4(R.bool.need_remove_emoji)) {
            // The regex is compiled again on every call.
            val regex = Regex(emojiPattern)
            content.replace(regex, "")
        } else {
            content.toString()
        }
    }

    fun getStringCount(source: String, temp: String): Int {
        if (source.isEmpty() || temp.isEmpty()) return 0
        // Counts non-overlapping matches from the removed length, e.g. source "aaaa", temp "aa":
        // (4 - 0) / 2 = 2.
        return (source.length - source.replace(temp, "").length) / temp.length
    }


    /**
     * Needs at least 6 characters with an uppercase letter, a lowercase letter, a digit and a
     * non-word character; underscore is a word character, so it does not count.
     */
    const val strongPwdPattern = """^(?=.{6,})(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])(?=.*\W).*$"""

    /**
     * Needs at least 6 characters and any two of the four character classes.
     */
    const val mediumPwdPattern =
        """^(?=.{6,})(((?=.*[A-Z])(?=.*[a-z]))|((?=.*[A-Z])(?=.*[0-9]))|((?=.*[a-z])(?=.*[0-9]))|((?=.*[a-z])(?=.*\W))|((?=.*[0-9])(?=.*\W))|((?=.*[A-Z])(?=.*\W))).*$"""


    fun isStrongPwd(data: String): Boolean {
        return Pattern.matches(strongPwdPattern, data)
    }

    fun isMediumPwd(data: String): Boolean {
        return Pattern.matches(mediumPwdPattern, data)
    }

    fun generateRoomId(selfId: String?, uId: String?): String {
        val tempSelfId = selfId ?: ""
        val tempUid = uId ?: ""
        // Sorting numerically gives the same id for either argument order, e.g. (42, 7) and (7,
        // 42) both hash "7:42"; digits beyond Int range make parseInt throw.
        if (tempSelfId.myIsDigitsOnly() && tempUid.myIsDigitsOnly()) {
            return mutableListOf(Integer.parseInt(tempSelfId), Integer.parseInt(tempUid))
                .sorted().joinToString(":").md5()
        }

        return ""
    }

}
