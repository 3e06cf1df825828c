/*
 * Screen that registers itself with the application, starts an update or repair on each resume and
 * shows the updater's callbacks as progress and status text. The intent extra __reqair__ picks
 * repair over update and also decides whether Done opens the main activity or just closes the
 * screen. Progress runs up to 1000 in fixed bands: preparation up to 200, download or repair
 * 300–600, file update 600–900, done at 1000. After an update the main activity opens as a fresh
 * task, no sooner than one second after onBegin.
 */
package com.landedor.apps.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landedor.httpupdater.HttpUpdaterError;
import com.landedor.httpupdater.HttpUpdaterNotify;
import com.landedor.httpupdater.HttpUpdaterProgress;

public class UpdateActivity extends AppCompatActivity {

    private final static String TAG = "sttunapps";

    /**
     * Set in onBegin; onUpdateDone uses it to keep the screen up for at least one second.
     */
    private long updatestarttime =  0;
    /**
     * Total taken from the last begin event, used as the divisor for the process events that
     * follow it.
     */
    private int updatedownloadcount = 0;
    /**
     * Read from the intent in onResume; false means a repair run.
     */
    private boolean updatenow = true;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Registered before onResume starts a run, so the earliest callbacks already reach this
        // screen.
        LandedorApplication.getInstance().setCurrentUpdateActivity(this);
        ImageView imageViewBackgroud = findViewById(R.id.imageViewBackgroud);
        imageViewBackgroud.setImageResource(R.drawable.backgroup);
        Intent intent = getIntent();
        Uri host = intent.getData();
        if(null != host) {
            Log.i(TAG, "run by scheme : " + host);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // The extra defaults to false, so a plain launch performs an update.
        updatenow = !intent.getBooleanExtra("__reqair__", false);
        LandedorApplication.getInstance().startHttpUpdated(updatenow);
    }

    public void showErrorNow(int mesid) {
        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textinfo = findViewById(R.id.textViewInfo);
        progressBar.setProgress(0);
        textinfo.setText(mesid);
        Button buttonDone = findViewById(R.id.buttonDone);
        buttonDone.setVisibility(View.VISIBLE);
    }

    void onGetServerInfoError() {
        // Called from the server-info worker thread, hence the switch to the UI thread.
        runOnUiThread(() -> showErrorNow(R.string.ServerInfoFailed));
    }

    void onBegin() {
        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textinfo = findViewById(R.id.textViewInfo);
        progressBar.setProgress(0);
        textinfo.setText(R.string.update_begin);
        updatestarttime = System.currentTimeMillis();
    }

    void onError(HttpUpdaterError error, String message) {
        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textinfo = findViewById(R.id.textViewInfo);
        progressBar.setProgress(0);
        textinfo.setText(String.format(getString(R.string.update_error), error, message));
        Button buttonDone = findViewById(R.id.buttonDone);
        buttonDone.setVisibility(View.VISIBLE);
    }

    void onProgress(HttpUpdaterProgress progress, int cursize, String current) {
        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textinfo = findViewById(R.id.textViewInfo);
        switch(progress) {
            case HP_UNZIP_LOCAL_DATA :
                progressBar.setProgress(10);
                textinfo.setText(R.string.update_unzip_local);
                break;
            case HP_DOWNLOAD_HASHMETA :
                progressBar.setProgress(100);
                textinfo.setText(R.string.update_down_hashmeta);
                break;
            case HP_COMPARE_META :
                progressBar.setProgress(200);
                textinfo.setText(R.string.update_compare_meta);
                break;
            case HP_DOWNLOAD_BEAGIN :
                updatedownloadcount = cursize;
                progressBar.setProgress(300);
                textinfo.setText(R.string.update_download_begin);
                break;
            case HP_DOWNLOAD_PROCESS :
                // Maps cursize from 0..count onto 300..600, e.g. 5 of 20 gives 300*5/20+300 = 375;
                // a zero count jumps to 600 and avoids dividing by zero.
                if(0 < updatedownloadcount) {
                    progressBar.setProgress((300 * cursize) / updatedownloadcount + 300);
                } else {
                    progressBar.setProgress(600);
                }
                textinfo.setText(String.format(getString(R.string.update_download_process), current));
                break;
            case HP_REPAIR_BEAGIN :
                updatedownloadcount = cursize;
                progressBar.setProgress(300);
                textinfo.setText(R.string.update_repair_begin);
                break;
            case HP_REPAIR_PROCESS :
                // Same 300..600 mapping as the download band.
                if(0 < updatedownloadcount) {
                    progressBar.setProgress((300 * cursize) / updatedownloadcount + 300);
                } else {
                    progressBar.setProgress(600);
                }
                textinfo.setText(String.format(getString(R.string.update_repaire_process), current));
                break;
            case HP_UPDATE_BEGIN :
                updatedownloadcount = cursize;
                progressBar.setProgress(600);
                textinfo.setText(R.string.update_update_begin);
                break;
            case HP_UPDATE_FILES :
                // File update uses 600..900, e.g. 10 of 10 gives 300*10/10+600 = 900.
                if(0 < updatedownloadcount) {
                    progressBar.setProgress((300 * cursize) / updatedownloadcount + 600);
                } else {
                    progressBar.setProgress(900);
                }
                textinfo.setText(String.format(getString(R.string.update_update_process), current));
                break;
        }
    }

    void onUpdateDone(HttpUpdaterNotify.DoneStatus status) {
        Log.i(TAG, "onUpdateDone " + status);
        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textinfo = findViewById(R.id.textViewInfo);
        progressBar.setProgress(1000);
        textinfo.setText(R.string.update_update_done);
        // E.g. started 400 ms ago gives a 600 ms wait; once a full second has passed the main
        // activity opens at once.
        long delay = 1000 - (System.currentTimeMillis() - updatestarttime);
        if(delay > 0) {
            progressBar.postDelayed(this::showMainActivity, delay);
        } else {
            showMainActivity();
        }
    }

    void onRepairDone() {
        Log.i(TAG, "onRepairDone");
        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textinfo = findViewById(R.id.textViewInfo);
        progressBar.setProgress(1000);
        textinfo.setText(R.string.update_repair_done);
        Button buttonDone = findViewById(R.id.buttonDone);
        buttonDone.setVisibility(View.VISIBLE);
    }

    void onCleanup() {

    }

    /**
     * Done button handler: after an update it opens the main activity, after a repair run it only
     * closes this screen.
     */
    public void onDoneClick(View view) {
        if(updatenow) {
            showMainActivity();
        } else {
            finish();
        }
    }

    void showMainActivity() {
        Intent intent = new Intent(this, LandedorApplication.getInstance().getMainActivityClass());
        // NEW_TASK with CLEAR_TASK discards this screen and the rest of the task, so back does not
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
