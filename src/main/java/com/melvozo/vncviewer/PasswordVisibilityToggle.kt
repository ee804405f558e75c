/*
 * Each invoke inverts the shared visibility state, so composables that read it recompose.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

internal class PasswordVisibilityToggle(private val passwordVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        passwordVisible.value = !passwordVisible.value
    }
}
