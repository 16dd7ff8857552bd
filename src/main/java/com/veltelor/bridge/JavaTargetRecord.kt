/*
 * Record that carries only a package name, empty by default.
 */
package com.veltelor.bridge

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class JavaTargetRecord : Record {
    @Field var packageName: String = ""
}
