/*
 * Fetches the server profile; unlike the other server calls here, it passes no token.
 */
package com.lorvotia.shangliu

internal suspend fun fetchProfile(): ServerProfile = ServerApi.profile()
