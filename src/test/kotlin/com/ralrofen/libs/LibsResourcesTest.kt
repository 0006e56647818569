package com.ralrofen.libs

import android.widget.TextView
import com.ralrofen.libs.extend.addRegisteredFlag
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The resource join: a libs layout inflated from the app's res through UIHelper, and libs strings
 * read through libs.extend.string.
 */
@RunWith(RobolectricTestRunner::class)
class LibsResourcesTest {

    @Test
    fun loadingLayoutAndRegisteredFlagComeFromTheAppResources() {
        val root = UIHelper.inflate(BaseApplication.gContext, R.layout.libs_dialog_loading)
        val wait = root.findViewById<TextView>(R.id.tv_loading_wait)
        assertEquals("Please wait…", wait.text.toString())
        assertEquals("®", string(R.string.registered_flag))

        wait.addRegisteredFlag("Title")
        assertEquals("Title®", wait.text.toString())
    }
}
