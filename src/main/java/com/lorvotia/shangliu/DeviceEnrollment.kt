package com.lorvotia.shangliu

/**
 * address is the tunnel address that the server gives this device, such as 10.66.0.2/32.
 */
data class DeviceEnrollment(val address: String)
