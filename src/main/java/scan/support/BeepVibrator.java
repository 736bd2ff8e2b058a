/*
 * Gives scan feedback as a short beep from a raw sound resource, a vibration, or both, each gated
 * by its own flag. The constructor builds the player and looks up the vibrator service, and
 * playFeedback reads both. close releases the player, and the error callback releases and rebuilds
 * it. Playback, setup, release and error handling are synchronized on the instance, so they never
 * interleave.
 */
package scan.support;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.xt.ocr.R;

import java.io.Closeable;

public final class BeepVibrator implements MediaPlayer.OnErrorListener, Closeable {

    public final Context context;
    public Vibrator vibrator;
    public MediaPlayer player;
    /**
     * Both flags start false, so playFeedback does nothing until a setter turns one on.
     */
    public boolean soundEnabled;
    public boolean vibrateEnabled;
    public BeepVibrator(Context context) {
        this.context=context;
        player=null;
        initPlayer();
    }

    /**
     * Skips sound while the player is null, as after a failed setup or close; vibrates for 200
     * milliseconds.
     */
    public synchronized void playFeedback() {
        if (soundEnabled&&player!=null) {
            player.start();
        }
        if (vibrateEnabled) {
            vibrator.vibrate(200);
        }
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled=soundEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled=vibrateEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public Vibrator getVibrator() {
        return vibrator;
    }

    /**
     * Builds only what is missing, so repeated calls are harmless. If any setup step throws, the
     * half-built player is released and player stays null.
     */
    public synchronized void initPlayer() {
        if (player==null) {
            Context ctx=context;
            MediaPlayer br=new MediaPlayer();
            try {
                AssetFileDescriptor desc=ctx.getResources().openRawResourceFd(R.raw.scan_beep);
                br.setDataSource(desc.getFileDescriptor(),desc.getStartOffset(),desc.getLength());
                br.setOnErrorListener(this);
                br.setAudioStreamType(AudioManager.STREAM_MUSIC);
                br.setLooping(false);
                br.prepare();
            }
            catch(Exception e) {
                br.release();
                br=null;
            }
            player=br;
        }
        if (vibrator==null)
            vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public synchronized void close() {
        try {
            if (player!=null) {
                player.release();
                player=null;
            }
        }
        catch(Exception e) { }
    }

    /**
     * Replaces a player that reported an error with a fresh one; returning true marks the error as
     * handled.
     */
    @Override
    public synchronized boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        close();
        initPlayer();
        return true;
    }
}
