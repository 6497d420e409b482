/*
 * Bare RelativeLayout subclass that only forwards its context and XML attributes to the parent.
 */
package app.im.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class ChatRootView: RelativeLayout {
    constructor(
        context: Context,
        attr: AttributeSet
    ) : super(context, attr)
}
