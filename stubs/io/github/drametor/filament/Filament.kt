// Stand-in for the Filament renderer: it draws nothing and keeps what it is given, to be read back.
// A component's instance is its entity, 0 where it has none.
package io.github.drametor.filament

import io.github.drametor.filament.utils.Float3

class Engine {
    val entityManager = EntityManager()
    val transformManager = TransformManager()
    val lightManager = LightManager()
}

class EntityManager {
    val entities = mutableSetOf<Int>()
    private var next = 1
    fun create(): Int = next++.also { entities += it }
    fun destroy(entity: Int) { entities -= entity }
}

class Scene {
    val entities = mutableListOf<Int>()
    fun addEntity(entity: Int) { entities += entity }
    fun removeEntity(entity: Int) { entities -= entity }
}

class TransformManager {
    val transforms = mutableMapOf<Int, FloatArray>()
    val parents = mutableMapOf<Int, Int>()
    fun hasComponent(entity: Int): Boolean = entity in transforms
    fun create(entity: Int) { transforms[entity] = FloatArray(16) }
    fun destroy(entity: Int) { transforms -= entity; parents -= entity }
    fun getInstance(entity: Int): Int = if (hasComponent(entity)) entity else 0
    fun setTransform(instance: Int, matrix: FloatArray) { transforms[checked(instance)] = matrix }
    fun setParent(instance: Int, parent: Int) { parents[checked(instance)] = parent }
    private fun checked(instance: Int) = instance.also { check(it in transforms) }
}

/** Lights, each the builder that made it. */
class LightManager {
    enum class Type { SUN, DIRECTIONAL, POINT, FOCUSED_SPOT, SPOT }

    class Builder(type: Type) {
        val values = mutableMapOf<String, Any>("type" to type)
        fun color(r: Float, g: Float, b: Float) = put("color", Float3(r, g, b))
        fun intensity(value: Float) = put("intensity", value)
        fun direction(x: Float, y: Float, z: Float) = put("direction", Float3(x, y, z))
        fun castShadows(value: Boolean) = put("castShadows", value)
        fun falloff(value: Float) = put("falloff", value)
        fun spotLightCone(inner: Float, outer: Float) = put("spotLightCone", inner to outer)
        fun sunAngularRadius(value: Float) = put("sunAngularRadius", value)
        fun sunHaloSize(value: Float) = put("sunHaloSize", value)
        fun sunHaloFalloff(value: Float) = put("sunHaloFalloff", value)
        /**
         * Stores this builder itself as the light, so the LightManager setters and any later
         * builder call change it in place, unlike Filament, whose build creates a component from
         * the settings and keeps no link to the builder.
         */
        fun build(engine: Engine, entity: Int) { engine.lightManager.lights[entity] = this }
        private fun put(name: String, value: Any) = apply { values[name] = value }
    }

    val lights = mutableMapOf<Int, Builder>()
    fun getInstance(entity: Int): Int = if (entity in lights) entity else 0
    fun destroy(entity: Int) { lights -= entity }
    fun setColor(i: Int, r: Float, g: Float, b: Float) = light(i).color(r, g, b)
    fun setIntensity(i: Int, value: Float) = light(i).intensity(value)
    fun setDirection(i: Int, x: Float, y: Float, z: Float) = light(i).direction(x, y, z)
    fun setFalloff(i: Int, value: Float) = light(i).falloff(value)
    fun setSpotLightCone(i: Int, inner: Float, outer: Float) = light(i).spotLightCone(inner, outer)
    fun setSunAngularRadius(i: Int, value: Float) = light(i).sunAngularRadius(value)
    fun setSunHaloSize(i: Int, value: Float) = light(i).sunHaloSize(value)
    fun setSunHaloFalloff(i: Int, value: Float) = light(i).sunHaloFalloff(value)
    fun setShadowCaster(i: Int, value: Boolean) = light(i).castShadows(value)
    private fun light(i: Int) = lights.getValue(i)
}
