// Stand-in for the PortaMod library, which no registry serves: only the members that the sketch
// calls. It hands the module work (loading, mixing, playing) to javamod.
package crayolon.portamod;

import java.io.IOException;

import de.quippy.javamod.multimedia.mod.ModMixer;
import de.quippy.javamod.multimedia.mod.loader.tracker.XMMod;
import processing.core.PApplet;

public class PortaMod {

	PApplet parent;
	ModMixer mixer;

	public PortaMod(PApplet parent) {
		this.parent = parent;
	}

	// volume on the trackers' 0 to 64 scale
	public void doModLoad(String filename, boolean autoplay, int volume) {
		try {
			// 40 ms buffers (javamod needs a tick and more), so that the row read by the sketch moves row by row
			mixer = new ModMixer(new XMMod().loadModFile(parent.dataPath(filename)), 16, 2, 44100, 1, false, false, false, 0, 40) {
				boolean line;
				long start;
				long framesPlayed;

				@Override
				protected boolean isInitialized() {
					line = super.isInitialized();
					start = System.currentTimeMillis();
					return true;
				}

				// Stand-in for a sound card where no output line opened: each mixed buffer is held
				// back until the time it would have played, then dropped.
				@Override
				protected void writeSampleDataToLine(byte[] samples, int offset, int length) {
					if (line) {
						super.writeSampleDataToLine(samples, offset, length);
						return;
					}
					long wait = start + (long) (framesPlayed * 1000 / getAudioFormat().getSampleRate()) - System.currentTimeMillis();
					framesPlayed += length / getAudioFormat().getFrameSize();
					if (wait > 0) {
						try {
							Thread.sleep(wait);
						}
						catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			};
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		mixer.setVolume(volume / 64f);
		if (autoplay) play();
	}

	public void play() {
		Thread player = new Thread(mixer::startPlayback, "PortaMod");
		player.setDaemon(true);
		player.start();
	}

	public void stop() {
		mixer.stopPlayback();
	}

	public int getCurrent_sequence_index() {
		return mixer.getModMixer().getCurrentPatternPosition() >> 24 & 0xFF;
	}

	public int getCurrent_row() {
		return mixer.getModMixer().getCurrentPatternPosition() >> 8 & 0xFF;
	}
}
