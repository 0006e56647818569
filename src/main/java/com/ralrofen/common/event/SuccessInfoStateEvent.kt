/*
 * Holds a nullable success story entity and a type string that defaults to empty.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.SuccessStoryEntity

class SuccessInfoStateEvent(val successStoryEntity: SuccessStoryEntity?, val type: String = "")
