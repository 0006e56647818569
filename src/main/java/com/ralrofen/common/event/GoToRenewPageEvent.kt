/*
 * Bodyless, field-less class whose type is the only information it carries.
 */
package com.ralrofen.common.event

class GoToRenewPageEvent
