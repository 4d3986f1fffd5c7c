/*
 * Holds the host, port and server public key that ServerApi.profile parses from its response.
 */
package com.lorvotia.shangliu

data class ServerProfile(
    val host: String,
    val port: Int,
    val serverPublicKey: String
)
