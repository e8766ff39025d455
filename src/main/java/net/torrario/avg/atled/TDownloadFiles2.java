/*
 * Downloads and checks a game's data files against a server list, driven one step at a time by
 * repeated tick calls. A caller calls start, then calls tick until isBusy is false, then reads
 * getResult. tick requests a comma-separated list, keeps the entries that resolve inside the
 * storage directory, and checks local copies in three passes: headers (.mkh), packs (.mkp), then
 * everything else. Each missing or wrong entry goes into a download queue, and each downloaded
 * file is checked by size, version and MD5 before the next one starts. The phase field is shared
 * by tick and every dialog and cancel listener, and the listeners move the run forward by setting
 * it.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every storage, HTTP, authentication and global-data access casts the context to Avg, so the
 * constructor must be given an Avg. All run state lives in fields between ticks, so one instance
 * drives one run at a time.
 */
public class TDownloadFiles2 {

    /**
     * Codes returned by getResult once the run is idle.
     */
    public static final int ResultNoError = 0;
    public static final int ResultCancel = 1;
    private static final int PhaseNone = 0;
    private static final int PhaseStart = 1;
    private static final int PhaseGetList = 3;
    private static final int PhaseGetListWait = 4;
    private static final int PhaseFileCheckMkh = 5;
    private static final int PhaseFileCheckMkp = 6;
    private static final int PhaseFileCheckOther = 7;
    private static final int PhaseFileDownload = 8;
    private static final int PhaseFileDownloadWait = 9;
    private static final int PhaseFileCheck = 10;
    private static final int PhaseFileCheckMD5Wait = 11;
    private static final int PhaseCancel = 20;
    private static final int PhaseEnd = 21;
    /**
     * No case in tick handles this value, so tick does nothing and returns true until a dialog
     * listener stores the next phase.
     */
    private static final int PhaseDialogWait = 99;
    private static final int ProgressAuthentication = 0;
    private static final int ProgressVersionList = 1;
    private static final int ProgressListGet = 2;
    private static final int ProgressInitializePack = 3;
    private static final int ProgressFileMessage = 4;
    private static final int ProgressFileGet = 5;
    /**
     * The same name is used to request the list and to read it back from the cache.
     */
    private static final String ListFileName = "list.txt";
    private static final String Message0 = "進行状況 ";
    private static final String Message1 = "ダウンロード済みファイルチェック中";
    private static final String Message2 = "\n通信中... ";
    private static final String Message3 = "\nファイルチェック中... ";
    /**
     * Counts consecutive failures for the current queued file. The first three failures go
     * straight back to PhaseFileDownload, and the fourth shows a dialog and resets the count to 0.
     */
    private int retry;
    /**
     * Phase that the retry button of showErrorDialog2 or showErrorDialog3 resumes: PhaseGetList
     * for a failed list request, PhaseFileDownload for a failed file.
     */
    private int retryPhase;
    private boolean checkUpdate;
    private int result;
    private int phase;
    private Context context;
    /**
     * List entries as raw lines. Field 0 is the local name, field 1 is passed to the downloader
     * and to checkVersion, field 2 is the expected size in bytes, and field 3 is the expected MD5.
     */
    private List<String> files;
    /**
     * Indexes into files during the three check passes and into filesDl during download. It is
     * reset to 0 at each pass change.
     */
    private int filesCounter;
    private int counter;
    private int listCounter;
    /**
     * Fields of the current entry. They are kept as a field because PhaseFileCheck and
     * PhaseFileCheckMD5Wait reuse the values split in PhaseFileDownload on earlier ticks.
     */
    private String[] array;
    /**
     * Entries that failed a local check and must be fetched, in list order.
     */
    private List<String> filesDl;
    private Task task;
    private ProgressDialog progressDialog;

    public TDownloadFiles2(Context context) {
        this.context = context;
    }


    /**
     * Only arms the run. The next tick shows the start dialog, and nothing is fetched until the
     * user confirms.
     */
    public void start(boolean checkUpdate) {
        this.checkUpdate = checkUpdate;
        this.phase = PhaseStart;
    }

    public void initialize(boolean update, boolean all, int phase) {

    }

    /**
     * Runs one step of the current phase and returns false only when idle. Each check pass handles
     * one list entry per call, so the UI stays responsive between entries.
     */
    public boolean tick() {
        switch (this.phase) {
            case PhaseNone:
                return false;
            case PhaseStart:
                showStartDialog();
                break;
            case PhaseGetList:
                // 通信開始
                ((Avg) this.context).tstorage.putCache(null, null);
                ((Avg) this.context).tHttp.executeCgi(ListFileName, ((Avg) this.context).authentication.bought ? "listbuy" : "listtry", "", false);
                // The request runs asynchronously; the next phase polls for it to finish.
                this.phase = PhaseGetListWait;
                break;
            case PhaseGetListWait:
                if (!((Avg) this.context).tHttp.isBusy()) {
                    int status = ((Avg) this.context).tHttp.getErrorStatus();
                    ((Avg) this.context).tHttp.clearErrorStatus();
                    if (status != THttp.StatusNoError) {
                        this.retryPhase = PhaseGetList;
                        showErrorDialog2();
                        break;
                    }
                    // Each line's first field is resolved against the storage path. A name that
                    // canonicalizes outside it, such as one beginning with "../", is dropped and
                    // is never checked or downloaded.
                    List<String> listed = ((Avg) this.context).tstorage.loadTextCache(ListFileName);
                    this.files = new ArrayList<>();
                    for (String entry : listed) {
                        if (isInStorage(entry.split(",")[0])) {
                            this.files.add(entry);
                        }
                    }
                    this.filesDl = new ArrayList<>();
                    this.filesCounter = 0;

                    // Every entry whose name has a dot advances the bar in exactly one of the
                    // three passes, so a max of files.size() is reached when every kept name has
                    // an extension.
                    showProgress();
                    setProgressMessage(Message1);
                    setProgressMax(this.files.size());
                    this.phase = PhaseFileCheckMkh;
                }
                break;
            // Header pass. It runs before the pack pass because a bad header also deletes its pack
            // here, and the pack pass then finds that pack at size 0 and queues it.
            case PhaseFileCheckMkh:
                if (this.filesCounter >= this.files.size()) {
                    this.filesCounter = 0;
                    this.counter = 1;
                    this.phase = PhaseFileCheckMkp;
                    break;
                }
                String item = this.files.get(this.filesCounter);
                this.array = item.split(",");
                {
                    int pos = this.array[0].lastIndexOf('.');
                    if (pos >= 0) {
                        if (this.array[0].substring(pos).equals(".mkh")) {
                            long localsize;
                            int size;
                            boolean removeMKH;
                            boolean removeMKP;
                            boolean flag = false;
                            localsize = checkSize(this.array[0]);
                            size = Integer.parseInt(this.array[2]);
                            removeMKH = false;
                            removeMKP = false;
                            // A missing file reads as length 0, so anything under 8 bytes counts
                            // as absent: both the header and its pack are removed and the header
                            // is queued.
                            if (localsize < 8) {
                                removeMKH = true;
                                removeMKP = true;
                            } else {
                                // A version mismatch also discards the pack, since the pack is
                                // only kept alongside a header of the listed version.
                                flag = checkVersion(this.array[1]);
                                if (!flag) {
                                    removeMKH = true;
                                    removeMKP = true;
                                }
                                // A wrong size queues the header again, but only a file longer
                                // than listed is deleted; a shorter one is left in place. Example:
                                // listed 1000 with local 1200 is deleted and queued, while local
                                // 600 is kept and queued.
                                if (localsize != size) {
                                    flag = false;
                                    if (localsize > size) {
                                        removeMKH = true;
                                    }
                                }
                            }
                            // item is reused as the base name. For example, "data/a.mkh" becomes
                            // "data/a", which yields the header and pack paths removed below.
                            item = this.array[0].substring(0, pos);
                            if (removeMKH) {
                                ((Avg) this.context).tstorage.rm(item + ".mkh");
                            }
                            if (removeMKP) {
                                ((Avg) this.context).tstorage.rm(item + ".mkp");
                            }
                            if (!flag) {
                                this.filesDl.add(this.files.get(this.filesCounter));
                            }
                            this.counter++;

                            incProgress();
                        }
                    }
                }
                this.filesCounter++;
                break;
            // Pack pass. Only the size is compared, and the same rule applies: equal is kept,
            // longer is deleted, and anything else is queued.
            case PhaseFileCheckMkp:
                if (this.filesCounter >= this.files.size()) {
                    // fileCheckMkpからfileCheckOtherへ
                    this.retry = 0;
                    this.filesCounter = 0;
                    this.phase = PhaseFileCheckOther;
                    break;
                }
                item = this.files.get(this.filesCounter);
                this.array = item.split(",");
                {
                    int pos = this.array[0].lastIndexOf('.');
                    if (pos >= 0) {
                        if (this.array[0].substring(pos).equals(".mkp")) {
                            long localsize;
                            int size;
                            boolean flag;
                            localsize = checkSize(this.array[0]);
                            size = Integer.parseInt(this.array[2]);
                            if (localsize == size) {
                                flag = true;
                            } else {
                                flag = false;
                                if (localsize > size) {
                                    ((Avg) this.context).tstorage.rm(this.array[0]);
                                }
                            }
                            if (!flag) {
                                this.filesDl.add(this.files.get(this.filesCounter));
                            }
                            this.counter++;

                            incProgress();

                        }
                    }
                }
                this.filesCounter++;
                break;
            // Pass for every other file that has an extension, checked by size exactly like packs.
            case PhaseFileCheckOther:
                if (this.filesCounter >= this.files.size()) {
                    // fileCheckOtherからfileDownloadへ
                    this.retry = 0;
                    this.filesCounter = 0;
                    this.phase = PhaseFileDownload;
                    break;
                }
                item = this.files.get(this.filesCounter);
                this.array = item.split(",");
                {
                    int pos = this.array[0].lastIndexOf('.');
                    if (pos >= 0) {
                        // Names without a dot match none of the three passes, so they are never
                        // queued.
                        if (!this.array[0].substring(pos).equals(".mkh") &&
                                !this.array[0].substring(pos).equals(".mkp")) {
                            long localsize;
                            int size;
                            boolean flag;
                            localsize = checkSize(this.array[0]);
                            size = Integer.parseInt(this.array[2]);
                            if (localsize == size) {
                                flag = true;
                            } else {
                                flag = false;
                                if (localsize > size) {
                                    ((Avg) this.context).tstorage.rm(this.array[0]);
                                }
                            }
                            if (!flag) {
                                this.filesDl.add(this.files.get(this.filesCounter));
                            }
                            this.counter++;

                            incProgress();

                        }
                    }
                }
                this.filesCounter++;
                break;
            case PhaseFileDownload:
                // Once the queue is exhausted, the download level (2 for bought, 1 otherwise) is
                // recorded and saved, matching which list was requested.
                if (this.filesCounter >= this.filesDl.size()) {
                    if (((Avg) this.context).authentication.bought) {
                        ((Avg) this.context).globaldata.environment.setDownloadedFiles(2);
                    } else {
                        ((Avg) this.context).globaldata.environment.setDownloadedFiles(1);
                    }
                    ((Avg) this.context).tstorage.saveGlobalData();
                    this.phase = PhaseEnd;
                    break;
                }
                LogUtil.log("PhaseFileDownload:" + (this.filesCounter + 1) + "/" + this.filesDl.size());

                this.array = this.filesDl.get(this.filesCounter).split(",");
                ((Avg) this.context).tHttp2.execute(this.array[0], this.array[1]);
                showProgress();
                setProgressMessage(Message0 + (this.filesCounter + 1) + "/" + this.filesDl.size() + Message2 + (((Avg) this.context).debugFlag ? this.array[1] : ""));
                // The max is in KiB, the same unit Task uses for its progress, so the bar is
                // reused for the hash pass. A file under 1024 bytes gives 0, which setProgressMax
                // raises to 1.
                setProgressMax(Integer.parseInt(this.array[2]) / 1024);
                this.phase = PhaseFileDownloadWait;
                break;
            case PhaseFileDownloadWait:
                if (!((Avg) this.context).tHttp2.isBusy()) {
                    int status = ((Avg) this.context).tHttp2.getErrorStatus();
                    ((Avg) this.context).tHttp2.clearErrorStatus();
                    LogUtil.log("PhaseFileDownloadWait:status:" + status);
                    // On success the same entry moves on to local verification; on failure the
                    // retry rule applies.
                    if (status == THttp2.StatusNoError) {
                        setProgressMessage(Message0 + (this.filesCounter + 1) + "/" + this.filesDl.size() + Message3 + (((Avg) this.context).debugFlag ? this.array[1] : ""));
                        this.phase = PhaseFileCheck;
                    } else {
                        this.retry++;
                        // Four consecutive failures lead to a dialog. An I/O status gets the
                        // storage message and any other status gets the network message; both can
                        // resume at PhaseFileDownload.
                        if (this.retry > 3) {
                            this.retry = 0;
                            this.retryPhase = PhaseFileDownload;
                            if (status == THttp2.StatusIOError) {
                                showErrorDialog3();
                            } else {
                                showErrorDialog2();
                            }
                        } else {
                            this.phase = PhaseFileDownload;
                        }
                    }
                }
                break;
            case PhaseFileCheck:
                // Size is checked first because the MD5 task reads the whole file, and a wrong
                // length can never match.
                long size = checkSize(this.array[0]);
                int expSize = Integer.parseInt(this.array[2]);

                if (size == expSize) {
                    LogUtil.log("size ok");
                    // A header of the wrong version is deleted and the run ends through
                    // showErrorDialog with no retry. The result is set to cancel after the dialog
                    // opens; the dialog only moves the phase once a button is pressed.
                    if (checkVersion(this.array[1])) {
                        LogUtil.log("version ok");
                        this.task = new Task(this.context);
                        this.task.execute(this.array[0], this.array[3]);
                        this.phase = PhaseFileCheckMD5Wait;

                    } else {
                        LogUtil.log("version ng");
                        ((Avg) this.context).tstorage.rm(this.array[0]);
                        showErrorDialog();
                        this.result = ResultCancel;
                    }
                } else {
                    LogUtil.log("size ng");
                    // A short file is kept for the next attempt; only an overlong one is deleted.
                    if (size > expSize) {
                        ((Avg) this.context).tstorage.rm(this.array[0]);
                    }
                    this.retry++;
                    // The phase is set before the dialog check because showErrorDialog2 overwrites
                    // it with PhaseDialogWait. Otherwise the download restarts directly.
                    this.phase = PhaseFileDownload;
                    if (this.retry > 3) {
                        this.retry = 0;
                        this.retryPhase = PhaseFileDownload;
                        showErrorDialog2();
                    }
                }
                break;
            case PhaseFileCheckMD5Wait:
                if (this.task != null) {
                    // AsyncTask reports FINISHED only after onPostExecute or onCancelled has run.
                    // A completed task's result is therefore already stored, and a cancelled one
                    // still reads false.
                    if (this.task.getStatus() == AsyncTask.Status.FINISHED) {
                        if (this.task.getResult()) {
                            LogUtil.log("MD5 ok");
                            int pos = this.array[0].lastIndexOf('.');
                            // A verified header causes the pack for its base name to be
                            // initialized. Packs and other files need nothing more than the check.
                            if (pos > 0) {
                                // パックを初期化する
                                if (this.array[0].substring(pos).equals(".mkh")) {
                                    ((Avg) this.context).tstorage.initializePack(((Avg) this.context).tstorage.newPack(), this.array[0].substring(0, pos));
                                    LogUtil.log("initializePack:" + this.array[0].substring(0, pos));
                                }
                            }
                            // Success is the only place the queue index advances and the failure
                            // count resets.
                            this.filesCounter++;
                            this.retry = 0;
                            this.phase = PhaseFileDownload;
                        } else {
                            LogUtil.log("MD5 ng");
                            ((Avg) this.context).tstorage.rm(this.task.getFilename());
                            this.retry++;
                            this.phase = PhaseFileDownload;
                            if (this.retry > 3) {
                                this.retry = 0;
                                this.retryPhase = PhaseFileDownload;
                                showErrorDialog2();
                            }
                        }
                    }
                }
                break;
            // Reached from the progress dialog's cancel listener. This shows an interruption
            // notice whose button and back key both end the run.
            case PhaseCancel:

            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
                alertDialogBuilder.setMessage("処理を中断しました");
                alertDialogBuilder.setPositiveButton("確認",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                phase = PhaseEnd;
                            }
                        }
                );
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        phase = PhaseEnd;
                    }
                });
                alertDialogBuilder.setCancelable(true);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                this.phase = PhaseDialogWait;
            }
            break;
            // Dismisses the progress dialog and goes idle, so isBusy turns false and the next tick
            // returns false.
            case PhaseEnd:
                hideProgress();
                this.phase = PhaseNone;
                break;
        }
        return true;
    }

    public boolean isBusy() {
        return this.phase != PhaseNone;
    }

    /**
     * Confirming moves to PhaseGetList. The negative button or the back key records a cancel
     * result and ends the run. The wording depends on whether this is an update check.
     */
    private void showStartDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setMessage((checkUpdate ? "アップデートを確認します" : "ゲームを開始するのに必要なデータを\nサーバーからダウンロードします") + "\nこれにはしばらく時間がかかります");
        alertDialogBuilder.setPositiveButton("実行",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phase = PhaseGetList;
                    }
                }
        );
        alertDialogBuilder.setNegativeButton(checkUpdate ? "取消" : "終了",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result = ResultCancel;
                        phase = PhaseEnd;
                    }
                }
        );
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result = ResultCancel;
                phase = PhaseEnd;
            }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        // A touch outside does not dismiss the dialog, but setCancelable(true) still lets the back
        // key reach onCancel.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // The phase is set after show, so tick idles until a listener changes it.
        this.phase = PhaseDialogWait;
    }

    /**
     * Acknowledgement-only dialog with no retry. Both ways out end the run, and the caller sets
     * the result.
     */
    private void showErrorDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setMessage("通信に失敗しました");
        alertDialogBuilder.setPositiveButton("確認",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phase = PhaseEnd;
                    }
                }
        );
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                phase = PhaseEnd;
            }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        this.phase = PhaseDialogWait;
    }

    /**
     * Network failure dialog. Retry resumes retryPhase, while exit or the back key records a
     * cancel result.
     */
    private void showErrorDialog2() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setMessage("通信に失敗しました");
        alertDialogBuilder.setPositiveButton("再実行",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phase = retryPhase;
                    }
                }
        );
        alertDialogBuilder.setNegativeButton("終了",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result = ResultCancel;
                        phase = PhaseEnd;
                    }
                }
        );
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result = ResultCancel;
                phase = PhaseEnd;
            }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        this.phase = PhaseDialogWait;
    }

    /**
     * Storage failure variant with the same buttons and outcomes as showErrorDialog2; only the
     * message differs.
     */
    private void showErrorDialog3() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setMessage("SDメモリへのアクセスに失敗しました\n十分な空き容量があるか確認してください");
        alertDialogBuilder.setPositiveButton("再実行",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phase = retryPhase;
                    }
                }
        );
        alertDialogBuilder.setNegativeButton("終了",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result = ResultCancel;
                        phase = PhaseEnd;
                    }
                }
        );
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result = ResultCancel;
                phase = PhaseEnd;
            }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        this.phase = PhaseDialogWait;
    }

    /**
     * Creates the dialog once and reuses it until hideProgress. Cancelling it stops a busy
     * download and a running MD5 task, then moves to PhaseCancel.
     */
    private void showProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            setProgressMessage("\n");
            setProgressMax(0);

            this.progressDialog.setCancelable(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (((Avg) context).tHttp2.isBusy()) {
                        ((Avg) context).tHttp2.cancel();
                    }
                    if (task != null) {
                        task.cancel(true);
                    }
                    result = ResultCancel;
                    phase = PhaseCancel;
                }
            });
            progressDialog.show();
        }
    }

    /**
     * The field is set to null so a later showProgress builds a new dialog.
     */
    private void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    public void setProgressMessage(String message) {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(message);
        }
    }

    /**
     * A max of 0 (an empty list or a file under 1 KiB) becomes 1 so the bar stays valid. Each new
     * max also restarts progress at 0.
     */
    public void setProgressMax(int max) {
        if (this.progressDialog != null) {
            if (max == 0) {
                max = 1;
            }
            this.progressDialog.setMax(max);
            this.progressDialog.setProgress(0);
        }
    }

    public void setProgress(int val) {
        if (this.progressDialog != null) {
            this.progressDialog.setProgress(val);
        }
    }

    public void incProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.incrementProgressBy(1);
        }
    }

    public int getResult() {
        return this.result;
    }

    public int getReturnPhase() {
        return 0;
    }

    /**
     * Both paths are canonicalized so "..", "." and links are resolved. The trailing separator
     * stops a sibling such as "/data/gameX" from passing for base "/data/game". The name is
     * appended to storagePath exactly as checkSize and Task do, so the same path is tested. Any
     * IOException rejects the entry.
     */
    private boolean isInStorage(String filename) {
        try {
            String base = new File(((Avg) this.context).tstorage.storagePath).getCanonicalPath();
            String path = new File(((Avg) this.context).tstorage.storagePath + filename).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private long checkSize(String filename) {
        String path = ((Avg) this.context).tstorage.storagePath + filename;
        File f = new File(path);
        // File.length gives 0 for a missing file, so an absent file always counts as size 0.
        return f.length();
    }

    /**
     * Only a name whose last path segment has three or more dot parts with "mkh" as the third is
     * compared. For example, "dir/a.12.mkh" splits to [a, 12, mkh], and "12" is compared with the
     * stored version for "a.mkh". Every other name passes.
     */
    private boolean checkVersion(String filename) {
        boolean result = true;

        int pos = filename.lastIndexOf('/');
        if (pos >= 0) {
            filename = filename.substring(pos + 1);
        }

        String[] parts = filename.split("\\.");
        if (parts.length >= 3 && ("." + parts[2]).equals(".mkh")) {
            String localVersion = ((Avg) this.context).tstorage.getVersionPack2(parts[0] + "." + parts[2]);
            result = parts[1].equals(localVersion);
        }

        return result;
    }

    /**
     * Hashes the whole file synchronously in 4096-byte chunks and compares the lowercase hex
     * digest with md5. If the file cannot be opened, the digest of zero bytes read is compared.
     */
    private boolean checkMD5(String filename, String md5) {
        boolean result = true;

        MessageDigest digest = null;
        InputStream is = null;
        byte[] buff;
        String hash;
        String path = ((Avg) this.context).tstorage.storagePath + filename;

        try {
            is = new FileInputStream(path);
            digest = MessageDigest.getInstance("MD5");

            buff = new byte[4096];
            long counter = 0;

            while (true) {
                int len = is.read(buff, 0, buff.length);
                if (len < 0) {
                    break;
                } else {
                    digest.update(buff, 0, len);
                    counter += len;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        buff = digest.digest();

        hash = "";

        for (int i = 0; i < buff.length; i++) {
            // For a byte argument, %02x prints the unsigned value, so -1 becomes "ff" and every
            // byte gives exactly two digits.
            hash += String.format("%02x", buff[i]);
        }
        if (!hash.equals(md5)) {
            result = false;
        }
        return result;
    }

    /**
     * Background MD5 check, run with the filename and expected hash. tick polls its status and
     * then reads getResult and getFilename.
     */
    class Task extends AsyncTask<String, Void, Boolean> {

        private Context context;
        private boolean result;
        private String filename;

        public Task(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Starts as false, and only onPostExecute sets it, so a cancelled task is read as a
            // mismatch.
            result = false;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            InputStream is = null;
            MessageDigest digest = null;
            byte[] buff;
            String hash;

            this.filename = params[0];
            String md5 = params[1];

            LogUtil.log("Check MD5 start:" + this.filename);

            String path = ((Avg) this.context).tstorage.storagePath + this.filename;
            File file = new File(path);
            // Resets the shared progress bar to the file size in KiB, the same unit as the
            // download bar.
            setProgressMax((int) (file.length() / 1024));

            try {
                is = new FileInputStream(path);
                digest = MessageDigest.getInstance("MD5");

                buff = new byte[4096];
                long counter = 0;

                while (true) {
                    int len = is.read(buff, 0, buff.length);
                    if (len < 0) {
                        break;
                    } else if (isCancelled()) {
                        // a cancelled check never matches
                        md5 = null;
                        break;
                    } else {
                        digest.update(buff, 0, len);
                        counter += len;
                        setProgress((int) (counter / 1024));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            buff = digest.digest();

            hash = "";

            for (int i = 0; i < buff.length; i++) {
                hash += String.format("%02x", buff[i]);
            }
            LogUtil.log(hash);
            // Exactly equal lowercase hex is required; a null md5 always compares false.
            return hash.equals(md5);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.log("Check MD5 end:" + result);
            // Stored for getResult, which tick reads after seeing FINISHED.
            this.result = result;
        }

        @Override
        protected void onCancelled() {
            LogUtil.log("Check MD5 Cancelled");
        }

        private boolean getResult() {
            return this.result;
        }

        private String getFilename() {
            return this.filename;
        }
    }

    /**
     * doInBackground does no work and returns null. max and count stay at 0 because nothing in
     * this class changes them.
     */
    class Task2 extends AsyncTask<String, Void, Void> {
        private RandomAccessFile stream = null;
        private int max = 0;
        private int count = 0;
        private Context context;

        public Task2(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected Void doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LogUtil.log("TDownLoadFiles Task2#onPostExecute");
        }

        @Override
        protected void onCancelled() {
            LogUtil.log("TDownLoadFiles Task2#onCancelled");
        }

        private int getMax() {
            return this.max;
        }

        private int getSize() {
            return this.count;
        }
    }
}
