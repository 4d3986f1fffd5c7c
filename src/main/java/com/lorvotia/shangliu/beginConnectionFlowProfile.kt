package com.lorvotia.shangliu

/**
 * Same ServerApi.profile() request as adoptServerPortProfile, with identical result type.
 */
internal suspend fun beginConnectionFlowProfile(): ServerProfile = ServerApi.profile()
