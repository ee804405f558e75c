package com.melvozo.vncviewer

/**
 * Every call hands the same state object captured at construction to onSave.
 */
internal class EditConnectionSaveAction(
    private val onSave: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : () -> Unit {
  override fun invoke() {
    onSave(state)
  }
}
