// Stand-in for the app-side expandable text view's expand state (unpublished).
package expandable

enum class StatusType {
    STATUS_EXPAND,
    STATUS_CONTRACT
}
