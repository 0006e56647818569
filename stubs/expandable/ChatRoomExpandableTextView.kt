// Stand-in for the app-side expandable text view (unpublished): a TextView that shows its content in full
// and keeps the expand state on the bound item.
package expandable

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class ChatRoomExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    private var model: ExpandableStatusFix? = null

    fun bind(model: ExpandableStatusFix) {
        this.model = model
    }

    fun setContent(content: CharSequence) {
        text = content
    }
}
