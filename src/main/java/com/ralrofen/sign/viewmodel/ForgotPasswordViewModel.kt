/*
 * Holds the state of the forgot-password flow: two navigation events as observable booleans, and
 * the email entered.
 */
package com.ralrofen.sign.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ForgotPasswordViewModel : ViewModel() {
  val nextPageEvent = MutableLiveData<Boolean>()

  val finishPageEvent = MutableLiveData<Boolean>()

  var currentEmail = ""

}
