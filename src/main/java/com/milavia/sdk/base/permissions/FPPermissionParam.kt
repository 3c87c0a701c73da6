/*
 * Carries a set of permission types and four dialog texts between components as a Parcelable,
 * along with a grant state for each type. The state map is the real content: the constructor gives
 * each type a state of 0, updatePermissionState changes entries, and equality, hashing and
 * parceling all work from the map. Reading and writing must keep the same field order: entry
 * count, then code and state pairs, then title, content, go and cancel.
 */
package com.milavia.sdk.base.permissions

import android.os.Parcel
import android.os.Parcelable
import java.util.Arrays

data class FPPermissionParam(val fPermissionTypes: Array<FPermissionType>) : Parcelable {
    constructor(type: FPermissionType) : this(arrayOf(type))

    companion object CREATOR : Parcelable.Creator<FPPermissionParam> {
        override fun createFromParcel(parcel: Parcel): FPPermissionParam {
            val size=parcel.readInt();
            val permissions= mutableMapOf<FPermissionType,Int>()
            for(index in 0 until size) {
                val type=FPermissionType.getPermissionType(parcel.readInt())?:continue
                permissions[type]=parcel.readInt();
            }
            // The constructor resets every state to 0, so the states read from the parcel are put
            // back.
            return FPPermissionParam(permissions.keys.toTypedArray()).apply {
                this.permissions=permissions
                // These four strings are read in the same order writeToParcel writes them, so
                // swapping any two would swap the texts.
                title=parcel.readString()
                content=parcel.readString()
                go=parcel.readString()
                cancel=parcel.readString()
            }
        }

        override fun newArray(size: Int): Array<FPPermissionParam?> {
            return arrayOfNulls(size)
        }
    }

    var title: String? = null
    var content: String? = null
    var go: String? = null
    var cancel: String? = null
    /**
     * Keys are the carried types and values are their states; mutableMapOf keeps insertion order,
     * so parcelled entries follow the order of fPermissionTypes.
     */
    var permissions: MutableMap<FPermissionType, Int> = mutableMapOf()

    /**
     * This block must stay below the permissions declaration, because initializers run top to
     * bottom and the map would not yet exist here otherwise; a type listed twice ends up as one
     * key.
     */
    init {
        for (key in fPermissionTypes) {
            permissions[key] = 0
        }
    }

    /**
     * Equality ignores the texts and the types array, so two params with the same types and states
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FPPermissionParam
        return permissions == other.permissions
    }

    override fun hashCode(): Int {
        return permissions.hashCode()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(permissions.size)
        for(item in permissions){
            parcel.writeInt(item.key.code)
            parcel.writeInt(item.value)
        }
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(go)
        parcel.writeString(cancel)
    }

    override fun describeContents(): Int {
        return 0
    }

    // State 1 means granted; only types already in the map are updated
    fun updatePermissionState(permissionType: FPermissionType, state: Int = 1) {
        if (permissions.containsKey(permissionType)) {
            permissions[permissionType] = state
        }
    }

    override fun toString(): String {
        return "FPPermissionParam(fPermissionTypes=${Arrays.toString(fPermissionTypes)})"
    }
}
