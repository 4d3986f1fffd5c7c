/*
 * Passes the token and failed port to the server's rotate call and returns its PortRotation.
 */
package com.lorvotia.shangliu

internal suspend fun rotatePort(
    token: String,
    failedPort: Int,
): PortRotation {
    return ServerApi.rotate(token, failedPort)
}
