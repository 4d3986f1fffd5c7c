/*
 * Holds the server's rotation reply: the port returned and whether it changed.
 */
package com.lorvotia.shangliu

data class PortRotation(val port: Int, val changed: Boolean)
