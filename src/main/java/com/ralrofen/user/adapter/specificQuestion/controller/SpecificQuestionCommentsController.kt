package com.ralrofen.user.adapter.specificQuestion.controller

/**
 * The answer lists of the question rows, by row position, so an answer sent from the screen
 * lands in its question's list.
 */
class SpecificQuestionCommentsController {
    private val wrappers = HashMap<Int, SpecificQuestionCommentsControllerWrapper>()

    fun putWrapper(position: Int, wrapper: SpecificQuestionCommentsControllerWrapper) {
        wrappers[position] = wrapper
    }

    fun getWrapper(position: Int): SpecificQuestionCommentsControllerWrapper = wrappers.getValue(position)

    fun removeWrapper(position: Int) {
        wrappers.remove(position)
    }
}
