/*
 * Shares sign-up data between screens as LiveData (a string pair, an email, a next-step string and
 * gallery photos), plus a plain string map whose changes nobody observes.
 */
package com.ralrofen.sign.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralrofen.common.widget.gallery.GalleryModel

class RegisterParamViewModel : ViewModel() {

    var registerParam = MutableLiveData<Pair<String, String>>()

    var registerEmailParam = MutableLiveData<String>()

    var registerNext = MutableLiveData<String>()

    var photosParam = MutableLiveData<List<GalleryModel>>()


    var signUpParamsMap = hashMapOf<String, String>()
}
