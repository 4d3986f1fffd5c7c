package com.lorvotia.shangliu

internal suspend fun tunnelDownCatchingAgain(activity: MainActivity): Result<Unit> =
    runCatching {
        activity.controller.down()
    }
