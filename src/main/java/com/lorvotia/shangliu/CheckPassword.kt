/*
 * Sends the unlock code on the IO dispatcher; a rejection throws.
 */
package com.lorvotia.shangliu

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkPassword(code: String): Unit = withContext(Dispatchers.IO) {
    ServerApi.unlock(code)
}
