/*
 * Holds the setting screens' shared observable state: title, done text and enabled flag, current
 * page route, and registration origin flag.
 */
package com.ralrofen.setting.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SettingViewModel : ViewModel() {
    var title = MutableLiveData<String>()
    var doneText = MutableLiveData<String>()
    var currentPage = MutableLiveData<String>()
    var doneEnabled = MutableLiveData<Boolean>()
    var isFormRegistry = MutableLiveData<Boolean>()// if from register page
}
