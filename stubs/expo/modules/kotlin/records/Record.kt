/*
 * Stand-in for the Expo modules runtime (expo-modules-core): a Record is built from a JavaScript
 * object by setting each property marked with @Field from the key of the same name.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
