/*
 * Loads and saves the account list as a text file with one Account per line, parsed by
 * Account.fromData and written by Account.toString. read closes both its reader and the given
 * stream and returns the accounts sorted by compareTo. write flushes and closes its writer, so
 * each stream serves a single call.
 */
package com.bravazo.photos2.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccountFile {
	public static String FILENAME = "ACCOUNTS";

	public final static List<Account> read(FileInputStream is) throws Throwable {
		List<Account> accounts = new ArrayList<Account>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		// The loop ends as soon as ready() reports that no input is immediately available.
		while (reader.ready()) {
			String line = reader.readLine();
			if (line != null) {
				Account account = Account.fromData(line);
				accounts.add(account);
			}
		}
		reader.close();
		is.close();
		Collections.sort(accounts);
		return accounts;
	}

	public final static void write(FileOutputStream os, List<Account> accounts) throws Throwable {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
		for (Account account : accounts) {
			writer.write(account + "\n");
		}
		writer.flush();
		writer.close();
	}
}
