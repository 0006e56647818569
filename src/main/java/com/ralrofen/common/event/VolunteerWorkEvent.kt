package com.ralrofen.common.event

import com.ralrofen.libs.gallery.entity.AssetEntity

/**
 * The volunteer work was saved with these photos and text.
 */
class VolunteerWorkEvent(var photos: ArrayList<AssetEntity>, var content: String)
