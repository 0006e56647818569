/*
 * Holds a ProfileViewUpdateHelper in LiveData, shared so StuffInfoDialog can refresh its parent
 * fragment's profile view.
 */
package com.ralrofen.user.infoStuff

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.user.infoStuff.helper.ProfileViewUpdateHelper

class StuffDataViewModel: ViewModel() {
    var uiHelperLiveData: MutableLiveData<ProfileViewUpdateHelper> = MutableLiveData()
}
