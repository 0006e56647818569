package com.ralrofen.common.event

/**
 * The income verification of type [verifyType] was sent.
 */
class VerifyIncomeSuccessEvent(var verifyType: Int)
