/*
 * Wraps a single action value for saving or deleting a note.
 */
package com.ralrofen.common.event

data class PrivateNoteEvent(val action: Action) {

    /**
     * Sealed, so a when over SaveNote and DeleteNote needs no else branch.
     */
    sealed class Action {
        data object SaveNote : Action()
        class DeleteNote(val isEmpty: Boolean) : Action()
    }

}
