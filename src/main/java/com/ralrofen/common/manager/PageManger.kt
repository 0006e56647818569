/*
 * Process-wide holder of observable navigation state: the selected main and sub page by name or by
 * index, and whether the conversation tab is shown, which starts as false.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData

class PageManger private constructor() {
    val mainPage = MutableLiveData<String>()
    companion object {
        const val KEY_MAIN_PAGE = "main_page"
        const val KEY_SUB_PAGE = "sub_page"

        @get:JvmName("instance")
        val instance: PageManger by lazy { PageManger() }
        fun getInstance() = instance
    }

    val subPage = MutableLiveData<String>()

    val subPageByIndex = MutableLiveData<Int>()

    val mainPageByIndex = MutableLiveData<Int>()
    val isConversationTab = MutableLiveData<Boolean>(false)
}
