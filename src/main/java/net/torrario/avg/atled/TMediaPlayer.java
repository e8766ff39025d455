/*
 * Plays sound files on six fixed tracks (one BGM, four SE, one voice), each with its own
 * MediaPlayer and a MediaStatus record in the mediaStatus array. The play methods either start a
 * file at once or queue it in nextFile and mark the track as fading out. Starting goes through
 * playsub, which finds or copies the file and sets the start volume, and then playsub2, which
 * opens and starts it. Fades, queued starts and repeats happen only when tick is called, so the
 * owner must call it repeatedly. CompletionListener counts loops when a file ends and sets
 * repeatRequest for tick to act on.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class TMediaPlayer {
    // トラック
    public static final int TrackBGM = 0; // BGM用
    public static final int TrackSE0 = 1; // SE(0)用
    public static final int TrackSE1 = 2; // SE(1)用
    public static final int TrackSE2 = 3; // SE(2)用
    public static final int TrackSE3 = 4; // SE(3)用
    public static final int TrackVoice = 5; // Voice用
    /**
     * Array size; a track number outside 0 to TrackMax-1 makes every mediaStatus lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int TrackMax = 6;
    // 再生状況
    private static final int STATUS_STOP     = 0;
    /**
     * tick acts only on FADEIN, PLAYING and FADEOUT; STATUS_STOP is the starting value and the
     * value after a finished fade-out.
     */
    private static final int STATUS_FADEIN   = 1;
    private static final int STATUS_PLAYING  = 2;
    private static final int STATUS_FADEOUT  = 3;
    // 実装用Activity
    private Context context;
    // 再生用プレーヤー
    private MediaStatus mediaStatus[];
    // コンストラクタ
    public TMediaPlayer( Context context ) {
        // The context must be an Avg, since getVolume casts it to read the volume settings.
        // Players are created lazily in playsub, so a new instance holds no MediaPlayer, and each
        // track starts with one loop.
        this.context = context;
        mediaStatus = new MediaStatus[TrackMax];
        for( int i=0; i < TrackMax; i++ ) {
            mediaStatus[i] = new MediaStatus();
            mediaStatus[i].mediaPlayer = null;
            mediaStatus[i].currentFile = null;
            mediaStatus[i].nextFile = null;
            mediaStatus[i].path = null;
            mediaStatus[i].currentLoopCount = 1;
            mediaStatus[i].nextLoopCount = 1;
            mediaStatus[i].volume = getVolume( i );
            mediaStatus[i].status = STATUS_STOP;
            mediaStatus[i].soundBuffer = null;
            mediaStatus[i].repeatRequest = false;
        }
    }
    // 曲の演奏開始::動作要確認
    public void play( int track, String filename, boolean isfade, int loopcnt ) {
        // filename must not be null. A request for the file already recorded as current restarts
        // it from the beginning without a fade, even when isfade is true. With a different file
        // and isfade set, the old file keeps playing until tick has faded it out and then starts
        // the queued one.
        if( filename.equals( mediaStatus[track].currentFile ) ) {
            // 現在鳴っている曲と同じ曲
            stop( track, false );
            playsub( track, filename, false, loopcnt );
        } else {
            if( isfade ) {
                mediaStatus[track].nextFile = filename;
                mediaStatus[track].status = STATUS_FADEOUT;
                mediaStatus[track].nextLoopCount = loopcnt;
            } else {
                stop( track, false );
                playsub( track, filename, false, loopcnt );
            }
        }        
    }
    /**
     * Same as play but without the same-file check, so with isfade a file that is already playing
     * is faded out and then started again.
     */
    public void play2( int track, String filename, boolean isfade, int loopcnt ) {
        if( isfade ) {
            mediaStatus[track].nextFile = filename;
            mediaStatus[track].status = STATUS_FADEOUT;
            mediaStatus[track].nextLoopCount = loopcnt;
        } else {
            stop( track, false );
            playsub( track, filename, false, loopcnt );
        }
    }
    public void playVoice( String name ) {
        // The pack is "voice" plus the first three characters of the name; for example "abc0012"
        // gives pack "voiceabc" and file "voiceabc/abc0012.snd". A name shorter than three
        // characters throws StringIndexOutOfBoundsException.
        String pack = "voice" + name.substring( 0, 3 );
        String filename = pack + "/" + name + ".snd";
        ((Avg)context).tstorage.openVoicePack( pack );
        LogUtil.log( "pack:" + pack );
        LogUtil.log( "path:" + filename );
        // Voice always starts at once, without a fade, and plays once.
        play( TrackVoice, filename, false, 1 );
    }
    // 曲の演奏開始(演奏中の曲停止してからフェードイン)
    public void fadein( int track, String filename, int loopcnt ) {
        // Unlike play, asking for the current file does nothing here, so a file that is already
        // playing is neither restarted nor faded.
        if( filename.equals( mediaStatus[track].currentFile ) ) {
			// 現在鳴っている曲と同じ曲
        } else {
            stop( track, false );
            // The file starts at volume 0 in STATUS_FADEIN, and tick raises it step by step.
            playsub( track, filename, true, loopcnt );
        }
    }
    // 曲のアセット読み込み＆演奏
    private void playsub( int track, String filename, boolean isfade, int loopcnt ) {
        // Clearing nextFile first stops tick from starting a queued file again after this start.
        mediaStatus[track].nextFile = null;
        if( track == TrackBGM ) {
            // For BGM only the part after the last '/' is kept and appended to storagePath, so
            // "bgm/title.ogg" becomes storagePath + "title.ogg". No copy is made.
            int p = filename.lastIndexOf('/');
            if( p >= 0 ) { // 無い場合は-1が返る
                filename = filename.substring( p + 1 );
            }
            mediaStatus[track].path = ((Avg)context).tstorage.storagePath + filename;
        } else {
            // The check idx > 0 excludes a name that begins with '.'. Only track SE0 with a
            // ".resogg" extension uses copyFilePack2; every other SE or voice file goes through
            // copyFilePack.
            final int idx = filename.lastIndexOf( '.' );
            if( idx > 0 && track == TrackSE0 && ".resogg".equals( filename.substring( idx ) ) ) {
                mediaStatus[track].path = ((Avg)context).tstorage.copyFilePack2( filename );
            } else {
                // パック内から適当な所に一時的にコピー
                mediaStatus[track].path = ((Avg)context).tstorage.copyFilePack( filename );
            }
        }
        
        // Status is set before the file is opened, so it holds FADEIN or PLAYING even if the open
        // fails later.
        if( isfade ) {
            mediaStatus[track].volume = 0;
            mediaStatus[track].status = STATUS_FADEIN;            
        } else {
            mediaStatus[track].volume = getVolume( track );
            mediaStatus[track].status = STATUS_PLAYING;
        }
        
        // An existing player is reused: if it is still playing, it is stopped and reset so it can
        // take a new data source. Otherwise a player is created once for the track and kept.
        if( mediaStatus[track].mediaPlayer != null ) {
            // 再生中なら破棄
            if( mediaStatus[track].mediaPlayer.isPlaying() ) {
                mediaStatus[track].mediaPlayer.stop();
                mediaStatus[track].mediaPlayer.reset();
            }
        } else {
            // 新規作成
            mediaStatus[track].mediaPlayer = new MediaPlayer();
        }
        // currentFile stays null unless playsub2 succeeds, so after a failed copy or open, stopsub
        // has no file to remove and a retry of the same name is not taken for the current file.
        mediaStatus[track].currentFile = null;
        // A null path, when no path came back for the file, skips playback entirely.
        if( mediaStatus[track].path != null ) {
            playsub2( track, filename, loopcnt );
        }
    }
    private void playsub2( int track, String filename, int loopcnt ) {
    	// Closing the stream right after setDataSource is allowed, because MediaPlayer does not
    	// need the caller's descriptor once that call has returned.
    	try {
    	    FileInputStream stream = new FileInputStream( mediaStatus[track].path );
    	    mediaStatus[track].mediaPlayer.setDataSource( stream.getFD() );
    	    stream.close();
    	    // prepare runs synchronously, so start can be called straight after it.
    	    mediaStatus[track].mediaPlayer.prepare();
    	    mediaStatus[track].mediaPlayer.setVolume( mediaStatus[track].volume / 100.0f,
    	                                              mediaStatus[track].volume / 100.0f );
    	    mediaStatus[track].mediaPlayer.start();
    	    // Looping is off so that every end of the file reaches CompletionListener, which
    	    // counts the loops; tick then replays the file through reset and playsub2.
    	    mediaStatus[track].mediaPlayer.setLooping( false );
    	    mediaStatus[track].mediaPlayer.setOnCompletionListener( new CompletionListener( track ) );
            
    	    // Name, loop count and repeat flag are recorded only after start has succeeded. Any
    	    // exception is printed and leaves currentFile null, and an IOException also shows a
    	    // short Toast.
    	    mediaStatus[track].currentFile = filename;
    	    mediaStatus[track].currentLoopCount = loopcnt;
    	    mediaStatus[track].repeatRequest = false;
    	} catch( IllegalArgumentException e ) {
    		e.printStackTrace();
    	} catch( IllegalStateException e ) {
    		e.printStackTrace();
    	} catch( IOException e ) {
            e.printStackTrace();
            Toast.makeText( context, "" + e, Toast.LENGTH_SHORT ).show();
    	}
    }
	/**
	 * BGMの停止
	 * @param isfade trueで音量フェードアウトしてから停止
	 */

    public void stopBGM( boolean isfade ) {
        stop( TrackBGM, isfade );
    }
	/**
	 * SEの停止
	 * @param isfade trueで音量フェードアウトしてから停止
	 */

    public void stopSE( boolean isfade ) {
        // SE0 to SE3 are the consecutive values 1 to 4, so the loop covers all four SE tracks.
        for( int i=TrackSE0; i<=TrackSE3; i++ ) {
            stop( i, isfade );
        }
    }

    public void stopVoice( boolean isfade ) {
        stop( TrackVoice, isfade );
    }

	/**
	 * 再生の停止
	 * @param track 停止トラック
	 * @param isfade trueで音量フェードアウトしてから停止
	 */
    public void stop( int track, boolean isfade ) {
        // With a fade, nextFile is cleared so the FADEOUT branch of tick ends in silence instead
        // of starting a queued file.
        if( isfade ) {
            mediaStatus[track].nextFile = null;
            mediaStatus[track].status = STATUS_FADEOUT;
        } else {
            stopsub( track );
        }
    }

	/**
	 * すべての再生の停止
	 * @param isfade trueで音量フェードアウトしてから停止
	 */
    public void stopall( boolean isfade ) {
        for( int i=0; i < TrackMax; i++ ) {
            stop( i, isfade );
        }
    }

	/**
	 * 再生の停止::内部実装用
	 * @param track 停止トラック
	 */
    public void stopsub( int track ) {
        // Stops and resets the player but keeps it for reuse. The file named by currentFile is
        // removed through rmDataFolder and currentFile is cleared, so a later play of that name is
        // not treated as the current file. status is left as it was.
        if( mediaStatus[track].mediaPlayer != null ) {
            mediaStatus[track].mediaPlayer.stop();
            mediaStatus[track].mediaPlayer.reset();
            if( mediaStatus[track].currentFile != null ) {
                ((Avg)context).tstorage.rmDataFolder( mediaStatus[track].currentFile );
                LogUtil.log( mediaStatus[track].currentFile );
                mediaStatus[track].currentFile = null;
            }
        }
    }

    /**
     * 音量設定
     * @param track 対象トラック
     * @param volume ボリューム
     */
    public void setVolume( int track, int volume ) {
        // The level goes into the setting for the track's kind, so all four SE tracks share one
        // setting. It is applied to the live player only when one exists, and a running fade
        // continues from the new value.
        if( track == TrackBGM ) {
            ((Avg)context).globaldata.environment.setBGMVolume( volume );
        } else if( track == TrackVoice ) {
            ((Avg)context).globaldata.environment.setVoiceVolume( volume );
        } else {
            ((Avg)context).globaldata.environment.setSEVolume( volume );
        }
        if( mediaStatus[track].mediaPlayer != null ) {
            mediaStatus[track].volume = volume;
            mediaStatus[track].mediaPlayer.setVolume(
                    mediaStatus[track].volume / 100.0f,
                    mediaStatus[track].volume / 100.0f );
        }
    }

	/**
	 * 音量取得
	 * @param track 対象トラック
	 */
    private int getVolume( int track ) {        
        // Default volume for each kind of track; every SE track reads the same SE setting.
        if( track == TrackBGM ) {
            return ((Avg)context).globaldata.environment.getBGMVolume();
        } else if( track == TrackVoice ) {
            return ((Avg)context).globaldata.environment.getVoiceVolume();
        } else {
            return ((Avg)context).globaldata.environment.getSEVolume();
        }
    }

	/**
	 * フェードイン/アウト用
	 */
    public void tick() {
        // Each call advances every track by one step, so the fade speed depends on how often the
        // owner calls tick.
        for( int i=0; i < TrackMax; i++ ) {
            tick( i );
        }
    }

	/**
	 * フェードイン/アウト用
	 * @param track 処理対象
	 */
    private void tick( int track ) {
        switch( mediaStatus[track].status ) {
        	// フェードイン処理
            case STATUS_FADEIN:
                // Fade-in adds 2 per call and clamps at the configured volume. For example, with a
                // setting of 80 it takes 40 calls from 0, after which the track becomes PLAYING.
                mediaStatus[track].volume += 2;
                if( mediaStatus[track].volume >= getVolume( track ) ) {
                    mediaStatus[track].volume = getVolume( track );
                    mediaStatus[track].status = STATUS_PLAYING;
                }
                mediaStatus[track].mediaPlayer.setVolume(
                    mediaStatus[track].volume / 100.0f,
                    mediaStatus[track].volume / 100.0f );
            break;
            // 通常演奏中
            case STATUS_PLAYING:
                // repeatRequest comes from CompletionListener. The player is reset and the same
                // path is reopened with the remaining loop count, and playsub2 clears the flag
                // once the start succeeds.
                if( mediaStatus[track].repeatRequest ) {
                    mediaStatus[track].mediaPlayer.reset();
                    playsub2( track,
                              mediaStatus[track].currentFile,
                              mediaStatus[track].currentLoopCount );
                }
            break;
            // With no player yet, a queued file starts at once. With a playing player, the volume
            // drops by 5 per call, so 100 reaches 0 in 20 calls. At 0 the track stops, its file is
            // removed and any queued file starts without a fade. With an idle player, a queued
            // file starts at once.
            case STATUS_FADEOUT:
				if( mediaStatus[track].mediaPlayer == null ) {
                    if( mediaStatus[track].nextFile != null ) {
                        playsub( track,
                                 mediaStatus[track].nextFile,
                                 false,
                                 mediaStatus[track].nextLoopCount );
                    }
                } else if( mediaStatus[track].mediaPlayer.isPlaying() ) {
                    mediaStatus[track].volume -= 5;
                    if( mediaStatus[track].volume <= 0 ) {
                        mediaStatus[track].volume = 0;
                        mediaStatus[track].status = STATUS_STOP;
                        stopsub( track );
                        if( mediaStatus[track].nextFile != null ) {
                            // playsub clears nextFile, so the queued file is started only once.
                            playsub( track,
                                     mediaStatus[track].nextFile,
                                     false,
                                     mediaStatus[track].nextLoopCount);
                        }
                    } else {
                        mediaStatus[track].mediaPlayer.setVolume(
                            mediaStatus[track].volume / 100.0f,
                            mediaStatus[track].volume / 100.0f );
                    }
                } else if( mediaStatus[track].nextFile != null ) {
                    playsub( track,
                             mediaStatus[track].nextFile,
                             false,
                             mediaStatus[track].nextLoopCount);
                }
            break;
        }
    }

    public String getFilenamePlayingBGM() {
        // While a file is queued behind a fade-out, its name is reported instead of the current
        // one, so callers see what will play next.
        if( mediaStatus[TrackBGM].nextFile != null ) {
			// フェードアウト時に使用
            return mediaStatus[TrackBGM].nextFile;
		}
        return mediaStatus[TrackBGM].currentFile;
    }
    public int getCountPlayingBGM() {
        // Like getFilenamePlayingBGM, this reports the queued loop count while a file waits behind
        // a fade-out.
        if( mediaStatus[TrackBGM].nextFile != null ) {
			// フェードアウト時に使用
            return mediaStatus[TrackBGM].nextLoopCount;
		}
        return mediaStatus[TrackBGM].currentLoopCount;
    }

    public boolean isPlayingBGM() {
        return isPlaying( TrackBGM );
    }
    public boolean isPlayingSE() {
        // True when any of the four SE tracks is playing; each index checked is logged.
        for( int i=TrackSE0; i<=TrackSE3; i++ ) {
            LogUtil.log( "index=" + i );
            if( isPlaying( i ) ) {
                return true;
            }
        }
        return false;
    }
    public boolean isPlayingVoice() {
        return isPlaying( TrackVoice );
    }
    public boolean isPlaying( int track ) {
        // This reflects MediaPlayer.isPlaying, so a track whose file has just ended and waits for
        // tick to repeat it reports false.
        if( mediaStatus[track].mediaPlayer != null ) {
            return mediaStatus[track].mediaPlayer.isPlaying();
        }
        return false;
    }

	/**
	 * mediaplayerの再生状況
	 */
    class MediaStatus {
    	// mediaplayerのインスタンス
        MediaPlayer mediaPlayer;
        // ロード完了済み
        String currentFile;
        // ロード中
        String nextFile;
        // ループ回数
        int currentLoopCount;
        /**
         * A loop count of 0 repeats endlessly; a positive n plays the file n times in total, as
         * CompletionListener counts them.
         */
        int nextLoopCount;
        // 現在のボリューム
        int volume;
        // 再生状態
        int status;
        // 曲から作成した音声バイト値
        byte soundBuffer[];
        // 音声のリピート処理
        boolean repeatRequest;
        // コピー先ファイルパス
        String path;
    }
	
	/**
	 * 再生終了後に呼び出される
	 */
    class CompletionListener implements MediaPlayer.OnCompletionListener {
        /**
         * Each listener is bound to one track index, so it updates only that track's MediaStatus.
         */
        private int track;
            CompletionListener( int track ) {
                this.track = track;
        }
        @Override
        public void onCompletion( MediaPlayer mp ) {
            LogUtil.log( "onCompletion" );
            // With a loop count of 0 every end asks for a repeat. Otherwise the count drops by one
            // per finished play, so 3 gives three plays. When it reaches 0 the player is stopped
            // and reset, while status and currentFile stay unchanged.
            if( mediaStatus[track].currentLoopCount == 0 ) {
                mediaStatus[track].repeatRequest = true;
            } else {
                mediaStatus[track].currentLoopCount--;
                if( mediaStatus[track].currentLoopCount <= 0 ) {
                    mediaStatus[track].mediaPlayer.stop();
                    mediaStatus[track].mediaPlayer.reset();
                } else {
                    mediaStatus[track].repeatRequest = true;
                }
            }
        }
    }
}
