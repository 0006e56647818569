package com.ralrofen.common.event

/**
 * The pride badge was lit from the page [from].
 */
class LightUpPrideMonthEvent(var from: String?)
