/*
 * Holds the views of the mod screen; only those kept as properties stay reachable, and the other
 * constructor arguments are accepted and dropped.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

class FragmentModBinding(
    val root: View, val button: TextView, pictureHolder: View, bodyContent: View, headInfo: View, header: View,
    guidelineHorizontal: View, guidelineVertical: View, val backButton: ImageView, val modBackground: ImageView,
    val modForeground: ImageView, val progressBar: ProgressBar, scrollBody: View, val buttonMessage: TextView,
    val modDescription: TextView, descriptionTitle: View, val percentText: TextView, val modTitle: TextView
)
