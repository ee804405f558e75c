/*
 * Renders the edit-connection dialog card, sized to the space measured by the enclosing
 * BoxWithConstraints scope that is passed to invoke. The card's height is capped to that space
 * minus padding. Presentation data is derived from the current state's address, ssh, user and
 * password. The body gets the state and callbacks unchanged, so edits flow back through
 * onStateChange and the caller owns the state.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EditConnectionCardContent(
    private val state: EditConnectionState,
    private val onStateChange: (EditConnectionState) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSave: (EditConnectionState) -> Unit
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val dialogPadding = 16.dp
        val minDialogHeight = 280.dp
        // With maxHeight 600dp the cap is 568dp. With 250dp it would be 218dp, so coerceAtLeast
        // raises it to 280dp even though the card can then exceed the available space.
        val cardMaxHeight = (scope.maxHeight - dialogPadding * 2).coerceAtLeast(minDialogHeight)
        val presentation = buildConnectionPresentation(state.address, state.ssh, state.user, state.password)
        val scrollState = rememberScrollState()
        // Selected tab is kept per connection id across recompositions and configuration changes
        val selectedTab = rememberSaveable(state.id) { mutableStateOf(defaultSelectedTab()) }
        Card(
            modifier = with(scope) { Modifier.align(Alignment.Center) }
                .fillMaxWidth()
                .widthIn(max = 560.dp)
                .heightIn(max = cardMaxHeight),
            shape = RoundedCornerShape(28.dp)
        ) {
            // The selectedTab holder is wrapped in EditConnectionTabSelected to serve as the tab
            // callback, while the other callbacks pass through as given.
            EditConnectionCardBody(
                scrollState = scrollState,
                state = state,
                presentation = presentation,
                selectedTab = selectedTab.value,
                onSelectedTabChange = EditConnectionTabSelected(selectedTab),
                onStateChange = onStateChange,
                onDismiss = onDismiss,
                onSave = onSave
            )
        }
    }
}
