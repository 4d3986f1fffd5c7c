package com.lorvotia.shangliu

private suspend fun tunnelDownCatching(activity: MainActivity): Result<Unit> =
    runCatching {
        activity.controller.down()
    }
