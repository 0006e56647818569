/*
 * Keeps key-value data in one private SharedPreferences file named by the app_name string
 * resource, and offers typed reads, typed writes, removal, and values that expire after a
 * lifetime. Any key holding the USER_KEY marker is rewritten with the current user's id, so each
 * signed-in user gets separate entries. Writes are queued on one background thread, while reads
 * and removals run on the caller's thread. Expiring values are wrapped in SpSaveModel and stored
 * as JSON, then checked against the clock when read. The prefs field is set by initSp, or lazily
 * by mSpIsInit from BaseApplication, and every failing access tries that lazy setup again.
 */
package com.ralrofen.common.util

import android.content.Context
import android.content.SharedPreferences
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.R
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

object SharedPreferenceUtil {

    /**
     * 持久化储存
     */
    const val TIME_MAX: Long = Long.MAX_VALUE
    /**
     * These are millisecond lifetimes for putWithSaveTime; a day is 86,400,000 ms, which still
     * fits the Int arithmetic on the right-hand side.
     */
    const val TIME_DAY: Long = 1000 * 60 * 60 * 24
    const val TIME_HOUR: Long = 1000 * 60 * 60
    const val TIME_MINUTES: Long = 1000 * 60
    const val TIME_SECOND: Long = 1000
    const val DURATION_UNIT = 1000


    /**
     * Reading this before initSp or mSpIsInit has set it throws; put, remove and get catch that
     * and call mSpIsInit.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * With a single thread, queued writes run in the order put was called.
     */
    private val writeDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Marker substring in a key; it is replaced by the current user's id, or by an empty string
     * when no user is set.
     */
    private val USER_KEY by lazy { "(user_id)" }

    fun initSp(context: Context) {
        if (mSpIsInit()) return
        this.prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
    }

    /**
     * Returns whether prefs is usable, and as a side effect fills it from the application context
     * when that context is ready; mode 0 is MODE_PRIVATE.
     */
    private fun mSpIsInit() = when {
        ::prefs.isInitialized -> true
        BaseApplication.mAppContextIsInit() -> {
            prefs =
                BaseApplication.gContext.getSharedPreferences(
                    BaseApplication.gContext.getString(R.string.app_name),
                    0
                )
            true
        }
        !::prefs.isInitialized -> false
        else -> true
    }


    /**
     * SpSaveModel stamps currentTime with the time of this call, so the lifetime counts from the
     * write; for example, saveTime TIME_HOUR read two hours later gives the default.
     */
    fun <T> putWithSaveTime(k: String, value: T, saveTime: Long = TIME_MAX) {
        put(k,
            JsonUtil.toJson(
                SpSaveModel(
                    saveTime,
                    value
                )
            )
        )
    }

    fun <R> getWithSaveTime(k: String, defaultValue: R): R {
        val currentTtimeMillis = System.currentTimeMillis()
        // When the key is missing, this fallback is parsed instead; its saveTime equals now, so it
        // is never expired.
        val json =
            "{\"saveTime\":$currentTtimeMillis,\"value\":$defaultValue,\"currentTime\":$currentTtimeMillis}"
        val saved = get(k, json)
        val tempValue: R = defaultValue
        // Any parse or cast failure returns defaultValue.
        val result = try {
            val model = JsonUtil.fromJson(saved, SpSaveModel::class.java)
            if (isTimeOut(model.currentTime, model.saveTime)) {
                tempValue
            } else {
                model.value as R
            }
        } catch (e: Exception) {
            tempValue
        }
        return result
    }

    private fun isTimeOut(saveCurrentTime: Long, saveTime: Long): Boolean {
        // The value is expired once the elapsed ms exceed saveTime, e.g. stored at 1,000, saveTime
        // 500, now 1,600: 600 > 500.
        return System.currentTimeMillis() - saveCurrentTime > saveTime
    }


    @JvmStatic
    fun put(k: String, value: Any?, commit: Boolean = true) {
        var tempKey = k
        if (tempKey.contains(USER_KEY)) {
            tempKey = tempKey.replace(USER_KEY, UserManager.getInstance().user?.userId ?: "")
        }
        try {
            // The write runs on a single background thread, so put returns before it happens and an
            // immediate get may still see the old value; commit only blocks that coroutine.
            val editor = prefs.edit()
            // Only failures before launch, such as an unset prefs, reach the catch below; errors
            // inside the coroutine are not caught there.
            CoroutineScope(writeDispatcher).launch {
                // A null value falls to else and is stored as the string "null"; a Set is assumed
                // to hold Strings.
                when (value) {
                    is Int -> editor.putInt(tempKey, value.toInt())//Int
                    is String -> editor.putString(tempKey, value)//String
                    is Long -> editor.putLong(tempKey, value.toLong())//Long
                    is Boolean -> editor.putBoolean(
                        tempKey,
                        value
                    )//Boolean
                    is Float -> editor.putFloat(tempKey, value.toFloat())//Float
                    is Set<*> -> editor.putStringSet(tempKey, value as Set<String>)//Set<String>
                    else -> editor.putString(tempKey, value.toString())//String
                }
                // commit writes to disk synchronously on the write thread, while apply returns at
                // once and writes later.
                if (commit) {
                    editor.commit()
                } else {
                    editor.apply()
                }
            }
        } catch (e: Exception) {
            Flog.e("SharedPreferenceUtil Exception: ${e.message}")
            mSpIsInit()
        }
    }


    fun remove(k: String) {
        var tempKey = k
        if (tempKey.contains(USER_KEY)) {
            tempKey = tempKey.replace(USER_KEY, UserManager.getInstance().user?.userId ?: "")
        }
        try {
            val editor = prefs.edit()
            // This commits on the caller's thread, so it can run before an earlier put that is
            // still queued, and that put then restores the key.
            editor.remove(tempKey).commit()
        } catch (e: Exception) {
            Flog.e("SharedPreferenceUtil Exception: ${e.message}")
            mSpIsInit()
        }
    }

    /**
     * 得到保存数据的方法：我们根据默认值得到保存的数据的具体类型，然后调用相对于的方法获取值
     * 使用类型转换
     * @JvmStatic java静态方法
     */
    @JvmStatic
    operator fun <T> get(k: String, defaultValue: T): T {
        var tempKey = k
        if (tempKey.contains(USER_KEY)) {
            tempKey = tempKey.replace(USER_KEY, UserManager.getInstance().user?.userId ?: "")
        }
        var t: T = defaultValue
        try {
            // The stored type is chosen from defaultValue's runtime type, e.g. get("k", 0) uses
            // getInt; if the stored type differs, the platform getter throws and the default is
            // kept.
            t = when (defaultValue) {
                is Int -> {
                    prefs.getInt(tempKey, defaultValue) as T
                }
                is String -> {
                    prefs.getString(tempKey, defaultValue) as T
                }
                is Long -> {
                    prefs.getLong(tempKey, defaultValue) as T
                }
                is Boolean -> {
                    prefs.getBoolean(tempKey, defaultValue) as T
                }
                is Float -> {
                    prefs.getFloat(tempKey, defaultValue) as T
                }
                is Set<*> -> {
                    prefs.getStringSet(tempKey, defaultValue as Set<String>) as T
                }
                else -> {
                    prefs.getString(tempKey, defaultValue.toString()) as T
                }
            }
        } catch (e: Exception) {
            mSpIsInit()
        }
        return t
    }

}
