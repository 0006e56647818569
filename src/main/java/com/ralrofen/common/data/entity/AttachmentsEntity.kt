/*
 * Carries one attachment record that Gson maps from JSON and that can pass between Android
 * components as Serializable or as Parcelable. writeToParcel writes the fields one by one, and
 * CREATOR reads them back through the secondary constructor. Both must keep the same order and
 * types.
 */
package com.ralrofen.common.data.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AttachmentsEntity(
    @SerializedName("created")
    var created: Int = 0,
    @SerializedName("duration")
    var duration: Int = 0,
    @SerializedName("height")
    var hright: Int = 0,
    @SerializedName("id")
    var AttId: Long = 0L,
    @SerializedName("status")
    var status: Int = 0,
    @SerializedName("type")
    var type: Int = 0,
    @SerializedName("url")
    var url: String = "",
    @SerializedName("width")
    var width: Int = 0,
    @SerializedName("path")
    var path: String = ""
) : Parcelable, Serializable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; a null string read back becomes
     * empty rather than null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readInt(),
        parcel.readString().orEmpty()
    )

    /**
     * Changing this order or a type without changing the constructor shifts every later field on
     * read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(created)
        parcel.writeInt(duration)
        parcel.writeInt(hright)
        parcel.writeLong(AttId)
        parcel.writeInt(status)
        parcel.writeInt(type)
        parcel.writeString(url)
        parcel.writeInt(width)
        parcel.writeString(path)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion, named CREATOR, to rebuild instances and arrays from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AttachmentsEntity> {
        override fun createFromParcel(parcel: Parcel): AttachmentsEntity {
            return AttachmentsEntity(parcel)
        }

        override fun newArray(size: Int): Array<AttachmentsEntity?> {
            return arrayOfNulls(size)
        }
    }

}
