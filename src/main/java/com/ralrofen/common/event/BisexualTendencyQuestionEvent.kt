/*
 * Empty class with no properties, so two instances are equal only when identical.
 */
package com.ralrofen.common.event

class BisexualTendencyQuestionEvent
