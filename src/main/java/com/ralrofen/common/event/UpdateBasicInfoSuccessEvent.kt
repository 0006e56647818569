package com.ralrofen.common.event

import com.ralrofen.common.data.entity.LocationEntity

/**
 * The basic profile info was saved; [locationEntity] is the new location when it changed.
 */
class UpdateBasicInfoSuccessEvent(var locationEntity: LocationEntity? = null)
