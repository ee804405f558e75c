/*
 * Shows the consent card for the privacy policy and user agreement, centred in a
 * BoxWithConstraints. The card is sized from the box's constraints, and the two texts and both
 * callbacks are handed on to AgreementsConsentCardContent together with a scroll state created
 * here.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AgreementsConsentDialogBox(
    private val privacyPolicyText: String,
    private val userAgreementText: String,
    private val onExit: () -> Unit,
    private val onAgree: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Keep a small margin to the screen edges, but never cap the card below 360dp.
        val maxCardHeight = (scope.maxHeight - 32.dp).coerceAtLeast(360.dp)
        // Remembered so the scroll position survives recomposition of this dialog.
        val scrollState = rememberScrollState()

        // Width fills up to 640dp. Height is capped at maxCardHeight, which is 768dp for an
        // 800dp-tall box and 360dp for a 300dp one.
        Card(
            modifier = with(scope) { Modifier.align(Alignment.Center) }
                .fillMaxWidth()
                .widthIn(max = 640.dp)
                .heightIn(max = maxCardHeight),
            shape = RoundedCornerShape(28.dp),
        ) {
            AgreementsConsentCardContent(
                scrollState = scrollState,
                privacyPolicyText = privacyPolicyText,
                userAgreementText = userAgreementText,
                onExit = onExit,
                onAgree = onAgree,
            )
        }
    }
}
