/*
 * Persists a map from file name to integer rating as lines of the form ":F:<name>:R:<rating>".
 * read parses each line into the map, and a later line with the same name overwrites an earlier
 * one. write emits one line per key in the map's iteration order and skips null values. Both
 * methods close the streams they are given.
 */
package com.bravazo.photos2.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

public final class RatingFile {
	public final static HashMap<String, Integer> read(FileInputStream is) throws Throwable {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 4096);
		HashMap<String, Integer> ratings = new HashMap<String, Integer>();
		while (reader.ready()) {
			String line = reader.readLine();
			if (line != null) {
				// For ":F:a.jpg:R:3", uIndex is 3 and pIndex is 8+3=11, so the name is
				// substring(3,8) "a.jpg" and the rating is 3; a non-numeric rating makes
				// Integer.valueOf throw out of read.
				int uIndex = line.indexOf(":F:") + 3;
				int pIndex = line.indexOf(":R:") + 3;
				String fileName = line.substring(uIndex, pIndex - 3);
				Integer rating = Integer.valueOf(line.substring(pIndex, line.length()));
				ratings.put(fileName, rating);
			}
		}
		reader.close();
		is.close();
		return ratings;
	}

	public final static void write(FileOutputStream os, HashMap<String, Integer> ratings) throws Throwable {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
		Iterator<String> it = ratings.keySet().iterator();
		while (it.hasNext()) {
		    String key = it.next();
		    Integer value = ratings.get(key);
		    if (value != null)
		    	writer.write(":F:" + key + ":R:" + value + "\n");
		}
		writer.flush();
		writer.close();
	}
}
