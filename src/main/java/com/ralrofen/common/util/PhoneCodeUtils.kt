/*
 * Loads the phone-code list from the "phone_code.json" asset once, when the singleton is built,
 * and picks an entry for the current user or device region. The companion builds the one instance,
 * whose init block reads the asset through readFileFromAssets and parses it with Gson into
 * phoneCodeBeans. getLocalePhoneCodeBean then matches a country abbreviation against that list and
 * falls back to a United States entry.
 */
package com.ralrofen.common.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import java.io.BufferedReader
import java.io.InputStreamReader

class PhoneCodeUtils private constructor() {

    /**
     * The getter is renamed on the JVM so it does not clash with the signature of the explicit
     * getPhoneCodeBeans() function.
     */
    @get:JvmName("phoneCodeBeansValue")
    lateinit var phoneCodeBeans: MutableList<PhoneCodeEntity>

    init {
        try {
            // The anonymous TypeToken subclass keeps the generic list type at runtime, so Gson
            // builds PhoneCodeEntity elements instead of maps.
            val TOKEN = object : TypeToken<MutableList<PhoneCodeEntity>>() {}.type
            val gson = Gson()
            phoneCodeBeans = gson.fromJson(readFileFromAssets(BaseApplication.gContext, "phone_code.json"), TOKEN)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 读取assets中的文件
     * @param context
     * @param fileName
     * @return
     */
    private fun readFileFromAssets(context: Context, fileName: String): String {
        val sb = StringBuilder()
        var br: BufferedReader? = null
        var isr: InputStreamReader? = null
        try {
            isr = InputStreamReader(context.resources.assets.open(fileName))
            br = BufferedReader(isr)
            var line: String?
            while (br.readLine().also { line = it } != null) {
                sb.append(line)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // On any read error the text read so far is still returned, which may be an empty
            // string.
            try {
                br?.close()
                isr?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return sb.toString()
    }


    companion object {
        @Volatile
        private var mInstance = PhoneCodeUtils()

        fun getInstance(): PhoneCodeUtils {
            return mInstance
        }
    }


    fun getPhoneCodeBeans(): MutableList<PhoneCodeEntity> {
        // A non-empty result is the singleton's own mutable list, so caller edits change shared
        // state; the empty case returns a fresh list.
        return if (phoneCodeBeans.isNotEmpty()) {
            phoneCodeBeans
        } else ArrayList()
    }

    fun getLocalePhoneCodeBean(): PhoneCodeEntity {
        val selBean = PhoneCodeEntity()
        selBean.code = 1
        selBean.en = "United States"
        selBean.locale = "US"

        if (phoneCodeBeans.isEmpty()) {
            return selBean
        }
        val locale = BaseApplication.gContext.resources.configuration.locales[0]
        // A non-blank saved user country wins; otherwise the first device locale's country is
        // used. For example, a blank user value with device locale en_GB gives "GB".
        val countAbbr =
            if (UserManager.getInstance().user?.location?.countAbbr?.isNotBlank() == true) {
                UserManager.getInstance().user?.location?.countAbbr
            } else locale.country

        for (item in phoneCodeBeans) {
            // The match ignores case and the first hit wins, so "gb" matches an entry whose locale
            // is "GB".
            if (countAbbr.equals(item.locale, true)) {
                return item
            }
        }
        return selBean
    }
}
