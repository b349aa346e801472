/*
 * Maps animation progress through a power curve: the curve supplies the exponent and the type sets
 * where the easing applies.
 */
package com.evririo.kutils

import android.view.animation.Interpolator
import kotlin.math.pow

/**
 * Polynomial easing: the curve gives the power, the type where the easing applies.
 */
class EasingInterpolator(private val curve: EaseCurve, private val type: EaseType) : Interpolator {

    enum class EaseCurve(val power: Float) { LINEAR(1f), QUAD(2f), CUBIC(3f), QUART(4f), QUINT(5f) }

    enum class EaseType { IN, OUT, IN_OUT }

    override fun getInterpolation(input: Float): Float {
        val p = curve.power
        return when (type) {
            EaseType.IN -> input.pow(p)
            EaseType.OUT -> 1 - (1 - input).pow(p)
            // Two mirrored halves meet at 0.5. With QUAD, 0.25 gives 2 * 0.0625 = 0.125 and 0.75
            // gives 1 - 0.25/2 = 0.875.
            EaseType.IN_OUT -> if (input < 0.5f) 2f.pow(p - 1) * input.pow(p) else 1 - (2 - 2 * input).pow(p) / 2
        }
    }
}
