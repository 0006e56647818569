/*
 * Pairs an attachment id with a URL, and lets it pass between Android components as Serializable
 * or as Parcelable.
 */
package com.ralrofen.common.data.entity

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class SocialBadgesAttachmentEntity (
        val attach_id   : String,
        val url         : String
):  Serializable,
    Parcelable
{

    /* 파셀 사용을 위한 코드 추가 ***********************************************/
    constructor (parcel : Parcel) :
            this(parcel.readString() ?: "",
                 parcel.readString() ?: "")

    // Writes attach_id then url, the same order the Parcel constructor reads them back, so both
    // sides must change together.
    override fun writeToParcel(parcel          : Parcel,
                               flags           : Int) {
        parcel.writeString(attach_id)
        parcel.writeString(url)
    }

    override fun describeContents(): Int = 0

    // Android finds this companion by the name CREATOR to rebuild instances from a Parcel.
    companion object CREATOR : Parcelable.Creator<SocialBadgesAttachmentEntity> {

        override fun newArray(size: Int): Array<SocialBadgesAttachmentEntity?>  = arrayOfNulls(size)

        /**
         * A null string read from the Parcel becomes "" in the constructor.
         */
        override fun createFromParcel (parcel: Parcel): SocialBadgesAttachmentEntity  = SocialBadgesAttachmentEntity(parcel)
    }
}
