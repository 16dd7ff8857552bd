/*
 * Stand-in for the system DownloadManager on this host (Robolectric), whose own cursor lacks
 * isNull: a Robolectric shadow, registered in robolectric.properties. enqueue records the request
 * and answers its id, a query answers each recorded download as pending with nothing fetched yet,
 * and remove forgets them. It fetches nothing: this host has no network.
 */
package host

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest

@Implements(DownloadManager::class)
class HostDownloadManager {
  private val requests = LinkedHashMap<Long, DownloadManager.Request>()
  private var nextId = 1L

  @Implementation
  protected fun enqueue(request: DownloadManager.Request): Long = nextId++.also { requests[it] = request }

  @Implementation
  protected fun remove(vararg ids: Long): Int = ids.count { requests.remove(it) != null }

  @Implementation
  protected fun query(query: DownloadManager.Query): Cursor {
    val cursor = MatrixCursor(COLUMNS)
    val ids = Shadow.extract<ShadowQuery>(query).ids
    for ((id, request) in requests) {
      if (ids != null && id !in ids) continue
      val shadow = Shadow.extract<ShadowRequest>(request)
      cursor.addRow(arrayOf<Any?>(id, DownloadManager.STATUS_PENDING, 0L, -1L, 0,
        shadow.destination?.toString(), shadow.uri?.toString(), shadow.title?.toString()))
    }
    return cursor
  }

  private companion object {
    val COLUMNS = arrayOf(
      DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
      DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
      DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI,
      DownloadManager.COLUMN_TITLE,
    )
  }
}
