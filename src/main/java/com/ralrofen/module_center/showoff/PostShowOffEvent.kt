/*
 * Declares an empty class with no fields or methods.
 */
package com.ralrofen.module_center.showoff

class PostShowOffEvent
