/*
 * Checks Light by recomposing LightHost's composition with new content and reading back the stub's
 * lights, transforms and parents. show derives every argument from one number v, so expected can
 * predict a light's whole state from its type and v.
 */
package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.CompositionLocalProvider
import io.github.drametor.filament.LightManager.Type
import io.github.drametor.filament.compose.FilamentScene
import io.github.drametor.filament.utils.Float3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

internal class LightTest : LightHost() {
    private val lights = engine.lightManager.lights
    private val transforms = engine.transformManager

    private fun show(
        vararg types: Type, v: Float = 1f, under: Int? = parent
    ) = composition.setContent {
        FilamentScene(engine, scene) {
            CompositionLocalProvider(LocalParentEntity provides under) {
                val vector = Float3(v, v, v)
                for (type in types) {
                    // Every float is v, every vector Float3(v, v, v), and castShadows is v > 1:
                    // false at 1f, true at 2f.
                    Light(type, vector, v, v > 1, vector, vector, v, SpotCone(v, v),
                        SunParams(v, v, v))
                }
            }
        }
    }

    /**
     * Keeps the distinct setting values and matrix elements 12 to 14, the translation of a
     * column-major transform; each part is null once its component is gone.
     */
    private fun state(entity: Int) = listOf(
        lights[entity]?.values?.values?.toSet(),
        transforms.transforms[entity]?.slice(12..14),
        transforms.parents[entity],
    )

    /**
     * The set merges equal values: at 1f, color and direction are both Float3(1, 1, 1) and each
     * float setting is 1f, leaving five elements.
     */
    private fun expected(type: Type, v: Float) =
        listOf(setOf(type, Float3(v, v, v), v, v > 1, v to v), listOf(v, v, v), parent)

    @Test
    fun eachLightJoinsTheSceneWithItsValues() {
        show(*Type.values())
        assertEquals(Type.values().map { expected(it, 1f) }, scene.entities.map(::state))
    }

    @Test
    fun changedValuesAreSetOnTheSameLight() {
        show(Type.SPOT)
        val light = lights[scene.entities.single()]
        show(Type.SPOT, v = 2f)
        // The same builder stays stored, so the change came through the setters, not a new build.
        assertSame(light, lights[scene.entities.single()])
        assertEquals(expected(Type.SPOT, 2f), state(scene.entities.single()))
    }

    @Test
    fun typeChangeRebuildsTheSameEntityUnderItsParent() {
        show(Type.POINT)
        val entity = scene.entities.single()
        show(Type.SUN)
        assertEquals(listOf(entity), scene.entities)
        assertEquals(expected(Type.SUN, 1f), state(entity))
    }

    @Test
    fun lightIsParentedToTheParentEntity() {
        show(Type.POINT)
        assertEquals(parent, transforms.parents[scene.entities.single()])
        show(Type.POINT, under = null)
        assertEquals(0, transforms.parents[scene.entities.single()])
    }

    @Test
    fun removedLightIsDestroyed() {
        show(Type.POINT)
        val entity = scene.entities.single()
        show()
        assertEquals(listOf(null, null, null), state(entity))
        assertEquals("[] [$parent]", "${scene.entities} ${engine.entityManager.entities}")
    }
}
