package com.melvozo.vncviewer

import com.melvozo.vncviewer.model.ConnectionItem

internal class ConnectionLastUsedDescending : Comparator<ConnectionItem> {
    override fun compare(o: ConnectionItem, o1: ConnectionItem): Int {
        // The arguments are swapped so the most recently used connections sort first.
        return compareValues(o1.lastUsedAt, o.lastUsedAt)
    }
}
