// Stand-in for Filament's Float3: a vector or a color.
package io.github.drametor.filament.utils

data class Float3(val x: Float, val y: Float, val z: Float) {
    val r get() = x
    val g get() = y
    val b get() = z
}
