/*
 * Builds an Android View that hosts Compose and shows the themed wordmark, inset 20dp from the
 * start edge, for screens that need a plain View. The @JvmStatic factory lets Java callers create
 * it.
 */
package ru.pellenor.app

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import ru.pellenor.app.core.design.PellenorTheme
import ru.pellenor.app.core.design.PellenorWordmark

object PellenorHeaderView {
    @JvmStatic
    fun create(context: Context): ComposeView = ComposeView(context).apply {
        // Keeps the composition alive until the lifecycle of the attached view tree is destroyed,
        // instead of disposing it whenever the view is detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            PellenorTheme {
                PellenorWordmark(modifier = Modifier.padding(start = 20.dp))
            }
        }
    }
}
