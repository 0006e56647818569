/*
 * Immutable event carrying one cached moment draft, compared via CacheMoment's equals.
 */
package com.ralrofen.moment.event

import com.ralrofen.moment.entity.CacheMoment

data class DeleteCacheMomentEvent(val cacheMoment: CacheMoment)
