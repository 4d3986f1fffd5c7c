package com.lorvotia.shangliu

private suspend fun tunnelDownCatchingAgain(activity: MainActivity): Result<Unit> =
    runCatching {
        activity.controller.down()
    }
