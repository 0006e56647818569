/*
 * Describes one image or video asset that can be passed on as a Parcel or through Java
 * serialization. writeToParcel and the Parcel constructor move the same thirteen fields in the
 * same order, and the shorter constructors fill the fields they don't take with zeros, empty
 * strings and nulls. Equality and hashing look only at id, path and type.
 */
package com.ralrofen.libs.gallery.entity

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

class AssetEntity(
    /**
     * 图片或视频Id
     */
    val id: Long,
    var path: String,
    val duration: Long,
    val createDt: Long,
    var width: Int,
    var height: Int,
    val type: Int,
    val displayName: String,
    val modifiedDate: Long,
    val orientation: Int,
    var lat: Double? = null,
    var lng: Double? = null,
    val mimeType: String? = null
) : Parcelable, Serializable {

    /**
     * Reads in exactly the order writeToParcel writes. A null path or displayName becomes an empty
     * string, while mimeType stays nullable.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readInt(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString()
    )

    constructor(type: Int, id: Long) : this(id, "",0L, 0L, 0,0,type, "", 0L, 0, null, null)

    /**
     * Path-based entities get type -1, so they are equal only to other entities of type -1 with
     * the same id and path.
     */
    constructor(path: String) : this(0L, path,0L, 0L, 0,0,-1,"",0L, 0, null, null)

    constructor(id: Long, path: String) : this(id, path,0L, 0L, 0,0,-1,"",0L, 0, null, null)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AssetEntity
        if (id != other.id) return false
        if (path != other.path) return false
        if (type != other.type) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + type
        return result
    }

    /**
     * For example, 125000 ms is 125 s and gives "02:05". Minutes are not wrapped into hours, so
     * 3725 s gives "62:05", and anything under one second gives an empty string.
     */
    fun getReformatDuration(): String {
        val timeSeconds = (duration / 1000L)
        if (timeSeconds <= 0L) return ""
        val reformatMin = (timeSeconds / 60).let {
            if (it < 10) "0$it" else "$it"
        }
        val reformatSecond = (timeSeconds % 60).let {
            if (it < 10) "0$it" else "$it"
        }
        return "$reformatMin:$reformatSecond"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(path)
        parcel.writeLong(duration)
        parcel.writeLong(createDt)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(type)
        parcel.writeString(displayName)
        parcel.writeLong(modifiedDate)
        parcel.writeInt(orientation)
        parcel.writeValue(lat)
        parcel.writeValue(lng)
        parcel.writeString(mimeType)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up a static field by that name to
     * rebuild Parcelable objects.
     */
    companion object CREATOR : Parcelable.Creator<AssetEntity> {
        override fun createFromParcel(parcel: Parcel): AssetEntity {
            return AssetEntity(parcel)
        }

        override fun newArray(size: Int): Array<AssetEntity?> {
            return arrayOfNulls(size)
        }
    }
}
