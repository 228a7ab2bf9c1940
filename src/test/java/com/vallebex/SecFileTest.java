/*
 * Exercises SecFile on the card that SectfAPI.SFOpenDev opens before each test. It covers mount,
 * create, writes and reads from a byte array or a local file path, delete, format, and directory
 * listing, either whole or in pages. Copies to and from local files post progress messages to a
 * Handler on the main looper, and the handler collects them into a list. Those messages are only
 * queued, so a test must idle the looper before it checks the list.
 */
package com.vallebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file jobs of SecFile, on a card opened as an app opens it. */
@RunWith(RobolectricTestRunner.class)
public class SecFileTest {
	private static final byte[] TEXT = "Hello, card".getBytes();
	private final Context context = RuntimeEnvironment.getApplication();
	private final SecFile secFile = new SecFile();
	private final List<String> progress = new ArrayList<>();
	/**
	 * Stores the progress_data string of each message; this runs only when the main looper is
	 * idled.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			progress.add(msg.getData().getString("progress_data"));
		}
	};

	private static byte[] randomBytes(int length) {
		byte[] res = new byte[length];
		// Seeded with the length, so the same length gives the same bytes on every run.
		new Random(length).nextBytes(res);
		return res;
	}

	private File localFile(String name, byte[] content) throws Exception {
		File file = new File(context.getCacheDir(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	private List<String> listing() {
		// An empty folder gives an empty string, which split turns into one empty name rather than
		// an empty list.
		return Arrays.asList(secFile.ReadDir("").split("\n"));
	}

	@Before
	public void openTheAppsCard() {
		assertTrue(new SectfAPI().SFOpenDev(context, context.getPackageName()));
	}

	@Test
	public void mountAndUnmountTwice() {
		// Unmount must give 0 even when called a second time with nothing mounted.
		assertEquals(0, secFile.Mount());
		assertEquals(0, secFile.Unmount());
		assertEquals(0, secFile.Unmount());
	}

	@Test
	public void createdFileIsEmptyAndListed() {
		assertEquals(0, secFile.CreateFile("empty.bin"));
		assertTrue(listing().contains("empty.bin"));
		// A created file reads back as an empty array, not null; null is kept for a file that
		// can't be read.
		assertEquals(0, secFile.ReadFile("empty.bin").length);
	}

	@Test
	public void bytesWrittenReadBack() {
		assertEquals(0, secFile.WriteFile("short.txt", TEXT));
		assertArrayEquals(TEXT, secFile.ReadFile("short.txt"));
		// 25000 bytes are more than one 10240-byte chunk, so this covers a read and write that
		// span several chunks.
		byte[] large = randomBytes(25000);
		assertEquals(0, secFile.WriteFile("large.bin", large));
		assertArrayEquals(large, secFile.ReadFile("large.bin"));
	}

	@Test
	public void writeFromFileReportsProgressUpToAHundred() throws Exception {
		byte[] content = randomBytes(25000);
		assertEquals(0, secFile.WriteFile("copy.bin", localFile("src.bin", content).getPath(), handler));
		assertArrayEquals(content, secFile.ReadFile("copy.bin"));
		shadowOf(Looper.getMainLooper()).idle();
		// Progress advances one chunk at a time: 10240 of 25000 bytes is 40.96%, 20480 is 81.92%,
		// and the last 4520 bytes reach 100.00%. The labels are compared exactly as SecFile sends
		// them.
		assertEquals(Arrays.asList("写入 ...40.96%", "写入 ...81.92%", "写入 ...100.00%"), progress);
	}

	@Test
	public void readToFileReportsProgressToTheEnd() throws Exception {
		byte[] content = randomBytes(25000);
		secFile.WriteFile("card.bin", content);
		File dst = new File(context.getCacheDir(), "dst.bin");
		assertEquals(0, secFile.ReadFile("card.bin", dst.getPath(), handler));
		assertArrayEquals(content, Files.readAllBytes(dst.toPath()));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last message is checked, so the read side can report any number of steps before
		// it.
		assertEquals("读取 ...100.00%", progress.get(progress.size() - 1));
	}

	@Test
	public void oneByteFileCopiedBothWays() throws Exception {
		byte[] one = { 42 };
		// One byte is the smallest copy: a single short chunk in each direction.
		assertEquals(0, secFile.WriteFile("one.bin", localFile("one.bin", one).getPath(), handler));
		File dst = new File(context.getCacheDir(), "back.bin");
		assertEquals(0, secFile.ReadFile("one.bin", dst.getPath(), handler));
		assertArrayEquals(one, Files.readAllBytes(dst.toPath()));
	}

	@Test
	public void missingFileFailsToRead() {
		assertNull(secFile.ReadFile("missing.bin"));
		String dst = new File(context.getCacheDir(), "dst.bin").getPath();
		assertEquals(secFile.SF_FAIL, secFile.ReadFile("missing.bin", dst, handler));
	}

	@Test
	public void readToAFullDiskFails() {
		secFile.WriteFile("card.bin", randomBytes(25000));
		// /dev/full opens, but every write to it fails for lack of space, so the copy must report
		// SF_FAIL.
		assertEquals(secFile.SF_FAIL, secFile.ReadFile("card.bin", "/dev/full", handler));
	}

	@Test
	public void deletedFileIsNoLongerListed() {
		secFile.WriteFile("gone.txt", TEXT);
		assertEquals(0, secFile.DeleteFile("gone.txt"));
		assertTrue(!listing().contains("gone.txt"));
		// A second delete finds no file and gives FR_NO_FILE rather than 0.
		assertEquals(SecFile.FR_NO_FILE, secFile.DeleteFile("gone.txt"));
	}

	@Test
	public void formatRemovesEveryFileAndFailsWithNoCard() {
		secFile.WriteFile("a.txt", TEXT);
		secFile.WriteFile("b.txt", TEXT);
		assertEquals(0, secFile.Format());
		assertEquals("", secFile.ReadDir(""));
		// The open card is shared, so a new SectfAPI closes the same card; after that Format finds
		// no card and gives FR_NOT_READY.
		new SectfAPI().SFCloseDev();
		assertEquals(SecFile.FR_NOT_READY, secFile.Format());
	}

	@Test
	public void folderIsReadInPages() {
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			secFile.WriteFile(name, TEXT);
		}
		// Names come in sorted order. The first call gives a page of two, and the call with 1
		// carries on where it stopped, which leaves only c.txt.
		assertEquals("a.txt\nb.txt", secFile.ReadDir("", 0, 2));
		assertEquals("c.txt", secFile.ReadDir("", 1, 2));
	}
}
