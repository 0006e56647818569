// Stand-in for the app-side expandable text view's item state (unpublished).
package expandable

interface ExpandableStatusFix {
    fun setStatus(status: StatusType)
    fun getStatus(): StatusType?
}
