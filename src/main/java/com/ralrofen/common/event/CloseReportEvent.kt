/*
 * Stateless class with no fields, so two instances compare equal only when they are the same
 * object.
 */
package com.ralrofen.common.event

class CloseReportEvent
