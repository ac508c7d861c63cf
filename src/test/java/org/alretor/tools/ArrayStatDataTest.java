/*
 * Checks that ArrayStatData records a start and end time per step and slot, and ignores indices
 * outside its grid. It also checks the connect and disconnect durations, and that its statistics
 * leave out warmup slots, empty slots and the extra slot 0. Each report test writes into a
 * temporary folder, then reads back the datastat_ or stat_ file that toFile puts beside the given
 * path. Another test sends log4j output to a string so that a failed write can be checked.
 */
package org.alretor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArrayStatDataTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Runs toFile into the temporary folder and returns the lines of the report with that prefix.
	 */
	private List<String> report(ArrayStatData data, String prefix) throws Exception {
		data.toFile(folder.getRoot().getPath()+"/run.txt");
		// The report name is the prefix followed by the file name from the path passed to toFile,
		// in the same folder.
		return Files.readAllLines(new File(folder.getRoot(), prefix+"run.txt").toPath());
	}
	
	@Test
	public void timesPerStepAndSlot() {
		ArrayStatData data = new ArrayStatData(2, 3);
		data.setTime(1, 2, 10, 25);
		// The duration is finish minus start: 25 - 10 = 15.
		assertEquals(15, data.getTime(1, 2).getDuration());
		assertNull(data.getTime(0, 2));
		
		// Step 2 and slot 3 lie outside the 2-by-3 grid, so these calls store nothing and do not
		// throw.
		data.setTime(2, 0, 0, 1);
		data.setTime(0, 3, 0, 1);
		assertNull(data.getTime(2, 0));
		assertNull(data.getTime(0, 3));
		
		// These calls move the ends of the entry already stored: 45 - 5 = 40.
		data.setInitTime(1, 2, 5);
		data.setFinishTime(1, 2, 45);
		assertEquals(40, data.getTime(1, 2).getDuration());
	}
	
	@Test
	public void connectAndDisconnectTimes() throws Exception {
		ArrayStatData data = new ArrayStatData(1, 1);
		data.setTime(0, 0, 0, 10);
		data.setConnectTime(100, 105);
		data.setDisconnectTime(200, 207);
		List<String> lines = report(data, "datastat_");
		assertEquals("Connect 5", lines.get(0));
		assertEquals("Disconnect 7", lines.get(1));
	}
	
	/**
	 * Slot first+0 and first+5 are warmups, first+3 is empty: the statistics count 100, 200, 300.
	 */
	private String statistics(ArrayStatData data, int first) throws Exception {
		// A value of -1 marks a slot that is left unset.
		long[] durations = {1000, 100, 200, -1, 300, 5000};
		for(int i = 0; i < durations.length; i++) {
			if(durations[i] >= 0)
				data.setTime(0, first+i, 0, durations[i]);
		}
		data.setConnectTime(0, 0);
		data.setDisconnectTime(0, 0);
		return report(data, "stat_").get(0);
	}
	
	@Test
	public void statisticsOutsideTheWarmups() throws Exception {
		String line = statistics(new ArrayStatData(1, 6, 1, 1, false), 0);
		String[] values = line.split("\t");
		// The mean of 100, 200 and 300 is 200.
		assertEquals(200.0f, Float.parseFloat(values[0]), 0.001f);
		// the 3 filled slots outside the warmups over 600 ms
		assertEquals(3000.0f/600, Float.parseFloat(values[1]), 0.001f);
		// The deviations are -100, 0 and 100. Their squares sum to 20000, which is divided by 3,
		// not 2.
		assertEquals((float)Math.sqrt(20000.0/3), Float.parseFloat(values[2]), 0.001f);
		assertEquals(20000.0f/3, Float.parseFloat(values[3]), 0.01f);
		
		ArrayStatData set = new ArrayStatData(1, 6);
		set.setInit_warmup(1);
		set.setFinish_warmup(1);
		assertEquals(line, statistics(set, 0));
		// the extra slot 0 is left out of the throughput too
		assertEquals(line, statistics(new ArrayStatData(1, 6, 1, 1, true), 1));
	}
	
	@Test
	public void reportFiles() throws Exception {
		// slot 0 is the extra one, slot 1 and slot 4 the warmups
		ArrayStatData data = new ArrayStatData(2, 4, 1, 1, true);
		// Step 0 gets 10, 20, 30 and 50 with slot 3 left empty. Step 1 gets 1, 2, 4 and 5 with
		// slot 2 left empty. An empty slot is printed as N.
		for(int i = 0; i < 5; i++) {
			if(i != 3)
				data.setTime(0, i, 0, 10*(i+1));
			if(i != 2)
				data.setTime(1, i, 0, i+1);
		}
		data.setConnectTime(0, 5);
		data.setDisconnectTime(0, 7);
		List<String> lines = report(data, "datastat_");
		assertEquals(Arrays.asList(
				"---------- 1 BEGIN WARMUP ----------",
				"0\t10\t1",
				"1\t20\t2",
				"---------- 1 END WARMUP ----------",
				"2\t30\tN",
				"3\tN\t4",
				"---------- 2 BEGIN WARMUP ----------",
				"4\t50\t5",
				"---------- 2 END WARMUP ----------",
				"",
				"STATISTICS VALUE",
				"STEP\tMean\tThroughput\tSTD\tVar\t"), lines.subList(2, 14));
		// Only slots 2 and 3 count here. Step 0 has only 30 and step 1 has only 4, because each
		// has one empty slot.
		assertTrue(lines.get(14).startsWith("STEP 0:\t30.0\t"));
		assertTrue(lines.get(15).startsWith("STEP 1:\t4.0\t"));
		assertEquals(16, lines.size());
		// The stat_ file holds one line for each step.
		assertEquals(2, Files.readAllLines(new File(folder.getRoot(), "stat_run.txt").toPath()).size());
	}
	
	@Test
	public void reportToAMissingFolderLogsTheError() {
		StringWriter log = new StringWriter();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		ArrayStatData data = new ArrayStatData(1, 1);
		data.toFile(folder.getRoot().getPath()+"/missing/run.txt");
		// The FileNotFoundException is logged at ERROR level instead of being thrown, and the
		// missing folder is not created.
		assertTrue(log.toString().startsWith("ERROR - java.io.FileNotFoundException"));
		assertFalse(new File(folder.getRoot(), "missing").exists());
	}
}
