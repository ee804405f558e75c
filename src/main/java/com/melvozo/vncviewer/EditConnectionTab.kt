/*
 * Lists the two tabs, Basic and Advanced, for editing a connection.
 */
package com.melvozo.vncviewer

internal enum class EditConnectionTab {
    Basic,
    Advanced
}
