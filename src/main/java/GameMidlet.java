import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp publishes the running instance, creates the canvas and starts
 * its game loop; later calls only show the canvas again.
 */
public class GameMidlet extends MIDlet {
    /** 运行中的MIDlet，SoundManager通过它读取资源 */
    static GameMidlet midlet = null;

    /** 主画布 */
    MainCanvas canvas = null;

    protected void startApp() {
        if (canvas == null) {
            // Set before the canvas starts, because SoundManager loads through it.
            midlet = this;
            canvas = new MainCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pause();
    }

    /**
     * Ends the game loop and every loop guarded by MainCanvas.running, and stops the music.
     */
    protected void destroyApp(boolean unconditional) {
        MainCanvas.running = false;
        if (GameScreen.audioPlayer != null) {
            GameScreen.audioPlayer.playTrack((byte) -1, 0);
        }
    }
}
