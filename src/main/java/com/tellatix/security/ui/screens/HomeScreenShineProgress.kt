/*
 * Keyframes for a 3-second float animation that drives a shine position.
 */
package com.tellatix.security.ui.screens

import androidx.compose.animation.core.KeyframesSpec

object HomeScreenShineProgress : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
    override fun invoke(animationSpec: KeyframesSpec.KeyframesSpecConfig<Float>) {
        animationSpec.apply {
            durationMillis = 3000
            -1.2f at 0
            2.2f at 900
            2.2f at 3000
        }
    }
}
