/*
 * Turns soft-keyboard edits of a text field into remote key events. The handler keeps a leading
 * space in the field. Each committed change is stripped of that space, diffed against the last
 * committed text by buildTextDelta, and replayed through the KeySender as backspaces followed by
 * the inserted text. Both states are then rewritten with the space prefix.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class DisplayScreenSoftInputHandler(
    private val keySender: KeySender,
    private val connectedState: MutableState<Boolean>,
    private val softInputFieldValueState: MutableState<TextFieldValue>,
    private val softInputCommittedTextState: MutableState<String>
) : (TextFieldValue) -> Unit {
    override fun invoke(next: TextFieldValue) {
        // While disconnected or while the IME is still composing, the field is only mirrored.
        // Nothing is sent and the committed text stays unchanged, so composed text is diffed once
        // it is committed.
        if (!connectedState.value || next.composition != null) {
            softInputFieldValueState.value = next
            return
        }

        // The leading space lets a backspace on a visually empty field still produce a change. If
        // " " becomes "", one remote backspace is sent and the field is reset to " " with the
        // cursor at index 1, after the space.
        if (next.text.isEmpty()) {
            sendRemoteBackspace(keySender, 1)
            softInputCommittedTextState.value = " "
            softInputFieldValueState.value = TextFieldValue(" ", TextRange(1))
            return
        }

        // 剥掉占位符前缀后再与 next 对比
        val previousText = if (softInputCommittedTextState.value.startsWith(" ")) {
            softInputCommittedTextState.value.substring(1)
        } else {
            softInputCommittedTextState.value
        }
        val nextText = if (next.text.startsWith(" ")) {
            next.text.substring(1)
        } else {
            next.text
        }
        // Backspaces are sent before the inserted text, so a replaced span is removed remotely
        // before its replacement is typed.
        val delta = buildTextDelta(previousText, nextText)
        if (delta.deletedCount > 0) {
            sendRemoteBackspace(keySender, delta.deletedCount)
        }
        if (delta.insertedText.isNotEmpty()) {
            sendCommittedText(keySender, delta.insertedText)
        }
        // 输入后保留占位符前缀
        softInputCommittedTextState.value = " $nextText"
        // Keeps next's selection and composition but normalizes the text to the space-prefixed
        // committed form.
        softInputFieldValueState.value = next.copy(text = softInputCommittedTextState.value)
    }
}
