/*
 * Collects timing samples in a grid of steps by slots, each slot a StatData interval, plus one
 * connect and one disconnect interval, then derives per-step mean, variance, standard deviation
 * and throughput. Slots inside the leading and trailing warmup counts, and the optional extra slot
 * at index 0, are stored and written out but left out of the statistics. The order matters: mean
 * fills mean, totaltime and count, which std_and_var and throughput then read, so calculateStat
 * runs them in that sequence. toFile opens two writers, writes the raw table, then calls
 * calculateStat(true) so printStat writes to them before they close.
 */
package org.alretor.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.log4j.Logger;

public class ArrayStatData {

	/**
	 * Indexed [step][slot]; a null slot means no sample, is skipped by the statistics and is
	 * written as N.
	 */
	private StatData array[][];
	private int steps;
	/**
	 * Either 0 or 1; when 1, slot 0 is reserved and skipped by the statistics along with the
	 * warmup slots.
	 */
	private int extra;
	/**
	 * Row width, including the extra slot when there is one.
	 */
	private int capacity;
	private int init_warmup;
	private int finish_warmup;
	/**
	 * Both writers stay null until toFile opens them, and emit and nl do nothing on a null writer.
	 */
	private Writer file_stat;
	private Writer file_datastat;
	private StatData connect;
	private StatData disconnect;
	
	/**
	 * Per-step results indexed by step, filled by mean, std_and_var and throughput.
	 */
	private float[] mean;
	private float[] totaltime;
	private float[] count;
	private float[] var;
	private float[] std;
	private float[] throughput;
	
	
	static Logger logger = Logger.getLogger(ArrayStatData.class.getName());
	
	
	/**
	 * Leaves extra and both warmups at zero, so every slot of each step counts in the statistics
	 * unless the warmup setters change that later.
	 */
	public ArrayStatData(int psteps, int pcapacity) {
		
		array = new StatData[psteps][pcapacity];
		steps = psteps;
		capacity = pcapacity;
		
		mean = new float[psteps];
		totaltime = new float[psteps];
		count = new float[psteps];
		var = new float[psteps];
		std = new float[psteps];
		throughput = new float[psteps];
	}
	
	
	/**
	 * With pextra the row gets one more slot, so the caller's pcapacity samples still fit after
	 * slot 0 is set aside.
	 */
	public ArrayStatData(int psteps, int pcapacity, int init_wa, int finish_wa, boolean pextra) {
		
		int newcapacity = 0;
		
		if(pextra) {
			newcapacity = pcapacity + 1;
			extra = 1;
		} else {
			newcapacity = pcapacity;
			extra = 0;
		}
		array = new StatData[psteps][newcapacity];
		steps = psteps;
		capacity = newcapacity;
		init_warmup = init_wa;
		finish_warmup = finish_wa;
		
		mean = new float[psteps];
		totaltime = new float[psteps];
		count = new float[psteps];
		var = new float[psteps];
		std = new float[psteps];
		throughput = new float[psteps];
	}
	
	public StatData getTime(int step, int index) {
		// Only the upper bounds are checked; a step or index past them yields null rather than an
		// exception.
		if(step < steps && index < capacity) {
			return array[step][index];
		} else {
			return null;
		}
	}
	
	
	public void setTime(int step, int index, long start, long finish) {
		if(step < steps && index < capacity) {
			array[step][index] = new StatData(start, finish);
		}
	}
	
	/**
	 * Changes the start of an interval already placed by setTime, so the slot must already hold a
	 * StatData.
	 */
	public void setInitTime(int step, int index, long start) {
		if(step < steps && index < capacity) {
			array[step][index].setStartTime(start);
		}
	}
	
	public void setFinishTime(int step, int index, long finish) {
		if(step < steps && index < capacity) {
			array[step][index].setFinishTime(finish);
		}
	}
	
	
	public StatData getConnectTime() {
		return connect;
	}
	
	public void setConnectTime(long init, long finish) {
		connect = new StatData(init, finish);
	}
	
	public StatData getDisconnectTime() {
		return disconnect;
	}
	
	public void setDisconnectTime(long init, long finish) {
		disconnect = new StatData(init, finish);
	}
	
	public void mean() {
		float sum = 0.0f;
		
		for(int s = 0; s < steps; s++) {
			sum = 0.0f;
			int length = 0;
			
			// With capacity 11 (10 plus extra), init warmup 2 and finish warmup 1, i runs 3 to 9,
			// seven slots; if all of them are null, length stays 0 and the mean becomes NaN.
			for(int i = init_warmup+extra; i < capacity-finish_warmup; i++) {
				if(array[s][i] != null) {
					sum += array[s][i].getDuration();
					length++;
				}
			}
			// totaltime keeps the raw sum, and count the filled slots, which throughput uses.
			mean[s] = sum/length;
			totaltime[s] = sum;
			count[s] = length;
		}
	}
	
	public void std_and_var() {
		float ds = 0;
		
		for(int s = 0; s < steps; s++) {
			ds = 0.0f;
			int length = 0;
			
			for(int i = init_warmup+extra; i < capacity-finish_warmup; i++) {
				if(array[s][i] != null) {
					// Reads mean[s], so mean() must have run first; Math.pow works in double and
					// the result is added back into a float.
					ds += Math.pow(array[s][i].getDuration() - mean[s], 2);
					length++;
				}
			}
			// Divides by the sample count rather than count minus one, which gives the population
			// variance; durations 2 and 4 with mean 3 give var 1 and std 1.
			var[s] = ds / length;
			std[s] = (float)Math.sqrt(var[s]);
		}
	}
	
	public void throughput() {
		
		for(int s = 0; s < steps; s++) {
			// Counts the filled slots outside the warmups and the extra slot, the ones totaltime sums.
			float allTx = count[s];
			
			// Durations are taken as milliseconds, so this is transactions per second, e.g. 8
			// slots over 4000 gives 2.0. A total time of zero gives Infinity, or NaN with no slot filled.
			throughput[s] = (allTx*1000) / totaltime[s];
		}
	}
	
	/**
	 * Printing only reaches a file once toFile has opened the writers.
	 */
	public void calculateStat(boolean print) {
		mean();
		std_and_var();
		throughput();
		if(print) {
			printStat();
		}
	}
	
	private void printStat() {
		
		// file_datastat gets a labeled table, while file_stat gets only the four numbers per step,
		// tab-separated, one line per step.
		emit(file_datastat, "\nSTATISTICS VALUE");
		nl(file_datastat);
		emit(file_datastat, "STEP\tMean\tThroughput\tSTD\tVar\t");
		nl(file_datastat);
		
		for(int step = 0; step < steps; step++) {
			float m = mean[step];
			float t = throughput[step];
			float s = std[step];
			float v = var[step];
			
			emit(file_datastat, "STEP "+step+":\t");
			emit(file_datastat, m+"\t");
			emit(file_datastat, t+"\t");
			emit(file_datastat, s+"\t");
			emit(file_datastat, v+"\t");
			nl(file_datastat);
			
			emit(file_stat, ""+m+"\t");
			emit(file_stat, ""+t+"\t");
			emit(file_stat, ""+s+"\t");
			emit(file_stat, ""+v+"\t");
			nl(file_stat);
		}
	}
	
	
	/*
	 *	Inserts the pattern in front of the file name part of the path.
	 */
	private String AdjustFileToThread(String file_result, String pattern) {
		
		// For "out/run.txt" and "stat_" this gives "out/stat_run.txt"; with no slash, lastIndexOf
		// returns -1 and the pattern goes at the front.
		StringBuffer file = new StringBuffer(file_result);
		int index = file.lastIndexOf("/");
		file.insert(index+1, pattern);
		
		return file.toString();
	}
	
	public void toFile(String filename) {
		
		String fstat = null;
		String fdatastat = null;
		
		try {
			fstat = AdjustFileToThread(filename, "stat_");
			fdatastat = AdjustFileToThread(filename, "datastat_");
			
			file_stat = new OutputStreamWriter(new FileOutputStream(new File(fstat)), "UTF8");
			file_datastat = new OutputStreamWriter(new FileOutputStream(new File(fdatastat)), "UTF8");
			
		} catch(UnsupportedEncodingException e) {
			logger.error(e.toString());
			return;
			
		} catch(FileNotFoundException e) {
			logger.error(e.toString());
			// file_stat is opened before file_datastat, so if the second open fails the first one
			// is closed here.
			try {
				if(file_stat != null) {
					file_stat.close();
				}
			} catch(IOException ce) {
				logger.error(ce.toString());
			}
			return;
		}
		
		// The connect and disconnect intervals must be set before this call.
		long duration = this.getConnectTime().getDuration();
		emit(file_datastat, "Connect "+duration);
		nl(file_datastat);
		
		duration = this.getDisconnectTime().getDuration();
		emit(file_datastat, "Disconnect "+duration);
		nl(file_datastat);
		
		if(init_warmup > 0) {
			emit(file_datastat, "---------- 1 BEGIN WARMUP ----------");
			nl(file_datastat);
		}
		
		// One row per slot and one tab-separated column per step; empty slots print N so the
		// columns stay aligned.
		for(int index = 0; index < capacity; index++) {
			
			
			/*
			 *	BEGIN MARK WARMUP 
			 */
			
			if(init_warmup != 0 && index == init_warmup+extra) {
				// Printed just before the first slot the statistics use, which comes after the
				// extra slot.
				emit(file_datastat, "---------- 1 END WARMUP ----------");
				nl(file_datastat);
			}
			
			// Marks the first trailing warmup slot, the same bound where the statistics loops
			// stop.
			if(finish_warmup != 0 && index == capacity-finish_warmup) {
				emit(file_datastat, "---------- 2 BEGIN WARMUP ----------");
				nl(file_datastat);
			}
			
			
			/*
			 *	WRITE TIMES TO FILE (TIME OF EACH STEP IN X CLIENT)
			 */
			
			emit(file_datastat, ""+index);
			for(int s = 0; s < steps; s++) {
				
				StatData stat = array[s][index];
				
				if(stat != null) {
					emit(file_datastat, "\t"+stat.getDuration());
					
				} else {
					emit(file_datastat, "\tN");
				}
			}
			nl(file_datastat);
		}
		
		if(finish_warmup != 0 && finish_warmup > 0) {
			emit(file_datastat, "---------- 2 END WARMUP ----------");
			nl(file_datastat);
		}
		
		// Runs after the table, so the statistics are appended to the same open writers before
		// they close.
		calculateStat(true);
		
		try {
			file_stat.flush();
			file_stat.close();
			file_datastat.flush();
			file_datastat.close();
			
		} catch(IOException e) {
			logger.error(e.toString());
		}
	}
	
	
	/**
	 * Flushes after every write, so output written so far stays in the file; IO errors are
	 * printed, not thrown.
	 */
	private void emit(Writer file, String s) {
		try {
			if (file!= null) {
				file.write(s) ;
				file.flush() ;
			}
		} catch (java.io.IOException e) {
			e.printStackTrace() ;
		}
	}
	
	private void nl(Writer file) {
		// Uses the platform line separator and does not flush; the next emit or the final flush
		// writes it out.
		String lineEnd = System.getProperty("line.separator");
		try {
			if (file != null) {
				file.write(lineEnd) ;
			}
		} catch (java.io.IOException e) {
			e.printStackTrace() ;
		}
	}


	public int getFinish_warmup() {
		return finish_warmup;
	}


	public void setFinish_warmup(int finish_warmup) {
		this.finish_warmup = finish_warmup;
	}


	public int getInit_warmup() {
		return init_warmup;
	}


	public void setInit_warmup(int init_warmup) {
		this.init_warmup = init_warmup;
	}
	
	
}
