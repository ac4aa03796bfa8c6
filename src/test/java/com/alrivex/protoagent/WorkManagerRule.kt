package com.alrivex.protoagent

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/** A fresh test WorkManager per test (its singleton outlives tests) that runs work at once. */
class WorkManagerRule : ExternalResource() {
    lateinit var context: Application

    override fun before() {
        context = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    override fun after() = WorkManagerImpl.getInstance(context).workDatabase.close()

    fun infos(uniqueName: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get()

    /** Runs the enqueued periodic or constrained work of that name now. */
    fun run(uniqueName: String) {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        for (info in infos(uniqueName)) {
            driver.setAllConstraintsMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
        }
    }
}
