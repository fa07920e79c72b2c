/*
 * Stores a TagHolder on a view under a shared key and finds the nearest one by climbing from a
 * view up through its ancestors.
 */
package app.extensions

import android.view.View
import views.resolveParent

fun View.setTagOnView(tag: TagHolder?) {
    setTag(AdbRepository.TAG_KEY, tag)
}

fun View.findTagInAncestors(): TagHolder? {
    var currentView: View? = this
    while (currentView != null) {
        val tag = currentView.getTag(AdbRepository.TAG_KEY)
        if (tag is TagHolder) return tag
        currentView = currentView.resolveParent() as? View
    }
    return null
}
