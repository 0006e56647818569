/*
 * Wraps one value of type T, passing null to BooleanExt.
 */
package com.ralrofen.libs.extend

class WithData<T>(val data:T): BooleanExt<T>(null)
