/*
 * Field-less class with no equality of its own, so two instances are never equal.
 */
package com.ralrofen.common.event

class FinishCareerEvent {
}
