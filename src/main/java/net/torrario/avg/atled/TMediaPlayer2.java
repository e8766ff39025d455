/*
 * Plays one sound at a time through the inner MP class, which TMediaPlayer2 wraps method for
 * method. A request only records the wanted file in next and switches MP into its stopping state.
 * tick, which the owner must call repeatedly, fades the current file out, starts an AsyncTask that
 * copies the next file out of its pack, and opens and starts the copy once the task has finished.
 * tick returns true while a copy is pending. A completion listener counts loops and sets a repeat
 * flag, which tick turns into a replay of the already copied path.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 独自コンパック対応版のMediaPlayer
 */
public class TMediaPlayer2 {
    // トラック
    public static final int TrackBGM = 0; // BGM用
    public static final int TrackSE0 = 1; // SE(0)用
    public static final int TrackSE1 = 2; // SE(1)用
    public static final int TrackSE2 = 3; // SE(2)用
    public static final int TrackSE3 = 4; // SE(3)用
    public static final int TrackVoice = 5; // Voice用
    private static final int TrackMax = 6;
    // 実装用Activity
    private Context context;
    /**
     * All state and work belong to this single MP instance.
     */
    private MP mp;

    public TMediaPlayer2(Context context) {
        this.context = context;
        mp = new MP(context);
    }

    /**
     * Cancels any copy, releases the player and removes the current file's copy; MP creates a new
     * player on its next start.
     */
    public void destroy() {
        mp.destroy();
    }

    // 曲の演奏開始::動作要確認
    public void play(String filename, boolean isFade, int loopCount) {
        // Ignores the file that is already current; play2 below queues the file even when it is
        // the same one.
        mp.play(filename, isFade, loopCount);
    }

    public void play2(String filename, boolean isFade, int loopCount) {
        mp.play2(filename, isFade, loopCount);
    }

    /**
     * すべての再生の停止
     */
    public void stopall() {
        // Stops immediately, without a fade.
        stop(false);
    }

    public void stop(boolean isfade) {
        mp.stop(isfade);
    }

    public void setVolumeSystem(int volume) {
        // The system volume scales every file's volume and is applied to the current player at
        // once.
        mp.setVolumeSystem(volume);
    }

    public String getPlayingName() {
        return mp.getPlayingName();
    }

    public int getPlayingCount() {
        return mp.getPlayingCount();
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public boolean tick() {
        // True while a file copy is pending, so the owner can wait before going on.
        return mp.tick();
    }

    /**
     * １トラックしか扱わない新版。
     */
    class MP {
        private final static int VolumeMax = 100;
        /**
         * Fade-out step per tick: 5 from VolumeMax 100 takes 20 ticks. A stop without a fade uses
         * a step of -VolumeMax, so the first tick reaches 0.
         */
        private final static int FadePitch = 5;
        /**
         * A play or stop request sets StatusToStop. Starting the copy task leads to StatusTaskWait
         * or StatusFileCopy, and onPostExecute or a repeat sets StatusFileCopyEnd. A successful
         * start sets StatusPlaying. MP returns to StatusStop when nothing is queued or the loops
         * are used up.
         */
        private final static int StatusStop = 0;
        private final static int StatusToStop = 1;
        private final static int StatusTaskWait = 2;
        private final static int StatusFileCopy = 3;
        private final static int StatusFileCopyEnd = 4;
        private final static int StatusPlaying = 5;
        private Context context;
        private MediaPlayer mediaPlayer;
        /**
         * current describes the file that is playing and next the file waiting to be loaded; a
         * non-null next.filename means a file is queued.
         */
        private Status current, next;
        private int volumeSystem;
        private int status;
        private Task task;
        /**
         * The completion listener sets repeatRequest. repeatPath holds the copied path of the last
         * started file, so a repeat reopens it without copying again.
         */
        private boolean repeatRequest;
        private String repeatPath;

        private MP(Context context) {
            this.context = context;
            mediaPlayer = null;
            current = new Status();
            current.initialize();
            next = new Status();
            next.initialize();
            volumeSystem = VolumeMax;
            status = StatusStop;
            repeatRequest = false;
        }

        private void destroy() {
            // cancel(true) may interrupt doInBackground, and the task's onCancelled then removes
            // its own copy.
            if (task != null) {
                task.cancel(true);
            }
            task = null;

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (current.filename != null) {
                ((Avg) context).tstorage.rmDataFolder(current.filename);
            }
            current.initialize();
            next.initialize();
        }

        private void play(String filename, boolean isFade, int loopCount) {
            // A different file is queued at full volume and the current one is sent to stop, faded
            // or not. A name equal to current.filename is ignored, so a playing file is not
            // restarted.
            if (!filename.equals(current.filename)) {
                next.filename = filename;
                next.loopCount = loopCount;
                next.volume = VolumeMax;
                stopsub(isFade);
            }
        }

        private void play2(String filename, boolean isFade, int loopCount) {
            // Unlike play, this has no same-file check, so the current file is stopped and loaded
            // again.
            next.filename = filename;
            next.loopCount = loopCount;
            next.volume = VolumeMax;
            stopsub(isFade);
        }

        /**
         * 再生の停止
         *
         * @param isFade trueで音量フェードアウトしてから停止
         */
        private void stop(boolean isFade) {
            // Does nothing when already stopped. Otherwise both records are cleared, so tick finds
            // nothing queued and ends in StatusStop.
            if (status != StatusStop) {
                next.initialize();
                current.initialize();
                stopsub(isFade);
            }
        }

        /**
         * 再生の停止::内部実装用
         */
        private void stopsub(boolean isFade) {
            // A pending copy task is cancelled so its file cannot start over the new request. The
            // fade step is stored on current and applied by tick.
            status = StatusToStop;
            if (task != null) {
                task.cancel(true);
            }
            task = null;
            if (isFade) {
                current.fadePitch = -FadePitch;
            } else {
                current.fadePitch = -VolumeMax;
            }
        }

        private void setVolume(int volume) {
            current.volume = volume;
            if (mediaPlayer != null) {
                // The multiplication is done in integers before dividing by 100: file volume 80
                // and system volume 50 give 80*50/100 = 40, so 0.4f. With inputs of 0 to 100 the
                // result stays within 0 to 1.
                float v = current.volume * volumeSystem / VolumeMax / 100.0f;
                mediaPlayer.setVolume(v, v);
            }
        }

        private void setVolumeSystem(int volume) {
            volumeSystem = volume;
            setVolume(current.volume);
        }

        /**
         * 再生中のファイル名（フェードアウト中は次のファイル名）
         *
         * @return ファイル名
         */
        private String getPlayingName() {
            // While a file is queued behind a fade-out, its name is reported instead of the
            // current one.
            if (next.filename != null) { // フェードアウト時に使用
                return next.filename;
            }
            return current.filename;
        }

        private int getPlayingCount() {
            // While a file is queued, its loop count is reported instead of the current one.
            if (next.filename != null) { // フェードアウト時に使用
                return next.loopCount;
            }
            return current.loopCount;
        }

        private boolean isPlaying() {
            // True in every state except StatusStop, including fading and copying, not only while
            // sound can be heard.
            return status != StatusStop;
        }

        /**
         * 音声ファイル再生系
         *
         * @return ファイル準備待ちならtrue
         */
        private boolean tick() {
            switch (status) {
                case StatusStop:
                    break;
                case StatusToStop:
                    // Each tick adds the negative fadePitch to the volume. At 0 or below the
                    // player is stopped and reset; otherwise the lower volume is applied.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        current.volume += current.fadePitch;
                        if (current.volume <= 0) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                        } else {
                            setVolume(current.volume);
                        }
                    }
                    // While the player still runs, the fade is unfinished and the rest waits for
                    // later ticks.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // ストップ処理中
                        break;
                    }
                    // With a file queued, a new Task copies it in the background and tick returns
                    // true. With none, the current copy is removed and MP goes to StatusStop.
                    if (next.filename != null) {
                        if (task != null) {
                            task.cancel(true);
                            task = null;
                        }
                        task = new Task(context);
                        task.execute(next.filename);
                        status = StatusTaskWait;
                        return true;
                    } else {
                        if (current.filename != null) {
                            LogUtil.log("TMediaPlayer.MP#tick remove " + current.filename + " in datafolder");
                            ((Avg) context).tstorage.rmDataFolder(current.filename);
                        }
                        current.initialize();
                        status = StatusStop;
                    }
                    break;
                // Both waiting states end when the task's onPostExecute sets StatusFileCopyEnd;
                // only StatusTaskWait makes tick return true.
                case StatusTaskWait:
                    return true;
                case StatusFileCopy:
                    break;
                case StatusFileCopyEnd:
                    LogUtil.log("TMediaPlayer.MP#tick--StatusFileCopyEnd");
                    // The copied path is taken from the task. Without a task there is no path and
                    // MP stops, unless a repeat is pending.
                    if (task != null) {
                        next.path = task.getPath();
                        task = null;
                    } else {
                        next.path = null;
                    }

                    // A repeat replaces the path with the last started copy, so the file is not
                    // copied again.
                    if (repeatRequest) { // リピート
                        next.path = repeatPath;
                        repeatRequest = false;
                    }
                    if (next.path != null) {
                        try {
                            // next is cloned into current before the file is opened, so current
                            // already holds the new name, loop count, volume and path.
                            current = next.clone();
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                    mediaPlayer.reset();
                                }
                            } else {
                                mediaPlayer = new MediaPlayer();
                            }
                            // Closing the stream right after setDataSource is allowed, because
                            // MediaPlayer does not need the caller's descriptor once that call has
                            // returned.
                            FileInputStream stream = new FileInputStream(current.path);
                            mediaPlayer.setDataSource(stream.getFD());
                            stream.close();
                            mediaPlayer.prepare();
                            setVolume(current.volume);
                            // The path is remembered so that a repeat can reopen the same copy.
                            repeatPath = next.path;
                            mediaPlayer.start();
                            mediaPlayer.setLooping(false);
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    LogUtil.log("TMediaPlayer.MP#onCompletion:" + current.loopCount);
                                    // With a loop count of 0 every end asks for a repeat.
                                    // Otherwise the count drops by one per finished play, and at 0
                                    // the player is reset, current is cleared and MP goes to
                                    // StatusStop.
                                    if (current.loopCount == 0) {
                                        repeatRequest = true;
                                    } else {
                                        current.loopCount--;
                                        if (current.loopCount <= 0) {
                                            mediaPlayer.reset();
                                            current.initialize();
                                            status = StatusStop;
                                        } else {
                                            repeatRequest = true;
                                        }
                                    }
                                }
                            });
                            // next is cleared only after a successful start. If opening throws,
                            // the exception is printed and status stays StatusFileCopyEnd, so the
                            // next tick finds no task and stops.
                            next.initialize();
                            status = StatusPlaying;
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        status = StatusStop;
                    }
                    break;
                case StatusPlaying:
                    // A repeat resets the player and clones current into next, so the following
                    // tick reopens the same copy through StatusFileCopyEnd with the remaining loop
                    // count.
                    if (repeatRequest) { // リピート処理
                        mediaPlayer.reset();
                        next = current.clone();
                        status = StatusFileCopyEnd;
                    }
                    break;
            }
            return false;
        }

        /**
         * mediaplayerの再生状況
         */
        private class Status implements Cloneable {
            /**
             * initialize resets every field except path, which StatusFileCopyEnd always overwrites
             * before it is used.
             */
            String filename;
            int loopCount;
            int volume;
            int fadePitch;
            String path;

            private void initialize() {
                filename = null;
                loopCount = 1;
                volume = VolumeMax;
                fadePitch = 0;
            }

            @Override
            public Status clone() {
                Status status = null;
                try {
                    status = (Status) super.clone();
                } catch (CloneNotSupportedException e) {
                    // Status implements Cloneable, so super.clone does not throw here.
                    throw new InternalError(e.toString());
                }
                return status;
            }
        }

        /**
         * パックからのオーディオロード用簡易Task
         */
        class Task extends AsyncTask<String, Void, String> {
            /**
             * filename and path are written on the background thread; tick reads path through
             * getPath after onPostExecute.
             */
            private Context context;
            private String filename;
            private String path;

            private Task(Context context) {
                this.context = context;
            }

            @Override
            protected void onPreExecute() {
                // 前処理
                LogUtil.log("TMediaPlayer.MP.Task#onPreExecute");
                // Runs on the UI thread from inside execute.
                status = StatusFileCopy;
            }

            @Override
            protected String doInBackground(String... params) {
                // 別スレッド
                LogUtil.log("TMediaPlayer.MP.Task#doInBackground");
                // A task cancelled before it runs copies nothing and returns null.
                if (!isCancelled()) {
                    filename = params[0];
                    path = ((Avg) context).tstorage.copyFilePack(filename);
                } else {
                    LogUtil.log("TMediaPlayer.MP.Task#doInBackground Cancelled");
                }
                return path;
            }

            @Override
            protected void onPostExecute(String result) {
                // 後処理
                LogUtil.log("TMediaPlayer.MP.Task#onPostExecute");
                // MP moves on only after the copy completes, and tick reads the path through
                // getPath.
                status = StatusFileCopyEnd;
            }

            @Override
            protected void onCancelled() {
                // After a cancel this runs instead of onPostExecute, so status does not advance;
                // the file copied for this task is removed from the data folder.
                LogUtil.log("TMediaPlayer.MP.Task#onCancelled");
                ((Avg) context).tstorage.rmDataFolder(filename);
            }

            private String getPath() {
                return path;
            }
        }
    }
}
