// Stand-in for the DJI UX SDK's widgets (a renderer, not served): each widget is a plain placeholder.
package dji.v5.ux.core.base

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Shows one solid colour where the real widget would draw. */
open class PlaceholderWidget(context: Context, attrs: AttributeSet?, color: Long = 0x9937474F) :
    FrameLayout(context, attrs) {
    init {
        setBackgroundColor(color.toInt())
    }
}
