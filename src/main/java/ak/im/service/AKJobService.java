/*
 * Starts the core service when the system runs this job. onStartJob only passes the job parameters
 * to a handler on the main thread and returns true, meaning the job is still running. The handler
 * marks the job finished and asks for a reschedule, then starts the core service. It cancels the
 * connectivity job scheduler when the app is not exempt from battery optimizations.
 */
package ak.im.service;

import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;

public class AKJobService extends JobService
{
    String mTag="AKJobService";
    private Handler messageHandler=new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            jobFinished((JobParameters) msg.obj,true);
            AppLogger.i(mTag,"start ak-core service in job service");
            AkeyChatUtils.startAKCoreService(AKJobService.this);
            if (!AkeyChatUtils.isIgnoringBatteryOptimizations())
                AkeyChatUtils.cancelConnectivityJobScheduler();
            return true;
        }
    });



    @Override
    public boolean onStartJob(JobParameters params)
    {
        AppLogger.i(mTag,"on start job");
        messageHandler.sendMessage(Message.obtain(messageHandler,1,params));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // Drops a message that has not yet run, so the core service is not started after the
        // system stops the job. Returning false asks for no reschedule.
        messageHandler.removeMessages(1);
        return false;
    }
}
