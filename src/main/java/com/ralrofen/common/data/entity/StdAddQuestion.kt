/*
 * Declares a class with no properties, constructor parameters or methods.
 */
package com.ralrofen.common.data.entity

class StdAddQuestion
