/*
 * Stand-in for the Expo modules runtime (expo-modules-core): native views that modules define,
 * their props (each a converter with a setter) and the builder that collects them.
 */
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.uimanager.util.ReactFindViewUtil
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.LazyKType
import kotlin.reflect.KClass

open class ExpoView(context: Context, val appContext: AppContext? = null) : FrameLayout(context)

/** A prop: null reaches the setter as null, any other value goes through the converter. */
class PropComponent<V : View, T>(
  val name: String,
  val type: AnyType,
  val setter: (V, T?) -> Unit,
  val defaultValue: T?,
) {
  @Suppress("UNCHECKED_CAST")
  fun set(view: View, value: Any?) = setter(view as V, value?.let { type.convert(it) } as T?)
}

class ViewDefinitionBuilder(val viewClass: KClass<out View>, val type: LazyKType, val appContext: AppContext) {
  var name: String = viewClass.java.simpleName
  val props = LinkedHashMap<String, PropComponent<*, *>>()
  var onViewDidUpdateProps: ((View) -> Unit)? = null

  fun build(): ViewDefinition = ViewDefinition(name, viewClass, appContext, props, onViewDidUpdateProps)
}

class ViewDefinition(
  val name: String,
  private val viewClass: KClass<out View>,
  private val appContext: AppContext,
  val props: Map<String, PropComponent<*, *>>,
  private val onPropsUpdated: ((View) -> Unit)?,
) {
  fun create(context: Context): View =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  /** Sets each prop by name (nativeID, which every view has, goes to ReactFindViewUtil), then runs the definition's after-update callback once. */
  fun setProps(view: View, values: Map<String, Any?>) {
    for ((key, value) in values) {
      if (key == "nativeID") {
        ReactFindViewUtil.setNativeId(view, value as String?)
        continue
      }
      val prop = props[key] ?: throw CodedException("ERR_PROP_NOT_FOUND", "$name has no prop $key.")
      prop.set(view, value)
    }
    onPropsUpdated?.invoke(view)
  }
}
