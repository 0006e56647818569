package com.ralrofen.common.event

/**
 * The team channel switch is now [ret].
 */
class UpdateTeamChannelEvent(var ret: Int)
