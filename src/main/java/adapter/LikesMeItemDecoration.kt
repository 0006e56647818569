package adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.libs.extend.dp2Px

/**
 * Lays the heads on the liked-me card over each other: every head after the first slides left
 * under the one before it.
 */
class LikesMeItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) outRect.left = -(12.dp2Px())
    }
}
