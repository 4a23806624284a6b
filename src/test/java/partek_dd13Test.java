/*
 * Starts one sketch for all tests in runShow() and captures stdout while it plays. A draw hook
 * samples frames by order and row into shared static counters, flags and credit lines. At order 24
 * the hook stops the music and releases the latch that runShow() waits on. Tests then check the
 * recorded state, or pass code through the volatile task so it runs on the animation thread.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PGraphicsOpenGL;

// Runs the sketch on the test module (rows of 50 ms) up to order 24 and looks at each frame right
// after draw(), on the animation thread.
public class partek_dd13Test {

	/**
	 * Pixels are compared as full opaque ARGB ints.
	 */
	static final int WHITE = 0xFFFFFFFF;
	static partek_dd13 sketch = new partek_dd13();
	static ByteArrayOutputStream out = new ByteArrayOutputStream();
	static int getReadyFrames, partTwoFrames, circleFrames;
	/**
	 * Each scene is sampled on at most three frames, and the flags are OR-ed, so one bad frame
	 * fails the test.
	 */
	static boolean getReadyWrong, partTwoWrong, circlesWrong;
	static List<String> credits = new ArrayList<>();
	/**
	 * It is set by the test thread and read and cleared on the animation thread.
	 */
	static volatile Runnable task;
	static CountDownLatch reachedOrder24 = new CountDownLatch(1);

	// A sketch folder of its own: copies of data/ with the test module in place of the music.
	static Path sketchFolder() throws Exception {
		// Each call makes a fresh temporary folder, so the in-process run and the separate-JVM run
		// each get their own copy.
		Path folder = Files.createTempDirectory("partek_dd13");
		Files.createDirectory(folder.resolve("data"));
		try (var images = Files.newDirectoryStream(Path.of("data"), "*.jpg")) {
			for (Path image : images) Files.copy(image, folder.resolve("data").resolve(image.getFileName()));
		}
		// The test module is stored under the music's file name, so the sketch plays it without
		// any change.
		Files.copy(Path.of("src/test/resources/short-rows.xm"), folder.resolve("data/PARTEK-We go2.xm"));
		return folder;
	}

	public void draw() {
		// Both values are read once, so every check in this frame sees the same order and row.
		int seq = sketch.seq, row = sketch.row;
		if (seq == 0 && row < 16 && getReadyFrames < 3) {
			getReadyFrames++;
			// The box is 310 by 60 pixels (18600); at least 200 of them must be white, and both
			// sample points outside it must be black.
			getReadyWrong |= count(WHITE, 490, 315, 800, 375) < 200 || pixel(100, 100) != 0xFF000000 || pixel(1200, 650) != 0xFF000000;
		}
		if (seq == 7 && row <= 38 && partTwoFrames < 3) {
			partTwoFrames++;
			partTwoWrong |= pixel(700, 600) != WHITE || pixel(250, 360) == WHITE;
		}
		// This takes rows off the beat, such as 1 to 3 and 5 to 7.
		if ((seq == 12 || seq == 13) && row % 4 != 0 && circleFrames < 3) {
			circleFrames++;
			// At least 10000 of the 921600 pixels must be white, and at least as many black.
			circlesWrong |= count(WHITE, 0, 0, 1280, 720) < 10000 || count(0xFF000000, 0, 0, 1280, 720) < 10000;
		}
		// Stored as "order row text"; creditTextChangesAtRow32 splits it back apart.
		if (seq == 22 || seq == 23) credits.add(seq + " " + row + " " + sketch.shapeText);
		if (seq >= 24 && reachedOrder24.getCount() > 0) {
			sketch.s.stop(); // the show stays on order 24: the outro would end the JVM
			reachedOrder24.countDown();
		}
		Runnable t = task;
		if (t != null) {
			t.run();
			// Clearing the task after it runs is what onAnimationThread waits for.
			task = null;
		}
	}

	static int pixel(int x, int y) {
		sketch.loadPixels();
		// Row-major indexing: (100, 100) gives 100 * 1280 + 100 = 128100.
		return sketch.pixels[y * sketch.width + x];
	}

	static int count(int color, int x0, int y0, int x1, int y1) {
		sketch.loadPixels();
		int n = 0;
		for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (sketch.pixels[y * sketch.width + x] == color) n++;
		return n;
	}

	static void onAnimationThread(Runnable t) throws InterruptedException {
		task = t;
		// Polls 500 times at 10 ms, about 5 s, before giving up on the animation thread.
		for (int i = 0; task != null && i < 500; i++) Thread.sleep(10);
		assertNull(task, "the sketch stopped drawing");
	}

	@BeforeAll
	static void runShow() throws Exception {
		PrintStream stdout = System.out;
		// Auto-flushing capture, so the ribbon's printed direction is in out when
		// sceneFollowsOrderAndRow reads it.
		System.setOut(new PrintStream(out, true));
		PApplet.runSketch(new String[] { "--sketch-path=" + sketchFolder(), "partek_dd13" }, sketch);
		while (sketch.s == null) Thread.sleep(10);
		// The hook calls s.stop(), so it is registered only after the sketch has set s.
		sketch.registerMethod("draw", new partek_dd13Test());
		// Reaching order 24 takes 24 × 64 × 50 ms = 76.8 s, which leaves margin inside 150 s.
		boolean reached = reachedOrder24.await(150, TimeUnit.SECONDS);
		// stdout is restored before the assertion, so a failure does not leave it captured.
		System.setOut(stdout);
		assertTrue(reached, "the show did not reach order 24");
	}

	@AfterAll
	static void quiet() {
		// Stops further draw() calls, and with them the hook.
		sketch.noLoop();
	}

	@Test
	void startsOnOpenGlWithItsArtAndShowsGetReady() {
		assertEquals(1280, sketch.width);
		assertEquals(720, sketch.height);
		assertInstanceOf(PGraphicsOpenGL.class, sketch.g);
		for (PImage image : new PImage[] { sketch.img1, sketch.img2, sketch.img3, sketch.img4, sketch.img5, sketch.ptkLogo1,
				sketch.ptkHead, sketch.ptkKleber, sketch.icoon, sketch.rash, sketch.code, sketch.music }) {
			assertTrue(image.width > 0);
		}
		assertTrue(getReadyFrames > 0 && !getReadyWrong, "no white \"Get ready...\" over black");
	}

	@Test
	void sceneFollowsOrderAndRow() {
		assertTrue(partTwoFrames > 0 && !partTwoWrong, "order 7 has no white background");
		assertTrue(circleFrames > 0 && !circlesWrong, "orders 12 and 13 show no white circles");
		assertTrue(out.toString().matches("(?s).*\\[ [0-9.]+, [0-9.]+, [0-9.]+ \\].*"), "the ribbon printed no direction");
	}

	@Test
	void strobesClearOnlyOnANewRow() throws Exception {
		int[] seen = new int[6];
		onAnimationThread(() -> {
			sketch.row = 8;
			sketch.strobo();
			seen[0] = sketch.get(5, 5);
			sketch.fill(0, 0, 255);
			sketch.rect(0, 0, 10, 10);
			sketch.strobo();
			seen[1] = sketch.get(5, 5);
			sketch.row = 6;
			sketch.strobo();
			seen[2] = sketch.get(5, 5);
			sketch.rect(0, 0, 10, 10);
			sketch.stroboFast();
			seen[3] = sketch.get(5, 5);
			sketch.row = 10;
			sketch.stroboFast();
			seen[4] = sketch.get(5, 5);
			sketch.row = 11;
			sketch.stroboFast();
			seen[5] = sketch.get(5, 5);
		});
		// Row 8 gives white, and a second call on row 8 keeps the blue square. Row 6 gives black.
		// stroboFast on row 6 again keeps blue, row 10 gives white and row 11 gives black.
		assertArrayEquals(new int[] { WHITE, 0xFF0000FF, 0xFF000000, 0xFF0000FF, WHITE, 0xFF000000 }, seen);
	}

	@Test
	void kanjiFlashShowsImageRowModFivePlusOne() throws Exception {
		int[] seen = new int[5];
		onAnimationThread(() -> {
			PImage[] images = new PImage[5];
			for (int i = 0; i < 5; i++) {
				images[i] = sketch.createImage(600, 620, PApplet.RGB);
				// The red channel is (i+1)*40, giving 40 to 200; * binds before <<, which binds
				// before |.
				java.util.Arrays.fill(images[i].pixels, 0xFF000000 | (i + 1) * 40 << 16);
			}
			sketch.img1 = images[0];
			sketch.img2 = images[1];
			sketch.img3 = images[2];
			sketch.img4 = images[3];
			sketch.img5 = images[4];
			// Rows 5 to 9 give row % 5 = 0 to 4, which picks img1 to img5 in order.
			for (int row = 5; row < 10; row++) {
				sketch.row = row;
				sketch.kanjiFlash();
				seen[row - 5] = sketch.get(640, 360) >> 16 & 0xFF;
			}
		});
		assertArrayEquals(new int[] { 40, 80, 120, 160, 200 }, seen);
	}

	@Test
	void creditTextChangesAtRow32() {
		assertFalse(credits.isEmpty());
		for (String frame : credits) {
			// The limit of 3 keeps the spaces inside credit text such as "produced by".
			String[] f = frame.split(" ", 3);
			int row = Integer.parseInt(f[1]);
			if (row == 32) continue; // keeps the text of row 31
			// Order 22 shows "produced by" and then "bytefold"; order 23 shows "for" and then
			// "demodays '13".
			String expected = f[0].equals("22") ? (row < 32 ? "produced by" : "bytefold") : (row < 32 ? "for" : "demodays '13");
			assertEquals(expected, f[2], frame);
		}
	}
}
