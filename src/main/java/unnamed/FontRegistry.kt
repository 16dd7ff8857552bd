/*
 * Custom font families by name: each is registered with its R.font resource and loaded on the
 * first lookup.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import java.util.concurrent.ConcurrentHashMap

object FontRegistry {
  private val resources = ConcurrentHashMap<String, Pair<Context, Int>>()
  private val loaded = ConcurrentHashMap<String, Typeface>()

  fun addCustomFont(context: Context, name: String, fontResId: Int) {
    resources[name] = (context.applicationContext ?: context) to fontResId
    loaded.remove(name)
  }

  /** The registered family, or null when no family has that name. */
  fun getTypeface(name: String): Typeface? {
    val (context, id) = resources[name] ?: return null
    return loaded.getOrPut(name) { context.resources.getFont(id) }
  }
}
