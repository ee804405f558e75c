/*
 * Each call creates a new Compose state holding a TextFieldValue whose text is one space and whose
 * selection is collapsed at offset 1.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal object ViewerScreenSoftInputFieldValueState : () -> MutableState<TextFieldValue> {
    override fun invoke(): MutableState<TextFieldValue> = mutableStateOf(
        TextFieldValue(
            text = " ",
            selection = TextRange(1),
        ),
    )
}
