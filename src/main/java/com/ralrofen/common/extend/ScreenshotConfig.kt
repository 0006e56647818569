/*
 * Immutable value holding one float scale, with data-class equality and copy.
 */
package com.ralrofen.common.extend

data class ScreenshotConfig(val scale: Float)
