/*
 * Immutable pair of a blog id string and an integer option id.
 */
package com.ralrofen.common.event

class BlogPollEvent(val blogId: String, val optionId: Int)
