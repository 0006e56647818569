/*
 * Holds state shared by the test screens of one activity: test type, current page path, score and
 * isAnswer flag.
 */
package com.ralrofen.module_center.millionairetest

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MillionaireTestViewModel : ViewModel() {
    var type = MutableLiveData<Int>()
    var currentPage= MutableLiveData<String>()
    var score= MutableLiveData<Double>()
    var isAnswer = MutableLiveData<Boolean>()
}
