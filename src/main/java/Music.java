/*
 * Loads one MIDI track from the classpath into a looping Player and starts it or stops and rewinds
 * it. loadTrack must run before setPlaying, and both print and swallow any exception.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** 背景音乐管理器。负责加载 /music.mid 并控制播放。 */
public final class Music {
	private Music() {
	}

	/** 加载 /music.mid 并创建无限循环的 MIDI Player */
	public static void loadTrack() {
		try {
			stream = "".getClass().getResourceAsStream("/music.mid");
			player = Manager.createPlayer(stream, "audio/midi");
			// A loop count of -1 repeats the track indefinitely.
			player.setLoopCount(-1);
			player.realize();
			player.prefetch();
			player.setMediaTime(0L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 开始播放，或停止并回到开头 */
	public static void setPlaying(boolean play) {
		try {
			if (play) {
				player.start();
			} else {
				player.stop();
				player.setMediaTime(0L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 背景音乐播放器 */
	private static Player player;

	/** /music.mid 资源流 */
	private static InputStream stream;

}
