/*
 * Swaps the card shadow for FaultyCard, which lets a set number of reads through and can fail
 * every write. It checks that SecFile's byte-array and file-path copies then give null or SF_FAIL
 * rather than partial data. FaultyCard's switches are static, so they outlive a test instance and
 * are reset before each test.
 */
package com.vallebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** SecFile's copies on a card whose reads or writes fail: each failure must be reported. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecFileFaultTest.FaultyCard.class)
public class SecFileFaultTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SecFile secFile = new SecFile();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** The card, with reads that fail after the first few, and writes that fail when a test says. */
	@Implements(value = SecTF.class, isInAndroidSdk = false)
	public static class FaultyCard extends ShadowSecTF {
		/**
		 * Each fread spends one read. The post-decrement means a value of 1 lets only the first
		 * read through and fails the second with -FR_DISK_ERR.
		 */
		static int goodReads;
		static boolean writesFail;

		@Override
		@Implementation
		protected int fread(byte[] buffer, int length) {
			return goodReads-- > 0 ? super.fread(buffer, length) : -SecFile.FR_DISK_ERR;
		}

		@Override
		@Implementation
		protected int fwrite(byte[] buffer, int length) {
			return writesFail ? -SecFile.FR_DISK_ERR : super.fwrite(buffer, length);
		}
	}

	@Before
	public void openTheAppsCard() {
		assertTrue(new SectfAPI().SFOpenDev(context, context.getPackageName()));
		// Clears any fault left over from the previous test, so that writing the test data
		// succeeds.
		FaultyCard.goodReads = Integer.MAX_VALUE;
		FaultyCard.writesFail = false;
	}

	@Test
	public void readFailingMidwayGivesNoData() throws Exception {
		// 25000 bytes take more than one read, so a budget of one read makes the copy fail after
		// some data has already come through.
		assertEquals(0, secFile.WriteFile("card.bin", new byte[25000]));
		FaultyCard.goodReads = 1;
		assertNull(secFile.ReadFile("card.bin"));
		// Reset because the ReadFile above used up the budget.
		FaultyCard.goodReads = 1;
		String dst = new File(context.getCacheDir(), "dst.bin").getPath();
		assertEquals(secFile.SF_FAIL, secFile.ReadFile("card.bin", dst, handler));
	}

	@Test
	public void failedWritesAreReported() throws Exception {
		FaultyCard.writesFail = true;
		assertEquals(secFile.SF_FAIL, secFile.WriteFile("card.bin", new byte[25000]));
		assertEquals(secFile.SF_FAIL, secFile.WriteFile("card.bin", new byte[100]));
		// Covers both a source that fits in one chunk and one that needs several, so the failure
		// is caught on either path.
		for (int length : new int[] { 100, 25000 }) {
			File src = new File(context.getCacheDir(), "src.bin");
			Files.write(src.toPath(), new byte[length]);
			assertEquals(secFile.SF_FAIL, secFile.WriteFile("card.bin", src.getPath(), handler));
		}
	}
}
