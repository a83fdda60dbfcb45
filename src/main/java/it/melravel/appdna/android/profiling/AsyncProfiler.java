/*
 * Runs profiling sessions and schedules them automatically. Configuration (context, key, secret,
 * environment) lives in fields, and any change cancels a running session and forces a reschedule.
 * refreshAutoScheduleTimer compares the stored hash and date of the last success with the current
 * settings to pick a reason and delay. applySchedule then decides whether to replace what the
 * session scheduler has pending. Only one session runs at a time, and a non-null session field
 * marks it. onSessionEnd clears that field, records a success, and then resumes scheduling, with a
 * one-hour retry after a failure.
 */
package it.melravel.appdna.android.profiling;

import android.content.Context;

import it.melravel.appdna.android.common.DateUtilities;
import it.melravel.appdna.android.log.Logger;
import it.melravel.appdna.android.log.Manager;

import java.util.Date;

class AsyncProfiler implements SecretProfiler,
        AsyncProfilerSession.CompletionDelegate, AsyncProfilerSessionScheduler.DelegateSession {

    private static final String TAG = "AsyncProfilerSession";
    private static final String UNUSED_API_SECRET ="***";

    /**
     * Goes through the Main logger, so the d and v calls in this class reach no output. Only e and
     * w would.
     */
    private static final Logger.Scoped logger = Manager.getMainLogger().scopedTo(TAG);

    /**
     * Loaded at most once, when the first non-null context arrives, and passed to every session.
     */
    protected UsageSessionStats usageSessionStats;

    /**
     * Starts in PERIODIC mode at ONCE_A_WEEK; see the inner class constructor.
     */
    private NotifyingAutomatedSchedule automatedSchedule;
    @Override
    public Profiler.AutomatedSchedule getAutomatedSchedule(){ return automatedSchedule;}

    private Context context;
    private String apiKey;
    private String apiSecret;
    private Profiler.ServiceEnvironment serviceEnvironment;
    private AsyncProfilerSession session;
    private AsyncProfilerSessionScheduler sessionScheduler;
    private ProfilerStateStorage stateStorage;

    //region Public Methods

    public AsyncProfiler() {
        // With a null context the profiler stays unconfigured until configure supplies one.
        this(null);
    }

    public AsyncProfiler(Context context) {
        updateContext(context);
        // Empty strings rather than null, so isConfigured and getConfigHash can call methods on
        // them. Empty counts as not configured.
        apiKey="";
        apiSecret="";
        serviceEnvironment = Profiler.ServiceEnvironment.PRODUCTION;
        automatedSchedule = new NotifyingAutomatedSchedule();
        // Created last and handed this object as its delegate. Nothing is scheduled until a
        // configuration change triggers a refresh.
        sessionScheduler = new AsyncProfilerSessionScheduler(this);
    }

    //= Profiler
    @Override
    public void initialize( Context context, String apiKey) {
        // The two-argument forms supply a fixed non-empty secret, so isConfigured can pass with
        // only a key.
        initialize(context, apiKey, UNUSED_API_SECRET);
    }

    @Override
    public void configure(Context context, String apiKey) {
        configure(context, apiKey, UNUSED_API_SECRET);
    }

    //= SecretProfiler
    @Override
    public void initialize( Context context, String apiKey, String apiSecret )
    {
        // Identical to configure, so repeated calls are harmless and only real changes reschedule.
        configure( context, apiKey, apiSecret );
    }

    @Override
    public void configure( Context context, String apiKey, String apiSecret )
    {
        // The context is replaced on every call, even when the keys are unchanged. A context
        // change alone does not trigger a reschedule.
        updateContext(context);

        boolean settingsChanged = false;
        // The setter is called before the || so both setters always run. With settingsChanged
        // first, short-circuiting would skip setApiSecret once the key had changed.
        settingsChanged = setApiKey(apiKey) || settingsChanged;
        settingsChanged = setApiSecret(apiSecret) || settingsChanged;

        if(settingsChanged){
            onConfigurationChanged();
        }
    }

    /**
     * Sets the web service environment for this Profiler to profile to (e.g. Production, Staging).
     * @param serviceEnvironment
     */
    @Override
    public void setTargetService(Profiler.ServiceEnvironment serviceEnvironment){
        // Setting the same environment again does nothing. A different one cancels any running
        // session and reschedules.
        if(this.serviceEnvironment != serviceEnvironment) {
            this.serviceEnvironment = serviceEnvironment;
            onConfigurationChanged();
        }
    }

    @Override
    public void profileNow()
    {
        // If a session is already running, beginSession returns false and this request is dropped.
        beginSession( SessionReason.USER_REQUESTED );
    }

    public boolean sessionInProgress(){
        // The session field is the only in-progress marker, and cleanupSession is what clears it.
        return this.session != null;
    }

    //endregion

    //region Internal Methods
    private boolean isConfigured(){
        // Needs a context and a non-empty key and secret. The setters turn null into "", which
        // fails here.
        return this.context != null && !this.apiKey.isEmpty() && !this.apiSecret.isEmpty();
    }

    private void updateContext(Context context) {
        if (context != null) {
            // Note: Store for the Application Context to use lifetime of app (not Activity lifetime)
            this.context = context.getApplicationContext();
            // Storage is rebuilt for each new context, and it holds the last successful profile's
            // date and config hash.
            this.stateStorage =
                    ProfilerStateStorage.SharedPreference.createForMainProfiler(this.context);
            // Stats load only while usageSessionStats is null, so later contexts do not reload
            // them.
            this.lazyLoadUsageStats();
        }
        else {
            // Without storage, refreshAutoScheduleTimer treats the profiler as unconfigured and
            // cancels scheduling.
            this.context = null;
            this.stateStorage = null;
        }
    }

    private String getConfigHash()
    {
        // Concatenates decimal hash codes, so negative values include '-'. For example, key "a"
        // (hash 97) and secret "b" (hash 98) start the string with "9798". The result is stored on
        // success and compared later to detect changed settings.
        return
                String.valueOf((apiKey).hashCode())
                        + String.valueOf((apiSecret).hashCode())
                        + String.valueOf((serviceEnvironment.toString()).hashCode())
                        + String.valueOf((apiKey + apiSecret + serviceEnvironment.toString()).hashCode());
    }

    private boolean setApiKey(String newApiKey){
        // Null is stored as "", which leaves the profiler unconfigured.
        if(newApiKey == null){
            newApiKey = "";
        }
        boolean result = false;
        // Reports true only on an actual change, so configure can skip rescheduling when nothing
        // changed.
        if(!newApiKey.equals(this.apiKey)){
            apiKey = newApiKey;
            result = true;
        }
        return result;
    }

    private boolean setApiSecret(String newApiSecret){
        if(newApiSecret == null){
            newApiSecret = "";
        }
        boolean result = false;
        if(!newApiSecret.equals(this.apiSecret)){
            apiSecret = newApiSecret;
            result = true;
        }
        return result;
    }

    //region Scheduling Management

    //= Configuration
    private void onConfigurationChanged()
    {
        // The running session was started with the old settings. cleanupSession detaches this
        // object as its completion delegate before cancelling it.
        if (this.sessionInProgress()) {
            cleanupSession(true);
        }

        // true replaces whatever is pending, even a configuration-change or retry session.
        this.refreshAutoScheduleTimer(true);
    }

    //= Automatic scheduling
    private class NotifyingAutomatedSchedule implements Profiler.AutomatedSchedule{

        //= AutomatedSchedule
        public final Long NEXT_SCHEDULE_IMMEDIATELY_DUE = 100L;
        /**
         * One hour in milliseconds, used as the delay before a retry after a failed session.
         * NEXT_SCHEDULE_IMMEDIATELY_DUE is 100 ms.
         */
        public final long FAILURE_RETRY_DURATION = DateUtilities.hoursInMillis(1);

        private Mode mode;
        @Override
        public Mode getMode() {
            return mode;
        }
        public boolean isOn(){
            return this.getMode() != Mode.NONE;
        }

        private Frequency frequency;
        @Override
        public Frequency getFrequency(){
            return this.frequency;
        }
        @Override
        public void setFrequency(Frequency value){
            // Setting an equal frequency does not reschedule.
            if( value != frequency ){
                frequency = value;
                onAutomatedSchedulingChanged();
            }
        }

        //= Construction
        public NotifyingAutomatedSchedule(){
            this.mode = Mode.PERIODIC;
            this.frequency = Frequency.ONCE_A_WEEK;
        }

        //region Public Interface
        public Long getNextScheduleAfterSuccess( final Date lastProfiledDate)
        {
            //= For successful sessions, the next schedule delay should normally reflect the remaining time until the next scheduled (periodic) profile
            Long result;

            // Never profiled successfully, so the next session is due in 100 ms.
            if(lastProfiledDate == null) {
                //= Immediately due
                result = NEXT_SCHEDULE_IMMEDIATELY_DUE;
            }
            else if(!this.isOn() || this.getMode() != Mode.PERIODIC) {
                // null tells refreshAutoScheduleTimer to leave the reason null, which cancels the
                // pending session.
                result = null;
            }
            else{
                //= Due at next scheduled periodic check-in

                final long checkInPeriod = this.getPeriod();
                long nextScheduledCheckInDelay = -1;
                // Example: a weekly period is 604,800,000 ms. A success 2 days ago (172,800,000
                // ms) leaves 432,000,000 ms, which is 5 days. A success 8 days ago gives a
                // negative delay, which is raised to 100. A last date in the future gives more
                // than one period.
                final long timeSinceLastSuccessful = (new Date()).getTime() - lastProfiledDate.getTime();
                nextScheduledCheckInDelay = checkInPeriod - timeSinceLastSuccessful;

                //= If next scheduled date is (nearly) past
                if (nextScheduledCheckInDelay < NEXT_SCHEDULE_IMMEDIATELY_DUE) {
                    //= Overdue
                    nextScheduledCheckInDelay = NEXT_SCHEDULE_IMMEDIATELY_DUE;
                }

                result = nextScheduledCheckInDelay;
            }

            return result;
        }
        //endregion

        //region Internals (Helpers, etc.)
        private long getPeriod()
        {
            // Frequencies not listed in the switch keep this one-day period.
            long numDays=1;
            switch(this.frequency){
                case ONCE_A_QUARTER:
                    numDays = 91;
                    break;
                case ONCE_A_MONTH:
                    numDays=30;
                    break;
                case ONCE_A_WEEK:
                    numDays=7;
                    break;
            }
            return DateUtilities.daysInMillis(numDays);
        }
        //endregion
    }//class NotifyingAutomatedSchedule

    private void onAutomatedSchedulingChanged()
    {
        // NOTE: Just update the timer, allowing it to be overridden by any other future scheduled reasons
        if (!this.sessionInProgress()) {
            // During a session nothing is changed now. The new frequency is applied when
            // onSessionEnd resumes scheduling. false lets a pending configuration-change or retry
            // session stay.
            this.refreshAutoScheduleTimer(false);
        }
    }

    /**
     * A retry replaces any pending schedule, but only when configured and automation is on.
     * Otherwise the normal refresh runs, which also covers success and user-requested sessions.
     */
    private void resumeAutomatedScheduling( final boolean sessionFailed )
    {
        //= Resume any automated re-scheduling
        if(this.isConfigured() && this.automatedSchedule.isOn() && sessionFailed)
        {
            //= Try once more in the near future, if session has failed
            this.applySchedule(
                    SessionReason.FAILURE_RETRY,
                    automatedSchedule.FAILURE_RETRY_DURATION,
                    true);
        }
        else
        {
            //= Whether disabled or, if session has "[Auto-]Scheduled" or "User-Requested", based on last-good-check-date and current configuration
            this.refreshAutoScheduleTimer(false);
        }
    }

    private void refreshAutoScheduleTimer( final boolean overrideWithoutYielding )
    {
        // Only update timer if not currently in session, and configuration is valid
        if (this.sessionInProgress() == false)
        {
            SessionReason autoScheduleSessionReason = null;
            // A null reason with delay 0 makes applySchedule cancel any pending session.
            long scheduleDelay = 0;//=Immediate; may be overridden

            // Unconfigured or without storage, the reason stays null, so the pending session is
            // cancelled.
            if(!this.isConfigured() || stateStorage == null)
            {
                //= No valid configuration for automatic scheduling

            }//if(!this.isConfigured() || stateStorage == null)
            else
            {
                final String lastProfiledConfigHash = this.stateStorage.getLastSuccessfulProfileConfigHash();

                // No stored hash means no success yet. A different hash means the settings changed
                // since the last success. Either way a session is due in 100 ms.
                if (lastProfiledConfigHash == null ||
                        lastProfiledConfigHash.equals(this.getConfigHash()) == false) {
                    autoScheduleSessionReason = SessionReason.CONFIGURATION_CHANGE;
                    scheduleDelay = this.automatedSchedule.NEXT_SCHEDULE_IMMEDIATELY_DUE;
                }
                else {
                    //= Schedule the next profile per set configuration
                    switch(this.automatedSchedule.getMode()){
                        case PERIODIC:
                            // A null date gives a 100 ms delay. Mode NONE gives null, which leaves
                            // the reason null.
                            Date lastProfiledDate = stateStorage.getLastSuccessfulProfileDate();
                            Long periodicScheduleDelay = this.automatedSchedule.getNextScheduleAfterSuccess(lastProfiledDate);
                            if(periodicScheduleDelay != null){
                                scheduleDelay = periodicScheduleDelay;
                                autoScheduleSessionReason = SessionReason.AUTO_SCHEDULED;
                            }
                            break;
                        // Modes other than PERIODIC leave the reason null, which cancels
                        // scheduling.
                        default:
                            // No case handler; no scheduled sessions (implicitly).
                    }
                }
            }//else ! if(!this.isConfigured() || stateStorage == null)
            applySchedule(autoScheduleSessionReason, scheduleDelay, overrideWithoutYielding);
        }//if (this.sessionInProgress() == false)
    }

    /**
     * A null reason always cancels, even when yielding. Without override, a pending
     * CONFIGURATION_CHANGE blocks any replacement, and a pending FAILURE_RETRY blocks only
     * AUTO_SCHEDULED. For example, with a retry pending, a frequency change keeps the retry.
     */
    protected void applySchedule( SessionReason scheduledReason, long scheduleDelay, boolean overrideWithoutYielding)
    {
        boolean yieldToExistingState = false;
        if(!overrideWithoutYielding){
            // Compared by identity, which works because reasons are the shared static instances
            // below. A new SessionReason with the same enum value would not match.
            if(this.sessionScheduler.getScheduledSessionReason() == SessionReason.CONFIGURATION_CHANGE){
                //= A pending configuration-change session takes priority
                yieldToExistingState = true;
            }

            if(this.sessionScheduler.getScheduledSessionReason() == SessionReason.FAILURE_RETRY
                    && scheduledReason == SessionReason.AUTO_SCHEDULED)
            {
                //= Let current schedule continue
                yieldToExistingState = true;
            }
        }

        if(scheduledReason == null){
            this.sessionScheduler.cancelNextSession();
        }
        else if(!yieldToExistingState){// ...and reason is non-null
            //= Replace current scheduled state
            this.sessionScheduler.cancelNextSession();
            // Cancelling first ensures at most one pending session.
            this.sessionScheduler.scheduleNextSession(scheduleDelay, scheduledReason);
        }

    }//applySchedule
    //endregion
    //endregion

    //region Session Management
    static class SessionReason {

        enum Reason
        {
            USER_REQUESTED,
            CONFIGURATION_CHANGE,
            AUTO_SCHEDULED,
            FAILURE_RETRY
        }

        public final Reason reason;

        public SessionReason(Reason reason)
        {
            this.reason = reason;
        }

        @Override
        public String toString()
        {
            return reason.toString();
        }

        /**
         * Shared instances that the scheduling code compares with ==.
         */
        static final SessionReason USER_REQUESTED = new SessionReason(Reason.USER_REQUESTED);
        static final SessionReason CONFIGURATION_CHANGE = new SessionReason(Reason.CONFIGURATION_CHANGE);
        static final SessionReason AUTO_SCHEDULED = new SessionReason(Reason.AUTO_SCHEDULED);
        static final SessionReason FAILURE_RETRY = new SessionReason(Reason.FAILURE_RETRY);

        /**
         * Gives "None (Cancel)" for null, matching applySchedule, where null cancels.
         */
        public static String scheduleApplyDescription(SessionReason r){
            String result = "None (Cancel)";
            if(r!=null){
                result = r.toString();
            }
            return result;
        }
    }

    @Override
    public boolean beginSession( SessionReason reason )
    {

        logger.d( "Beginning session for reason " + reason );

        if( reason.reason == SessionReason.Reason.AUTO_SCHEDULED )
        {
        }
        //= Begin
        boolean result = false;
        // Only one session at a time, and false tells the caller nothing was started.
        if( this.sessionInProgress() )
        {
            result = false;
        }
        else
        {
            // Cancel any other scheduled session, then start this one
            this.sessionScheduler.cancelNextSession();

            // Captures the current settings and stats, with this object as the completion delegate
            // that onSessionEnd implements.
            this.session = new AsyncProfilerSession(
                    this.context, this.apiKey, this.apiSecret, this.serviceEnvironment,
                    this.usageSessionStats, this);

            result = true;
        }//else ! if( this.sessionInProgress() )

        return result;
    }

    private void cleanupSession( boolean cancel )
    {
        if( this.session != null )
        {
            // Cleared before cancel, so this object is no longer the session's completion delegate
            // when it is cancelled.
            this.session.setCompletionDelegate(null);

            if( cancel )
            {
                this.session.cancel();
            }

            this.session = null;
        }//if( this.session != null )

        // Logged even when there was no session to clean up.
        logger.v( "Cleaning up session " + (cancel ? "(cancelled)" : ""));
    }

    //region Session Callback Implementation

    //= Public (interface) callback

    /**
     * Callback notified at the termination of a profiler session.
     * @param session The session exiting.
     * @param endReason The reason the session is being terminated.
     */
    @Override
    public void onSessionEnd(
            AsyncProfilerSession session,
            AsyncProfilerSession.EndReason endReason )
    {
        // Any end reason other than SUCCESSFUL counts as a failure and leads to a retry.
        final boolean sessionFailed =  endReason != AsyncProfilerSession.EndReason.SUCCESSFUL ;

        // Must come first: refreshAutoScheduleTimer does nothing while sessionInProgress is true.
        this.cleanupSession(false);

        if(!sessionFailed && stateStorage != null){
            // Records the success time and current hash. A later refresh with a matching hash then
            // schedules from this date.
            this.stateStorage.updateLastSuccessfulProfile(new Date(), getConfigHash());
        }

        logger.d("Session ended: " + endReason);

        this.resumeAutomatedScheduling( sessionFailed );
    }//onSessionEnd
    //endregion
    //endregion

    //region Analytics Stats Persistence

    protected void lazyLoadUsageStats() {
        // Ensure usage stats tracker is initialized
        if( this.usageSessionStats == null )
        {
            // Get tracker (loads stats from cache, or initializes if DNE)
            final UsageSessionTracker usageSessionTracker =
                    UsageSessionTracker.getOrCreateMainTracker(this.context);
            // Runs only while usageSessionStats is null, so the stats object is shared by every
            // later session.
            this.usageSessionStats = usageSessionTracker.getStats();
        }
    }
    //endregion
}
