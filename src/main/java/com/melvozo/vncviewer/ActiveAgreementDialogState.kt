/*
 * Supplies a new Compose state for an optional AgreementType that starts at null; each invoke
 * creates a separate state.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ActiveAgreementDialogState : () -> MutableState<AgreementType?> {
    override fun invoke(): MutableState<AgreementType?> =
        mutableStateOf<AgreementType?>(null)
}
