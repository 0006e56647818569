/*
 * Has no fields, so only the type itself carries the signal.
 */
package com.ralrofen.common.event

class UpdateCertifiedFilterEvent
