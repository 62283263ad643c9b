package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import io.github.drametor.filament.Engine
import io.github.drametor.filament.LightManager
import io.github.drametor.filament.compose.FilamentSceneScope
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.LocalFilamentScene
import io.github.drametor.filament.utils.Float3

/**
 * A light source entity in the Filament scene.
 *
 * Creates a Filament light entity, applies its properties via a snapshot, adds it to the
 * current scene, and keeps the composable state synchronized.
 * @param type The type of light.
 * @param color The RGB color of the light in the range `[0, 1]`.
 * @param intensity The intensity of the light. For point and spot lights, this is in candela.
 * For directional lights, this is in lux.
 * @param castShadows Whether the light should cast shadows. Only effective when the renderer's
 * shadow mapping is enabled.
 * @param direction The normalized direction of the light in world space.
 * Only used for [Type.DIRECTIONAL] and [Type.SUN].
 * @param position The position of the light in world space in meters.
 * Only used for [Type.POINT], [Type.FOCUSED_SPOT], and [Type.SPOT].
 * @param falloff The distance from the light where it no longer affects anything.
 * Only used for [Type.POINT], [Type.FOCUSED_SPOT], and [Type.SPOT].
 * @param cone The cone parameters for a spotlight.
 * Only used for [Type.FOCUSED_SPOT] and [Type.SPOT].
 * @param sun The parameters for a sunlight.
 * Only used for [Type.SUN].
 * @see Type
 */
@Composable
public fun FilamentSceneScope.Light(
    type: LightManager.Type,
    color: Float3 = Float3(x = 1f, y = 1f, z = 1f),
    intensity: Float = 100_000f,
    castShadows: Boolean = false,
    direction: Float3 = Float3(x = 0.3f, y = -1.0f, z = -0.5f),
    position: Float3 = Float3(x = 0.0f, y = 2.0f, z = 0.0f),
    falloff: Float = 10.0f,
    cone: SpotCone = SpotCone(),
    sun: SunParams = SunParams(),
) {
    val engine = LocalFilamentEngine.current
    val scene = LocalFilamentScene.current
    val parentEntity = LocalParentEntity.current

    val internalEntity = remember { engine.entityManager.create() }

    DisposableEffect(internalEntity) {
        onDispose { engine.entityManager.destroy(internalEntity) }
    }

    DisposableEffect(internalEntity, type) {
        // The light type is fixed when the component is built, so this effect is keyed on type and
        // rebuilds the light whenever the type changes. Other properties are applied by the
        // live-update effect below.
        LightSnapshot(
            type = type,
            direction = direction,
            position = position,
            color = color,
            intensity = intensity,
            castShadows = castShadows,
            falloff = falloff,
            cone = cone,
            sun = sun
        ).buildInto(engine, internalEntity)

        val transformManager = engine.transformManager
        // Creates the transform only if the entity lacks one, so a rebuild never adds a second
        // transform component.
        if (!transformManager.hasComponent(internalEntity)) {
            transformManager.create(internalEntity)
        }

        scene.addEntity(internalEntity)

        // Detaches the light from the scene before destroying its components. The entity itself
        // stays alive until the effect keyed only on it is disposed.
        onDispose {
            scene.removeEntity(internalEntity)
            engine.lightManager.destroy(internalEntity)
            transformManager.destroy(internalEntity)
        }
    }

    val currentProperties = LightSnapshot(
        type = type,
        direction = direction,
        position = position,
        color = color,
        intensity = intensity,
        castShadows = castShadows,
        falloff = falloff,
        cone = cone,
        sun = sun
    )
    // Keyed on the snapshot, so any property change reapplies every setter. Effects run in
    // declaration order, so on first composition the light and transform components already exist
    // here.
    DisposableEffect(internalEntity, currentProperties) {
        val lightManager = engine.lightManager
        val lightInstance = lightManager.getInstance(internalEntity)

        lightManager.setColor(lightInstance, color.r, color.g, color.b)
        lightManager.setIntensity(lightInstance, intensity)
        lightManager.setDirection(lightInstance, direction.x, direction.y, direction.z)

        lightManager.setFalloff(lightInstance, falloff)
        lightManager.setSpotLightCone(lightInstance, cone.innerAngle, cone.outerAngle)

        lightManager.setSunAngularRadius(lightInstance, sun.angularRadius)
        lightManager.setSunHaloSize(lightInstance, sun.haloSize)
        lightManager.setSunHaloFalloff(lightInstance, sun.haloFalloff)

        lightManager.setShadowCaster(lightInstance, castShadows)
        // Update the light's transform (translation-only, column-major)
        val transformManager = engine.transformManager
        val transformInstance = transformManager.getInstance(internalEntity)
        // Column-major layout puts the translation in the last column. For example, position (0,
        // 2, 0) fills elements 12 to 14 with 0, 2, 0.
        val localMatrix = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            position.x, position.y, position.z, 1f
        )
        // Sets the local transform. When a parent is set below, this position is relative to that
        // parent.
        transformManager.setTransform(transformInstance, localMatrix)

        onDispose { }
    }

    DisposableEffect(internalEntity, parentEntity, type) {
        val transformManager = engine.transformManager
        // The parent entity needs its own transform component for this link to apply; 0 unlinks.
        transformManager.setParent(
            transformManager.getInstance(internalEntity),
            if (parentEntity != null) transformManager.getInstance(parentEntity) else 0
        )
        onDispose { }
    }

}

/** The entity that lights declared inside are parented to, or null. */
public val LocalParentEntity = compositionLocalOf<Int?> { null }

/** A spotlight's cone in radians, [innerAngle] below [outerAngle], at most pi/2. */
public data class SpotCone(public val innerAngle: Float = 0.5f, public val outerAngle: Float = 0.8f)

/** A sun's angular radius in degrees and its halo. */
public data class SunParams(
    public val angularRadius: Float = 0.545f,
    public val haloSize: Float = 10f,
    public val haloFalloff: Float = 80f,
)

internal data class LightSnapshot(
    val type: LightManager.Type,
    val direction: Float3,
    val position: Float3,
    val color: Float3,
    val intensity: Float,
    val castShadows: Boolean,
    val falloff: Float,
    val cone: SpotCone,
    val sun: SunParams,
) {
    /** Builds the light of [entity]; its transform carries [position]. */
    fun buildInto(engine: Engine, entity: Int) {
        LightManager.Builder(type)
            .color(color.r, color.g, color.b)
            .intensity(intensity)
            .direction(direction.x, direction.y, direction.z)
            .castShadows(castShadows)
            .falloff(falloff)
            .spotLightCone(cone.innerAngle, cone.outerAngle)
            .sunAngularRadius(sun.angularRadius)
            .sunHaloSize(sun.haloSize)
            .sunHaloFalloff(sun.haloFalloff)
            .build(engine, entity)
    }
}
