package com.lorvotia.shangliu

/**
 * Each call issues a fresh ServerApi.profile() request; nothing is cached here.
 */
private suspend fun adoptServerPortProfile(): ServerProfile = ServerApi.profile()
