/*
 * A screen that shows one component update's name and download percentage, driven by broadcasts.
 * The receiver is registered in onCreate and unregistered in onDestroy, and it takes two actions.
 * A progress broadcast counts only for the detail on show; the package's NextChapter.Download
 * broadcast replaces that detail. When the start intent holds a detail, a dialog that cannot be
 * dismissed asks first: yes starts DownloadComponentService, no closes the screen.
 */
package com.galtenor.open.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenor.open.DownloadComponentService;
import com.galtenor.open.GameDetail;
import com.wawagame.qmgd.mz.R;

/**
 * Shows an update of the game and its download progress. Started with a detail (an update the
 * player is asked about) it asks first, then starts the download; started while the game runs it
 * gets the detail of the forced update by broadcast. It closes when the download is done.
 */
public class NextChapter extends Activity {
    /**
     * This stays null until show runs, and progress that arrives before then is dropped.
     */
    private GameDetail mDetail;
    private TextView mTitle;
    private ProgressBar mProgress;
    private TextView mStatus;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadComponentService.PROGRESS_INTENT.equals(intent.getAction())) {
                // Progress for any other game is ignored by comparing gameId.
                if (mDetail != null && mDetail.gameId.equals(intent.getStringExtra(DownloadComponentService.GAMEID))) {
                    showProgress(intent.getIntExtra(DownloadComponentService.PROGRESS, 0));
                }
            } else {
                show((GameDetail) intent.getSerializableExtra("detail"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.next_chapter);
        mTitle = (TextView) findViewById(R.id.next_chapter_title);
        mProgress = (ProgressBar) findViewById(R.id.next_chapter_progress);
        mStatus = (TextView) findViewById(R.id.next_chapter_status);
        IntentFilter filter = new IntentFilter(DownloadComponentService.PROGRESS_INTENT);
        filter.addAction(getPackageName() + ".action.NextChapter.Download");
        registerReceiver(mReceiver, filter);

        final GameDetail detail = (GameDetail) getIntent().getSerializableExtra("detail");
        if (detail != null) {
            show(detail);
            // A mobile data connection gets its own wording for the question.
            boolean mobile = getIntent().getBooleanExtra("dataConnection", false);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.next_chapter_title)
                    .setMessage(mobile ? R.string.next_chapter_ask_mobile : R.string.next_chapter_ask)
                    .setPositiveButton(R.string.next_chapter_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent download = DownloadComponentService.downloadIntent(NextChapter.this, detail);
                            // asked for by the player: not held back to wifi
                            download.putExtra(DownloadComponentService.AUTODL, false);
                            startService(download);
                            // Showing 0 right away makes the page reflect the started download
                            // before the first broadcast arrives.
                            showProgress(0);
                        }
                    })
                    .setNegativeButton(R.string.next_chapter_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void show(GameDetail detail) {
        mDetail = detail;
        mTitle.setText(detail.gameName);
    }

    private void showProgress(int progress) {
        if (progress < 0) {
            return; // paused or stopped: the page keeps what it last showed
        }
        // For example, 42 sets the bar to 42 and puts 42 into the status text, while 100 or more
        // also closes the screen.
        mProgress.setProgress(progress);
        mStatus.setText(getString(R.string.next_chapter_downloading, progress));
        if (progress >= 100) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // This pairs with registerReceiver in onCreate; without it the destroyed activity would
        // keep the receiver registered.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
