/*
 * Bare class without state; its type alone is the signal.
 */
package com.ralrofen.common.event

class ChangeQuestionTabEvent
