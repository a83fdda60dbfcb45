/*
 * Keeps a disk-cached record of the current session so that a SessionEnd event that was never sent
 * can be sent on the next start. Construction loads the cached Session, or a placeholder already
 * marked reported, and sends its SessionEnd only if the record is marked unreported.
 * startWatchingForMissingSessionEnd writes a fresh unreported record and starts a timer that moves
 * the end time forward every five minutes. stopWatchingForSessionEnd cancels that timer and marks
 * the record reported. Each change alters the shared session under its own lock and then rewrites
 * the whole record to disk.
 */
package com.telvator.bfglib.bfgreporting

import com.telvator.bfglib.bfgutils.bfgAppUtils
import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.cache.DiskCache
import java.util.Date
import java.util.Timer
import java.util.TimerTask

internal class SessionEndEventRecovery @JvmOverloads constructor(val cache: DiskCache<Session> = DiskCache("sessionCache", Session::class.java)) {
    private val tag: String = javaClass.simpleName

    private val missingSessionEndHeartbeatPeriodMs: Long = 300 * 1000 //5 minutes
    private val heartbeatTimerThreadName: String = "SessionEndHeartbeatTimer"
    private val nullSessionEndType: String = "null"
    private val noSessionId = ""

    /**
     * A daemon timer, so its thread alone does not keep the JVM running.
     */
    private var missingSessionEndHeartbeatTimer = Timer(heartbeatTimerThreadName, true)
    var session: Session?
    private val heartbeatTimerTask: TimerTask
    init {
        // The placeholder has eventReported set to true, so when nothing is cached the recovery
        // below sends nothing.
        session = cache.readFromDisk() ?: Session(0, 0, nullSessionEndType, noSessionId, true)

        // This must run before startWatchingForMissingSessionEnd overwrites the cached record with
        // the new session's data.
        recoverMissedSessionEndEvent()

        heartbeatTimerTask = object : TimerTask() {
            // Stamps the current wall-clock time as the session end, so the saved end time is at
            // most one period behind the real one.
            override fun run() = updateSessionEndDate(Date().getTime())
        }
    }

    fun startWatchingForMissingSessionEnd(sessionStartDate: Long, sessionEndedType: String?, sessionId: String) {
        bfgLog.debug(tag, "Started watching for SessionEnd")

        // A null end type is stored as the string "null", because the cached field cannot hold
        // null.
        saveInitialSessionData(sessionStartDate, sessionEndedType ?: nullSessionEndType, sessionId)
        startHeartbeatTimer()
    }

    fun stopWatchingForSessionEnd() {
        bfgLog.debug(tag, "Stopped watching for SessionEnd")

        stopHeartbeatTimer()
        markSessionEndAsReported()
    }

    private fun recoverMissedSessionEndEvent() {
        if (!sessionEndEventWasReported()) {
            bfgLog.d(tag, "Recovering missing SessionEnd event")
            session?.let {
                bfgReporting
                        .sharedInstance()
                        .sendSessionEnd(it.sessionStart, it.sessionEnd, it.sessionEndType, it.sessionId)
            }
            bfgAppUtils.firstLaunchSessionEnded()
        }
    }

    /**
     * The first run comes after one full period (300000 ms), then one run every period after that.
     */
    private fun startHeartbeatTimer() = missingSessionEndHeartbeatTimer.schedule(heartbeatTimerTask, missingSessionEndHeartbeatPeriodMs, missingSessionEndHeartbeatPeriodMs)

    private fun stopHeartbeatTimer() = missingSessionEndHeartbeatTimer.cancel()

    fun saveInitialSessionData(sessionStartDate: Long, sessionEndedType: String, sessionId: String) {
        this.session?.apply {
            synchronized(this) {
                this.sessionStart = sessionStartDate
                // The end starts equal to the start, so a session that dies before the first
                // heartbeat is recovered with zero length.
                this.sessionEnd = sessionStartDate
                this.sessionEndType = sessionEndedType
                this.sessionId = sessionId
                // Clearing the flag is what makes the next construction send this session's
                // SessionEnd if stopWatchingForSessionEnd is never reached.
                this.eventReported = false
                cache.writeToDisk(this)
            }
        }
    }

    fun updateSessionEndDate(sessionEndDate: Long) {
        this.session?.apply {
            synchronized(this) {
                this.sessionEnd = sessionEndDate
                cache.writeToDisk(this)
            }
        }
    }

    fun markSessionEndAsReported() {
        this.session?.apply {
            synchronized(this) {
                this.eventReported = true
                cache.writeToDisk(this)
            }
        }
    }

    /**
     * A null session counts as reported, so nothing is recovered for it.
     */
    fun sessionEndEventWasReported(): Boolean = this.session?.eventReported ?: true

}
