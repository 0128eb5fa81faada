/*
 * Gives the package name of the passed context as the notification creator.
 */
package content

import android.content.Context

/**
 * 通知を作成したアプリ (パッケージ名)。
 */
object CreatorProvider {
    fun get(context: Context): String = context.packageName
}
