/*
 * Turns epoch timestamps, Date values, second counts and birth dates into display text and yes/no
 * checks: relative "ago" strings, labels that drop the year or the date when the value falls in
 * the current year or on today, clock-style durations, ages, and a sign entry looked up in the
 * shared TypeConfig list. Every formatter is a SimpleDateFormat built once with Locale.US and the
 * device's default time zone, then reused by each call. Several methods read values below
 * 10000000000 as seconds and multiply them by 1000 before comparing with
 * System.currentTimeMillis().
 */
package com.ralrofen.common.util

import android.annotation.SuppressLint
import android.net.ParseException
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Suppress("unused")
object DateUtils {
    /**
     * Durations in milliseconds. They are var, so reassigning one changes every relative-time
     * method below, but ONE_DAY_TIME and the longer ones are computed from ONE_HOUR_TIME only
     * once, when the object is initialised.
     */
    var ONE_MIN_TIME = 60 * 1000.toLong()
    var ONE_HOUR_TIME = 60 * 60 * 1000.toLong()
    var ONE_DAY_TIME = 24 * ONE_HOUR_TIME
    var ONE_WEEK_TIME = 7 * ONE_DAY_TIME
    /**
     * A month is counted as four weeks, 28 days, so getBeforeTime reports "1 month ago" from day
     * 28 and "3+ months ago" from day 112.
     */
    var ONE_MONTH_TIME = 4 * ONE_WEEK_TIME

    /**
     * The quoted 'Z' is a literal character, not a zone offset, so this pattern carries no zone
     * information and uses the device's default time zone.
     */
    var time_format_time_zone = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    private val format: DateFormat = SimpleDateFormat(time_format_time_zone, Locale.US)

    private const val time_format1: String = "HH:mm"
    private const val time_format2: String = "HH:mm"
    private const val time_format3: String = "HH:mm"
    private const val time_format4: String = "MM/dd HH:mm"
    private const val time_format5: String = "MM/dd/yy HH:mm"
    private const val time_format6: String = "MM/dd/yy hh:mm aa"
    private const val time_format7: String = "yyyy-MM-dd HH:mm:ss"
    private const val time_format8: String = "HH:mm yyyy/MM/dd"
    private const val time_format9: String = "MM/dd/yyyy"
    private const val time_format12: String = "M/d, yyyy h:mm a"
    private const val time_format13: String = "yyyy-MM-dd"
    private const val messageTimeFormat="MM/dd/yyyy h:mm aa"
    private const val messageTimeFormatElse="MM/dd h:mm aa"
    private const val matchExpiredTimeFormat="MMM dd"
    private const val newMessageTimeFormat="MMM dd, yyyy h:mm aa"
    private const val newMessageTimeFormatElse="MMM dd, h:mm aa"
    private const val messageMatchTimeFormat="MM/dd/yyyy"
    private const val paymentSubscriptionTimeFormat="MM/dd/yyyy"

    /**
     * Locale.US keeps month names and AM/PM markers in English whatever the device language is.
     */
    private val sdf1: SimpleDateFormat = SimpleDateFormat(time_format1, Locale.US)
    private val sdf2: SimpleDateFormat = SimpleDateFormat(time_format2, Locale.US)
    private val sdf3: SimpleDateFormat = SimpleDateFormat(time_format3, Locale.US)
    private val sdf4: SimpleDateFormat = SimpleDateFormat(time_format4, Locale.US)
    private val sdf5: SimpleDateFormat = SimpleDateFormat(time_format5, Locale.US)
    private val sdf6: SimpleDateFormat = SimpleDateFormat(time_format6, Locale.US)
    private val sdf7: SimpleDateFormat = SimpleDateFormat(time_format7, Locale.US)
    private val sdf8: SimpleDateFormat = SimpleDateFormat(time_format8, Locale.US)
    private val sdf9: SimpleDateFormat = SimpleDateFormat(time_format9, Locale.US)
    private val sdf12: SimpleDateFormat = SimpleDateFormat(time_format12, Locale.US)
    private val sdf13: SimpleDateFormat = SimpleDateFormat(time_format13, Locale.US)
    private val sdfMessageFormat = SimpleDateFormat(messageTimeFormat, Locale.US)
    private val sdfMessageFormatElse=SimpleDateFormat(messageTimeFormatElse, Locale.US)
    private val matchExpiredFormat=SimpleDateFormat(matchExpiredTimeFormat,Locale.US)
    private val newSdfMessageFormat=SimpleDateFormat(newMessageTimeFormat, Locale.US)
    private val newSdfMessageFormatElse=SimpleDateFormat(newMessageTimeFormatElse,Locale.US)
    private val sdfMatchMessageFormat= SimpleDateFormat(messageMatchTimeFormat,Locale.US)
    private val sdfSubscriptionFormat= SimpleDateFormat(paymentSubscriptionTimeFormat,Locale.US)
    private val time_format14: String="MM/dd/yyyy"
    private val sdf14: SimpleDateFormat=SimpleDateFormat(time_format14,Locale.US)
    //Sep 5, 2019
    private val time_format15: String="MMM d, yyyy"
    private val sdf15: SimpleDateFormat=SimpleDateFormat(time_format15,Locale.US)
    private val time_format16: String="MMM d"
    private val sdf16: SimpleDateFormat=SimpleDateFormat(time_format16,Locale.US)
    private val time_format17: String="h:mm aa"
    private val sdf17: SimpleDateFormat=SimpleDateFormat(time_format17,Locale.US)
    private val time_format18: String="MM/dd"
    private val sdf18: SimpleDateFormat=SimpleDateFormat(time_format18,Locale.US)

    /**
     * Takes epoch milliseconds, with no seconds conversion, and prints two-digit month and day
     * with a four-digit year.
     */
    fun getSimpleDate(time: Long): String {
        val date = Date(time)
        return sdf9.format(date)
    }

    /**
     * Values below 10000000000 are read as seconds, so 1234567890 becomes 1234567890000 ms. Any
     * timespan under two minutes, including a future timestamp with a negative span, gives "1
     * minute ago". Each counted branch divides with truncation: a span of 150 minutes gives 150/60
     * = 2, so "2 hours ago", while 90 minutes gives "1 hour ago".
     */
    fun getBeforeTime(time: Long): String {
        val timespan = System.currentTimeMillis() - if (time < 10000000000L) { time * 1000 } else { time }
        getTimeMillisBeforeYear(1)
        if (timespan < 2 * ONE_MIN_TIME) {
            return "1 minute ago"
        } else if (timespan < ONE_HOUR_TIME) {
            return "" + timespan / ONE_MIN_TIME + " minutes ago"
        } else if (timespan < 2 * ONE_HOUR_TIME) {
            return "1 hour ago"
        } else if (timespan < ONE_DAY_TIME) {
            return "" + timespan / ONE_HOUR_TIME + " hours ago"
        } else if (timespan < 2 * ONE_DAY_TIME) {
            return "1 day ago"
        } else if (timespan < ONE_WEEK_TIME) {
            return "" + timespan / ONE_DAY_TIME + " days ago"
        } else if (timespan < 2 * ONE_WEEK_TIME) {
            return "1 week ago"
        } else if (timespan < ONE_MONTH_TIME) {
            return "" + timespan / ONE_WEEK_TIME + " weeks ago"
        } else if (timespan < 2 * ONE_MONTH_TIME) {
            return "1 month ago"
        } else if (timespan < 4 * ONE_MONTH_TIME) {
            return "" + timespan / ONE_MONTH_TIME + " months ago"
        }
        return "3+ months ago"
    }

    /**
     * If formatting throws, the stack trace is printed and an empty string is returned.
     */
    fun matchMessageTime(data: Date): String {
        var value="";
        try {
            value=sdfMatchMessageFormat.format(data)
        }catch (e:Exception){
            e.printStackTrace()
        }
        return value;
    }

    /**
     * Uses the "MMM d, yyyy" formatter, with an English short month name and an unpadded day. It
     * returns an empty string if formatting throws.
     */
    fun paymentSubscriptionTime(data:Date):String
    {
        var value=""
        try {
            value=sdf15.format(data)
        }catch (e:Exception){
            e.printStackTrace()
        }
        return value;
    }

    /**
     * A date on today's calendar day shows only "h:mm aa". A date in an earlier year gets the full
     * pattern with the year. Any other date, including one in a later year, shows month and day
     * without the year. A null date gives an empty string.
     */
    fun transformMessageTime(date: Date?):String
    {
        if(date==null) return ""
        val nd = Calendar.getInstance()
        val od= Calendar.getInstance()
        od.time=date
        try {
            if(nd.get(Calendar.YEAR)==od.get(Calendar.YEAR)&&nd.get(Calendar.MONTH)==od.get(Calendar.MONTH)&&nd.get(Calendar.DAY_OF_MONTH)==od.get(Calendar.DAY_OF_MONTH))
            {
                return sdf17.format(date)
            } else if(od.get(Calendar.YEAR)<nd.get(Calendar.YEAR)){
                return sdfMessageFormat.format(date)
            }
            return sdfMessageFormatElse.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

       return ""
    }

    /**
     * Calendar.add steps back whole calendar years, so leap years and month lengths are handled,
     * which subtracting a fixed count of milliseconds would not do.
     */
    fun getTimeMillisBeforeYear(num: Int): Long {
        val now = Calendar.getInstance()
        now.add(Calendar.YEAR, -num)
        val date = now.time
        return date.time
    }

    /**
     * The month is 1-based (12 means December) because monthNow adds 1 to Calendar's 0-based
     * month. For a birthday in month 6 on day 15, checked in month 6 on day 10, the year
     * difference is reduced by one because that birthday has not come yet this year.
     */
    fun getAge(year: Int, month: Int, day: Int): Int {
        var age: Int
        val cal = Calendar.getInstance()
        val yearNow = cal[Calendar.YEAR]
        val monthNow = cal[Calendar.MONTH] + 1
        val dayOfMonthNow = cal[Calendar.DAY_OF_MONTH]
        age = yearNow - year
        if (monthNow <= month) {
            if (monthNow == month) {
                if (dayOfMonthNow < day) age--
            } else {
                age--
            }
        }
        return age
    }

    @SuppressLint("DefaultLocale")
    fun getPastTimeForNotification(time: Long): String {
        val timespan = System.currentTimeMillis() - if (time < 10000000000L){ time * 1000} else{ time}
        return if (timespan < ONE_MIN_TIME){" just now"} else if (timespan < ONE_HOUR_TIME) {
            if (timespan / ONE_MIN_TIME > 1){" ${timespan / ONE_MIN_TIME} minutes ago"} else { "${timespan / ONE_MIN_TIME} minute ago" }
        } else if (timespan < ONE_DAY_TIME) {
            if (timespan / ONE_HOUR_TIME > 1){" ${timespan / ONE_HOUR_TIME} hours ago"} else { "${timespan / ONE_HOUR_TIME} hour ago" }
        } else if (timespan < 30 * ONE_DAY_TIME) {
            if (timespan / (ONE_DAY_TIME) > 1){" ${timespan / (ONE_DAY_TIME)} days ago"} else { "${timespan / (ONE_DAY_TIME)} day ago" }
        } else{ "1 month ago"}
    }

    @SuppressLint("DefaultLocale")
    fun getPastTimeForViewMe(time: Long): String {
        val timespan = System.currentTimeMillis() - if (time < 10000000000L){ time * 1000} else{ time}
        return if (timespan < ONE_HOUR_TIME){ if (timespan / ONE_MIN_TIME > 1){" ${timespan / ONE_MIN_TIME} minutes ago"} else { "${timespan / ONE_MIN_TIME} minute ago" } }
        else if (timespan < ONE_DAY_TIME){ if (timespan / ONE_HOUR_TIME > 1){" ${timespan / ONE_HOUR_TIME} hours ago"} else { "${timespan / ONE_HOUR_TIME} hour ago" } }
        else if (timespan < 30 * ONE_DAY_TIME){ if (timespan / (ONE_DAY_TIME) > 1){" ${timespan / (ONE_DAY_TIME)} days ago" } else { "${timespan / (ONE_DAY_TIME)} day ago"} }
        else{ " 30 days ago"}
    }

    /**
     * Both values are moved to midnight in the default time zone, so they compare equal only when
     * they fall on the same local calendar day. The timestamp is taken as milliseconds.
     */
    fun isToday(timestamp: Long): Boolean {
        val c = Calendar.getInstance()
        clearCalendar(c, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
        val today = c.timeInMillis
        c.timeInMillis = timestamp
        clearCalendar(c, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
        return today == c.timeInMillis
    }

    /**
     * Sets each listed field to 0 and leaves Calendar to recompute its time value the next time it
     * is read.
     */
    private fun clearCalendar(c: Calendar, vararg fields: Int) {
        for (field in fields) {
            c[field] = 0
        }
    }


    /**
     * Takes epoch milliseconds and prints them as "yyyy-MM-dd" in the default time zone.
     */
    fun timeStampToString(timestamp: Long): String {
        val date=Date(timestamp)
        return sdf13.format(date)

    }
    /**
     * Parses the text and prints it back in the same "yyyy-MM-dd" pattern. Because
     * SimpleDateFormat is lenient by default, month 13 rolls over into January of the next year.
     * Unparseable text throws java.text.ParseException to the caller.
     */
    fun formatBirthdayTime(time:String): String {
        return sdf13.format(sdf13.parse(time))

    }
    fun timeToMdyString(timestamp: Long): String {
        val date=Date(timestamp)
        return sdf14.format(date)
    }
    /**
     * Gives the same MM/dd/yyyy text as timeToMdyString, through a different formatter instance.
     */
    fun timeStampToStringSdf14(timestamp: Long): String {
        return sdfMatchMessageFormat.format(Date(timestamp))
    }
    fun timeMessageFormatElse(timestamp: Long): String {
        return sdfMessageFormatElse.format(Date(timestamp))
    }

    /**
     * Under one hour the result is "mm:ss", so 3599 gives "59:59". From one hour up, hours are
     * added: 3725 gives minute 62, then hour 1, minute 2 and second 3725 - 3600 - 120 = 5, so
     * "01:02:05". At 100 hours or more the result is capped at "99:59:59". Zero or a negative
     * input gives "00:00".
     */
    fun secToTime(timeSec: Int): String {
        val minToSec = 60
        val hourToMin = 60
        var hour = 0
        var minute = 0
        var second = 0
        if (timeSec <= 0) return "00:00" else {
            minute = timeSec / minToSec
            if (minute < hourToMin) {
                second = timeSec % minToSec
                return unitFormat(minute) + ":" + unitFormat(second)
            } else {
                hour = minute / hourToMin
                if (hour > 99) return "99:59:59"
                minute %= hourToMin
                second = timeSec - hour * 3600 - minute * 60
                return unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second)
            }
        }
    }

    /**
     * Zero-pads 0 to 9 to two digits and leaves other values unchanged. It always returns a
     * non-null string despite the nullable type.
     */
    private fun unitFormat(i: Int): String? {
        var retStr: String? = null
        if (i >= 0 && i < 10) retStr = "0" + Integer.toString(i) else retStr = "" + i
        return retStr
    }

    /**
     * True only when the timestamp is strictly more than one hour in the past, so future
     * timestamps give false.
     */
    fun isOneHourBefore(time: Long): Boolean {
        return System.currentTimeMillis() - if (time < 10000000000L){ time * 1000} else{ time} > ONE_HOUR_TIME
    }

    fun isOneDayBefore(time: Long): Boolean {
        return System.currentTimeMillis() - if (time < 10000000000L){ time * 1000} else{ time} > ONE_DAY_TIME
    }

    /**
     * True only when the timestamp is in the past and strictly less than xDays days ago. When
     * xDays is zero or negative the result is always false.
     */
    fun isInXDays(time: Long, xDays : Int): Boolean {
        val delta = System.currentTimeMillis() - if (time < 10000000000L){ time * 1000} else{ time}
        return delta > 0 && delta < ONE_DAY_TIME * xDays
    }

    /**
     * The timestamp is taken as milliseconds. A time from today shows only the clock time, one
     * from earlier in the current year shows "MM/dd", and one from any other year shows
     * "MM/dd/yyyy".
     */
    fun getConversationTime(timestamp: Long): String {
        val date=Date(timestamp)
        return if(isThisTime(timestamp,"yyyy"))
        {
            if(isThisTime(timestamp,"MMM d")){
                sdf17.format(date)
            } else {
                sdf18.format(date)
            }
        } else {
            sdf14.format(date)
        }
    }
    /**
     * The current year gets "MMM dd" without a year. Any other year gets "MMM d, yyyy".
     */
    fun getConversationTimeOnlyDay(timestamp: Long): String {
        val date=Date(timestamp)
        if(isThisTime(timestamp,"yyyy"))
        {
            return  matchExpiredFormat.format(date);
        }

        return sdf15.format(date)
    }

    /**
     * Formats both the timestamp and now with the given pattern and compares the two strings. With
     * "MMM d" this means the same month and day, so callers check the year first. A new formatter
     * is built on each call, using the default locale.
     */
    private fun isThisTime(time: Long, pattern: String): Boolean {
        val date = Date(time)
        val sdf = SimpleDateFormat(pattern)
        val param = sdf.format(date)
        val now = sdf.format(Date())
        return param == now
    }
    /**
     * The month is 1-based and the day is not checked. A month outside 1 to 12 falls back to
     * "Aries". The whole list is scanned and the last entry whose value matches wins. If none
     * matches, the result is null.
     */
    fun getAstrologicalSign(month: Int, day: Int): TypeEntity? {
        var tempShortBurth = ""
        when (month) {
            1 -> tempShortBurth = if (day < 20) "Capricorn" else "Aquarius"
            2 -> tempShortBurth = if (day < 19) "Aquarius" else "Pisces"
            3 -> tempShortBurth = if (day < 21) "Pisces" else "Aries"
            4 -> tempShortBurth = if (day < 20) "Aries" else "Taurus"
            5 -> tempShortBurth = if (day < 21) "Taurus" else "Gemini"
            6 -> tempShortBurth = if (day < 22) "Gemini" else "Cancer"
            7 -> tempShortBurth = if (day < 23) "Cancer" else "Leo"
            8 -> tempShortBurth = if (day < 23) "Leo" else "Virgo"
            9 -> tempShortBurth = if (day < 24) "Virgo" else "Libra"
            10 -> tempShortBurth = if (day < 24) "Libra" else "Scorpio"
            11 -> tempShortBurth = if (day < 22) "Scorpio" else "Sagittarius"
            12 -> tempShortBurth = if (day < 22) "Sagittarius" else "Capricorn"
            else -> {
                tempShortBurth = "Aries"
            }
        }
        val typeSignList = TypeConfig.getInstance().typeSign.data
        var typeSign: TypeEntity? = null
        for (entity in typeSignList) {
            if (entity.value.equals(tempShortBurth)) {
                typeSign = entity
            }
        }
        return typeSign
    }

    /**
     * True when the timestamp, after the seconds conversion, is strictly earlier than now.
     */
    fun isBeforeTime(time: Long): Boolean {
        val curTime = System.currentTimeMillis()
        val allTime = if (time < 10000000000L) {
            time * 1000
        } else {
            time
        }
        return if (allTime < curTime) {
            true
        } else false
    }

    /**
     * The cutoff is seven calendar days back through Calendar, not a fixed millisecond count. Both
     * sides are cut to whole seconds before the strict comparison, so a timestamp in the same
     * second as the cutoff counts as not old.
     */
    fun isTimestampWeekOld(timestamp: Long): Boolean {
        val calendar: Calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, -7)
        val weekAgo: Long = calendar.time.time / 1000
        val inputTime = if (timestamp < 10000000000L) {
            timestamp * 1000
        } else {
            timestamp
        }
        val date = Date(inputTime)
        val dateTimestamp: Long = date.time / 1000
        return dateTimestamp < weekAgo
    }




}
