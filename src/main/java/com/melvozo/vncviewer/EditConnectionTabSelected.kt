package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

/**
 * Writing the shared MutableState recomposes whatever reads the selected tab.
 */
internal class EditConnectionTabSelected(
    private val selectedTab: MutableState<EditConnectionTab>,
) : (EditConnectionTab) -> Unit {
  override fun invoke(tab: EditConnectionTab) {
    selectedTab.value = tab
  }
}
