/*
 * Stores image ratings as lines of the form ":F:<hash>:R:<rating>", reading them into a map and
 * writing a map back out, both in the platform default charset.
 */
package com.bravazo.picfolio.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Set;

public final class RatingFile
{
	public final static HashMap<String, Integer> read(FileInputStream input) throws Throwable
	{
		BufferedReader buffreader = new BufferedReader(new InputStreamReader(input), 4096);
		HashMap<String, Integer> rv = new HashMap<String, Integer>();
		try
		{
		while (buffreader.ready())
		{
			String line = buffreader.readLine();
			if (line != null)
			{
				// A line without ":R:" makes substring throw, and a non-numeric rating makes
				// Integer.valueOf throw; the finally still closes both streams, and a repeated
				// hash keeps the last line's rating.
				int start = line.indexOf(":F:") + 3;
				int end = line.indexOf(":R:");
				String filenameHash = line.substring(start, end);
				String rating = line.substring(end + 3, line.length());
				rv.put(filenameHash, Integer.valueOf(rating));
			}
		}
		}
		finally
		{
		buffreader.close();
		input.close();
		}
		return rv;
	}

	public final static void write(FileOutputStream output, HashMap<String, Integer> ratings) throws Throwable
	{
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
		try
		{
		Set<String> keys = ratings.keySet();
		// Entries with a null rating are skipped, and line order follows the map's iteration
		// order.
		for (String key : keys)
		{
			Integer i = ratings.get(key);
			if (i != null)
			{
				String line = ":F:" + key + ":R:" + i + "\n";
				writer.write(line);
			}
		}
		writer.flush();
		}
		finally
		{
		writer.close();
		}
	}
}
