import java.util.Arrays;
import java.util.Random;

import org.alretor.tools.ArrayStatData;
import org.apache.log4j.BasicConfigurator;

/**
 * Times two steps of work, filling an array and sorting it, in each slot, and writes the two
 * reports beside the path given as the argument.
 */
public class Example {

	public static void main(String[] args) {
		BasicConfigurator.configure();
		
		// 5 slots plus the extra slot 0; slot 1 and slot 5 are warmups.
		ArrayStatData stats = new ArrayStatData(2, 5, 1, 1, true);
		
		long begin = System.currentTimeMillis();
		Random random = new Random();
		double[] values = new double[500000];
		stats.setConnectTime(begin, System.currentTimeMillis());
		
		// Runs slots 0 through 5: the extra slot 0 plus the five slots given to the constructor.
		for(int slot = 0; slot < 6; slot++) {
			long start = System.currentTimeMillis();
			// The array is refilled in every slot, so each sort gets unsorted data and step 0
			// times only the filling.
			for(int i = 0; i < values.length; i++)
				values[i] = random.nextDouble();
			long filled = System.currentTimeMillis();
			Arrays.sort(values);
			stats.setTime(0, slot, start, filled);
			stats.setTime(1, slot, filled, System.currentTimeMillis());
		}
		
		begin = System.currentTimeMillis();
		// The disconnect time covers dropping the array and the collection this allows.
		values = null;
		System.gc();
		stats.setDisconnectTime(begin, System.currentTimeMillis());
		
		stats.toFile(args[0]);
	}
}
