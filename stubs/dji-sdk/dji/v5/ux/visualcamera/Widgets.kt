// Stand-in for the DJI UX SDK's widgets (a renderer, not served): a plain placeholder.
package dji.v5.ux.visualcamera

import android.content.Context
import android.util.AttributeSet
import dji.v5.ux.core.base.PlaceholderWidget

class CameraNDVIPanelWidget(context: Context, attrs: AttributeSet?) : PlaceholderWidget(context, attrs)

class CameraVisiblePanelWidget(context: Context, attrs: AttributeSet?) : PlaceholderWidget(context, attrs)
