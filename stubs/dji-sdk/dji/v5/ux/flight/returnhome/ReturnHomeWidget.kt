// Stand-in for the DJI UX SDK's widgets (a renderer, not served): a plain placeholder.
package dji.v5.ux.flight.returnhome

import android.content.Context
import android.util.AttributeSet
import dji.v5.ux.core.base.PlaceholderWidget

class ReturnHomeWidget(context: Context, attrs: AttributeSet?) : PlaceholderWidget(context, attrs)
