/*
 * Runs the one-shot upload job queued by SvrTagHandler: it rebuilds an SvrAlert from the job
 * extras, sends it on a background thread and tells the dispatcher whether to retry. onStartJob
 * starts an AsyncTask whose result reaches onPostExecute, which closes the job with jobFinished.
 */
package com.talvario.drivewell.service.svr;

import android.os.AsyncTask;
import android.os.Bundle;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.SvrAlertRequest;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.SvrAlert;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

public class SvrUploadJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        CmtService.init(this,"SvrUploadJobService");
        new SvrUploadTask(this, params).execute();
        // True keeps the job open while the AsyncTask runs; it ends only when finish calls
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.w("SvrUploadJobService","onStopJob");
        // True asks the dispatcher to reschedule a job stopped before it finished.
        return true;
    }

    private static class SvrUploadTask extends AsyncTask<Void,Void,Boolean> {
        private final JobService service;
        private final SvrAlert alert;
        private final JobParameters jobParams;

        SvrUploadTask(JobService service, JobParameters params) {
            this.service = service;
            this.jobParams = params;
            Bundle parms=params.getExtras();
            String mac=parms.getString("mac");
            long ts=parms.getLong("ts");
            Location location=null;
            // Location is absent when the handler had no fix or permission; malformed JSON is
            // logged and the alert is still sent without a location.
            if (parms.containsKey("location")) {
                String locationJson=parms.getString("location");
                try {
                    location = CmtService.getGson().fromJson(locationJson, new TypeToken<Location>(){}.getType());
                } catch (JsonSyntaxException e) {
                    CLog.e("SvrUploadJobService","Failed to parse location " + locationJson,e);
                }
            }
            this.alert=new SvrAlert(ts,mac,location);
            CLog.i("SvrUploadJobService","sending " + alert);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return sendAlert(voids);
        }

        @Override
        protected void onPostExecute(Boolean needsReschedule) {
            finish(needsReschedule);
        }

        // returns true when the job should be retried
        protected Boolean sendAlert(Void...voids) {
            SvrAlertRequest req=new SvrAlertRequest(service,alert);
            NetworkResultStatus status = req.makeRequest();
            if (status == NetworkResultStatus.SUCCESS) {
                return false;
            }
            // A 4xx code means the server refused this alert, so retrying cannot help and the job
            // is dropped. Any other failure is treated as transient and retried.
            if (req.getCode() >= 400 && req.getCode() < 500) {
                CLog.w("SvrUploadJobService","sent " + alert + " rejected, code=" + req.getCode());
                return false;
            } else {

                CLog.i("SvrUploadJobService","send " + alert + " transient network error, code=" + req.getCode());
                return true;
            }
        }

        protected void finish(Boolean needsReschedule) {
            // Runs on the main thread from onPostExecute; passing true hands the job back for a
            // backoff retry.
            service.jobFinished(jobParams,needsReschedule);
        }
    }
}
