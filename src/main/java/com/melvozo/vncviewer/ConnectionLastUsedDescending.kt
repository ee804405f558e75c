/*
 * Orders connections most recently used first by swapping the arguments to compareValues.
 */
package com.melvozo.vncviewer

import com.melvozo.vncviewer.model.ConnectionItem

internal class ConnectionLastUsedDescending : Comparator<ConnectionItem> {
    override fun compare(a: ConnectionItem, b: ConnectionItem): Int {
        return compareValues(b.lastUsedAt, a.lastUsedAt)
    }
}
