/*
 * Composes lights with no UI and prints what they leave in the stub engine: the scene's entities
 * and each light's settings. main sets a sun plus one light under parent twice, as a point light
 * of 2e4 and then a spot light of 3e4, printing after each, then disposes the composition and
 * prints again.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import io.github.drametor.filament.Engine
import io.github.drametor.filament.LightManager.Type
import io.github.drametor.filament.Scene
import io.github.drametor.filament.compose.FilamentScene
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Ignores every node operation, as the composables act only on the engine.
 */
internal object UnitApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}

internal open class LightHost {
    val engine = Engine()
    val scene = Scene()
    /**
     * On a fresh engine this is entity 1, with a transform so lights can hang under it.
     */
    val parent = engine.entityManager.create().also { engine.transformManager.create(it) }
    val composition = Composition(UnitApplier, Recomposer(EmptyCoroutineContext))

    fun report() =
        println("${scene.entities} ${engine.lightManager.lights.mapValues { it.value.values }}")
}

/** Hosts a sun and a parented light, changes the second, then disposes of both. */
public fun main(): Unit = with(LightHost()) {
    for ((type, intensity) in listOf(Type.POINT to 2e4f, Type.SPOT to 3e4f)) {
        composition.setContent {
            FilamentScene(engine, scene) {
                Light(Type.SUN)
                CompositionLocalProvider(LocalParentEntity provides parent) {
                    Light(type, intensity = intensity)
                }
            }
        }
        report()
    }
    composition.dispose()
    report()
}
