package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import io.github.drametor.filament.Engine
import io.github.drametor.filament.Scene

/** The receiver of the scene's composables. */
public object FilamentSceneScope

/** The engine of the scene's entities. */
public val LocalFilamentEngine =
    staticCompositionLocalOf<Engine> { error("No engine: use FilamentScene") }

/** The scene of the entities. */
public val LocalFilamentScene =
    staticCompositionLocalOf<Scene> { error("No scene: use FilamentScene") }

/** Declares the entities of [scene], made with [engine], in [content]. */
@Composable
public fun FilamentScene(
    engine: Engine,
    scene: Scene,
    content: @Composable FilamentSceneScope.() -> Unit,
) {
    CompositionLocalProvider(
        LocalFilamentEngine provides engine,
        LocalFilamentScene provides scene,
    ) {
        FilamentSceneScope.content()
    }
}
