package com.ralrofen.common.widget.bubbleview

/**
 * Where a popup goes against its anchor: horizontally 0 centred, 1 left edges aligned, 2 right of
 * it, 3 left of it, 4 right edges aligned; vertically 0 centred, 1 above, 2 below, 3 top edges
 * aligned, 4 bottom edges aligned.
 */
class RelativePos(val horizontalRelate: Int, val verticalRelate: Int) {
    companion object {
        const val CENTER_HORIZONTAL = 0
        const val ALIGN_LEFT = 1
        const val TO_RIGHT_OF = 2
        const val TO_LEFT_OF = 3
        const val ALIGN_RIGHT = 4
        const val CENTER_VERTICAL = 0
        const val ABOVE = 1
        const val BELOW = 2
        const val ALIGN_TOP = 3
        const val ALIGN_BOTTOM = 4
    }
}
