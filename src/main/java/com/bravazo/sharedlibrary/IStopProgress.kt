package com.bravazo.sharedlibrary

/** A screen that shows a progress dialog while a lookup runs. */
interface IStopProgress {
    fun stopProgress()
}
