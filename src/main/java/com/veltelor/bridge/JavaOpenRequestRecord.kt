/*
 * Record with four string fields; display name and MIME type default to a Java source file.
 */
package com.veltelor.bridge

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class JavaOpenRequestRecord : Record {
    @Field var packageName: String = ""
    @Field var uri: String = ""
    @Field var displayName: String = "Java file"
    @Field var mimeType: String = "text/x-java-source"
}
