/*
 * Plays one WAV hit clip and one MIDI background track through MMAPI players, behind a shared
 * instance created on the first getInstance call. The constructor loads and prefetches the clip.
 * playTrack switches, resumes or stops the music and sets GameScreen.audioEnabled, which
 * playEffect checks before starting the clip. currentTrack and volume are static; setVolume only
 * stores a level, and the players receive it on the next playTrack call.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// ============================================================================
// SoundManager - 音效管理器
// 作用：
//   1. 统一管理所有音效和背景音乐的播放
//   2. 支持音量控制
//   3. 使用单例模式确保全局单一实例
//   4. 封装Player的创建、播放和关闭
// 设计模式：单例模式
// ============================================================================
public class SoundManager {
    /**
     * Read only by playTrack, to choose the track for id -99.
     */
    MainCanvas canvas = null;

    /**
     * Only the canvas from the first getInstance call is used; later arguments are ignored.
     */
    static SoundManager instance = null;  // 单例实例

    /**
     * -99 means nothing is loaded. playTrack turns -99 into 0 or 1 before comparing, so this value
     * never equals a requested track, and the next request loads.
     */
    static byte currentTrack = -99;       // 当前播放的音轨ID
    static int volume = 50;               // 当前音量（0-100）

    Player midiPlayer = null;             // MIDI播放器（背景音乐）
    Player sfxPlayer = null;              // 音效播放器
    VolumeControl midiVolume;             // MIDI音量控制
    VolumeControl sfxVolume;              // 音效音量控制

    // ========================================================================
    // getInstance - 获取单例实例
    // 作用：确保全局只有一个SoundManager
    // ========================================================================
    public static SoundManager getInstance(MainCanvas canvas) {
        // Created on first use; the constructor loads the hit clip at once.
        if (instance == null) {
            instance = new SoundManager(canvas);
        }
        return instance;
    }

    // ========================================================================
    // setVolume - 设置音量
    // 作用：设置全局音量大小（0-100）
    // ========================================================================
    public void setVolume(int vol) {
        // Clamped into 0 to 100, e.g. 150 becomes 100 and -5 becomes 0; players pick up the level
        // only on the next playTrack.
        volume = vol;
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
    }

    // ========================================================================
    // loadSfx - 加载音效文件到内存
    // 作用：加载/hit/1.wav音效文件
    // ========================================================================
    public void loadSfx() {
        // Loads only once; after a failure sfxPlayer stays null, so a later call tries again.
        if (sfxPlayer == null) {
            InputStream stream = null;
            try {
                stream = GameMidlet.midlet.getClass().getResourceAsStream("/hit/1.wav");
                sfxPlayer = Manager.createPlayer(stream, "audio/x-wav");

                // Plays once per start; realizing and prefetching here keeps playEffect to a bare
                // start().
                sfxPlayer.setLoopCount(1);
                sfxPlayer.realize();
                sfxPlayer.prefetch();

                // May be null when the player offers no volume control; playTrack checks it before
                // use.
                sfxVolume = (VolumeControl)sfxPlayer.getControl("VolumeControl");
                stream.close();
                stream = null;
            } catch (Exception e) {
                // The inner catch also covers the case where stream is still null.
                try {
                    stream.close();
                } catch (Exception closeError) {
                }
            }
        }
    }

    // ========================================================================
    // playEffect - 播放音效
    // 作用：播放指定ID的音效（仅0和1）
    // 参数：sfxId - 音效ID
    // ========================================================================
    public void playEffect(byte sfxId) {
        // Ids 0 and 1 play the same clip; any other id does nothing.
        switch (sfxId) {
            case 0:
            case 1:
                if (GameScreen.audioEnabled) {
                    try {
                        // Only a PREFETCHED clip starts, so a clip that is still playing (STARTED)
                        // is not restarted.
                        if (sfxPlayer.getState() == Player.PREFETCHED) {
                            sfxPlayer.start();
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                return;
            default:
                return;
        }
    }

    // ========================================================================
    // playTrack - 播放音轨（背景音乐）
    // 作用：播放指定ID的MIDI背景音乐
    // 参数：trackId - 音轨ID，loop - 循环次数
    // ========================================================================

    public void playTrack(byte trackId, int loop) {
        // -99 picks track 1, or track 0 while the canvas's onCityMap is set.
        if (trackId == -99) {
            trackId = 0;
            if (!canvas.onCityMap) {
                trackId = 1;
            }
        }

        // -1 stops the music and clears audioEnabled, which also silences playEffect.
        if (trackId == -1) {
            // The player and currentTrack are kept, so asking for the same id later resumes the
            // track through the else-if branch below.
            if (midiPlayer != null) {
                try {
                    midiPlayer.stop();
                    GameScreen.audioEnabled = false;
                } catch (Exception e) {
                }
            }

        } else {
            // Any track request other than -1 turns audio back on, for playEffect as well.
            if (!GameScreen.audioEnabled) {
                GameScreen.audioEnabled = true;
            }
            // The clip's volume is set only when the clip has a volume control, as below.
            if (sfxVolume != null) {
                sfxVolume.setLevel(volume);
            }
            // Requesting the id that is already loaded skips reloading.
            if (currentTrack != trackId) {
                // The old player is stopped and closed before a new one is created.
                closePlayer(midiPlayer);
                currentTrack = trackId;
                // Only ids 0, 1 and 2 name a resource.
                String trackFile = "";
                switch (trackId) {
                    case 0:
                        trackFile = "/1.mid";
                        break;

                    case 1:
                        trackFile = "/2.mid";
                        break;

                    case 2:
                        trackFile = "/g/7.mid";
                        break;
                }

                InputStream midiStream = null;
                try {
                    midiStream = GameMidlet.midlet.getClass().getResourceAsStream(trackFile);

                    midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
                    // Passed through from the caller; in MMAPI, -1 loops without end.
                    midiPlayer.setLoopCount(loop);
                    midiPlayer.realize();
                    midiPlayer.prefetch();

                    midiVolume = (VolumeControl) midiPlayer.getControl("VolumeControl");
                    if (midiVolume != null) {
                        midiVolume.setLevel(volume);
                    }
                    // The volume is set before start, so the track begins at the stored level.
                    midiPlayer.start();
                    midiStream.close();
                    midiStream = null;
                } catch (Exception e) {
                    // Forgotten, so that asking for this track again loads it again.
                    currentTrack = -99;
                    try {
                        midiStream.close();
                    } catch (Exception closeError) {
                    }
                }

            } else if (midiPlayer != null) {
                // In MMAPI, start on a stopped player resumes from where it stopped.
                try {
                    if (midiVolume != null) {
                        midiVolume.setLevel(volume);
                    }
                    midiPlayer.start();
                    if (sfxVolume != null) {
                        sfxVolume.setLevel(volume);
                    }

                } catch (Exception e) {
                }
            }
        }

    }

    // ========================================================================
    // closePlayer - 关闭Player并释放资源
    // ========================================================================
    public void closePlayer(Player player) {
        if (player != null) {
            try {
                player.stop();
                player.close();
                // Assigning null here changes only the local parameter, not the caller's
                // reference.
                player = null;
            } catch (Exception e) {
            }
        }
    }

    // ========================================================================
    // 构造函数 - 初始化SoundManager
    // ========================================================================
    public SoundManager(MainCanvas canvas) {
        // The clip is loaded during construction, before the first playEffect can run.
        this.canvas = canvas;
        this.loadSfx();
    }
}
