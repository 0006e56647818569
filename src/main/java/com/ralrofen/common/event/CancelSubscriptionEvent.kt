/*
 * Holds no fields, so any instance is interchangeable in meaning with another.
 */
package com.ralrofen.common.event

class CancelSubscriptionEvent
