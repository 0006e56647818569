package com.ralrofen.common.widget.datepicker

/** The items of a [WheelView]. */
class ArrayWheelAdapter<T>(private val items: List<T>) {
    val itemsCount: Int get() = items.size

    fun getItem(index: Int): T? = items.getOrNull(index)
}
