/*
 * Holds the card list and an integer screen state, which starts at STATE_LOADING and is mirrored
 * into stateLiveData for observers.
 */
package model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.data.entity.ListUserEntity

class SparkViewModel : ViewModel() {

    companion object {
        const val STATE_UPLOAD_AVATAR = -1
        const val STATE_LOADING = 0
        const val STATE_LOADING_EMPTY = 1
        const val STATE_LOADING_ERROR = 2
        const val STATE_CARD = 3
        const val STATE_WAITING = 4
        const val STATE_LOCATION_PERMISSION = 5

        /**
         * 约会画廊
         */
        const val DATING_GALLERY_INDEX = 20
    }

    val cardList: MutableLiveData<List<ListUserEntity>> = MutableLiveData(arrayListOf())

    val stateLiveData = MutableLiveData<Int>(STATE_LOADING)

    /**
     * JvmName stops this setter from clashing on the JVM with setState below.
     */
    @set:JvmName("changeState")
    var state = STATE_LOADING
        set(value) {
            // The state is pushed only when it changes, so repeating a state does not re-notify
            // observers. Setting the LiveData value must happen on the main thread.
            if (value != field) {
                field = value
                stateLiveData.value = value
            }
        }

    fun setState(value: Int) { state = value }

    var pastNum: Int = 0

}
