/*
 * Adds latitude and longitude to LocationEntity, overriding toString since the data-class version
 * would print only lat and lon.
 */
package com.ralrofen.common.data.entity

data class LocationAndGPSEntity(var lat: Double, var lon: Double) : LocationEntity() {
    /*lat=纬度 lon=经度*/
    override fun toString(): String {
        return "LocationAndGPSEntity(lat=$lat,lon=$lon,city=$city,cityID=$cityId,state=$state,stateId=$stateId,country=$country,countryId=$countryId)"
    }
}
