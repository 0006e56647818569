/*
 * Holds phone-login state as LiveData: the verification step, starting at 0, plus the phone
 * number, country code and key.
 */
package com.ralrofen.sign.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class LoginWithPhoneViewModel : ViewModel() {

    var verifyStep = MutableLiveData(0)
    var phoneNumber = MutableLiveData("")
    var countryCode = MutableLiveData("")

    var verifyKey = MutableLiveData("")
}
