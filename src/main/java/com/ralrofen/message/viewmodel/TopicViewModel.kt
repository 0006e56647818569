/*
 * Holds the topic tab indicator position as LiveData, unset at first.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class TopicViewModel: ViewModel() {
    val topicTabIndicatorPosition = MutableLiveData<Int>()
}
