/*
 * Runs RevocationQueue.drain on one background thread whenever the persisted job 7021 has any
 * network. It reports the result through jobFinished, so a true result is retried with exponential
 * backoff that starts at 30 s.
 */
package net.cydedex.st;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Device-restart-surviving delivery for revocations that require connectivity. */
public final class RevocationJob extends JobService {
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Future<?> pending;

    public static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Skips when the job is already pending, so repeated wipes don't replace the queued job.
        if (scheduler.getPendingJob(7021) == null) scheduler.schedule(new JobInfo.Builder(
                        7021, new ComponentName(context, RevocationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        pending = io.submit(() -> {
            boolean retry = RevocationQueue.drain(this);
            // Once onStopJob has cancelled the future, the interrupt flag suppresses jobFinished,
            // because the system has already ended this run.
            if (!Thread.currentThread().isInterrupted()) jobFinished(params, retry);
        });
        // True tells JobScheduler the work continues on the executor until jobFinished is called.
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) {
        if (pending != null) pending.cancel(true);
        // True asks for the stopped job to be rescheduled.
        return true;
    }
    @Override public void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }
}
