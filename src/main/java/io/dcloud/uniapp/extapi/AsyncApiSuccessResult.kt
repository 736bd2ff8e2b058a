package io.dcloud.uniapp.extapi

/** The result handed to an async API's success callback. */
interface AsyncApiSuccessResult : AsyncApiResult
