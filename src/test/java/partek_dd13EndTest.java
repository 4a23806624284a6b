/*
 * Runs the sketch in a separate JVM against its own sketch folder, which holds the test module,
 * and lets it play to the end. The test then checks that it exited by itself within 180 s with
 * status 0, and no sooner than the outro's length.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class partek_dd13EndTest {

	@Test
	void exitsByItselfAtTheEndOfTheOutro() throws Exception {
		long start = System.nanoTime();
		// The child reuses this test's classpath, so it loads the same sketch and libraries. Its
		// output goes to a log file, so nothing has to drain it while the test waits.
		Process demo = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "partek_dd13")
				.directory(partek_dd13Test.sketchFolder().toFile()).redirectErrorStream(true)
				.redirectOutput(new File("target/end-test.log")).start();
		assertTrue(demo.waitFor(180, TimeUnit.SECONDS), "the demo did not exit");
		assertEquals(0, demo.exitValue());
		// 26 orders of 64 rows of 50 ms
		assertTrue(System.nanoTime() - start > TimeUnit.SECONDS.toNanos(83), "the demo ended before the outro's row 63");
	}
}
