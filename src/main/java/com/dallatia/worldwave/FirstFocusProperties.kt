/*
 * Sets the left focus target, so pressing left from an element using these properties moves focus
 * to the element holding first.
 */
package com.dallatia.worldwave

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class FirstFocusProperties(
    private val first: FocusRequester
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.left = first
    }
}
