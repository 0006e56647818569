package com.ralrofen.common.event

/**
 * The ID verification ended; [successful] is 1 when it passed, 2 when it did not.
 */
class VerifyIdSuccessEvent(var successful: Int = 1)
