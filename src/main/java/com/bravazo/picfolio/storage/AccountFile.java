/*
 * Loads and saves the account list as one line per account, optionally encrypting the whole text
 * with a random AES-GCM key that is wrapped by an RSA key pair in the Android keystore. The
 * wrapped key and IV are kept as session strings and must match the file for read to decrypt it.
 * write generates both afresh and stores them only after a trial decrypt succeeds. read ends by
 * calling write on the same file when KEYSTORE is set, so a successful load rewrites the file.
 */
package com.bravazo.picfolio.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.operations.Bravazo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AccountFile
{
	public static String FILENAME = "ACCOUNTS";
	/**
	 * Set when the device runs API 23 or later, which the keystore key generation spec needs, and
	 * Constants.AMAZON_STORE is false.
	 */
	public static boolean KEYSTORE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Constants.AMAZON_STORE;

	public synchronized static final List<Account> read(Context context, SharedPreferences sharedPreferences, FileInputStream input) throws Throwable
	{
		String data = "";
		InputStreamReader inputReader = null;

		// write always sets this flag, so files it produced are read as UTF-8; without the flag
		// the platform default charset is used.
		boolean utf8 = sharedPreferences.getBoolean("utf8Account", false);
		if (utf8)
			inputReader = new InputStreamReader(input, "UTF-8");
		else
			inputReader = new InputStreamReader(input);
		BufferedReader buffreader = new BufferedReader(inputReader, 8192);

		String line = "";
		// Each line read gets a trailing newline, so plain data keeps one account per line and
		// encrypted data stays one Base64 line.
		while (buffreader.ready())
		{
			line = buffreader.readLine();
			if (line != null)
				data += line + "\n";
		}

		buffreader.close();
		input.close();

		String keystoreAes = SDKHelper.getSessionString(context, "keystore_aes", null);
		String iv = SDKHelper.getSessionString(context, "keystore_aes_iv", null);
		boolean decryptFailed = false;
		try
		{
			// Decryption runs only when the wrapped key and the IV are both stored; otherwise the
			// text is parsed as plain account lines.
			if (KEYSTORE && SDKHelper.getSessionBoolean(context, "use_keystore", false) && keystoreAes != null && iv != null)
			{
				Bravazo.log("Using keystore...");

				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				// The alias is per user, so currentUser must hold the same value here as when
				// write created the key pair, or getKey looks up a different entry.
				String key_alias = "OAuthTokenKeyAlias";
				String currentUser = sharedPreferences.getString("currentUser", null);
				if (currentUser != null)
					key_alias += currentUser;

				Bravazo.log("using alias: " + key_alias);

				Key key = keyStore.getKey(key_alias, null);

				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, key);

				// Use the unwrapped symmetric key to decrypt the encrypted text
				byte[] keyBytes = cipher.doFinal(Base64.decode(keystoreAes, 0));
				byte[] ivBytes = Base64.decode(iv, 0);
				SecretKeySpec originalKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				// 128-bit authentication tag; doFinal throws if the ciphertext or IV do not belong
				// to this key, and that lands in the catch below.
				GCMParameterSpec spec = new GCMParameterSpec(128, ivBytes);
				c.init(Cipher.DECRYPT_MODE, originalKey, spec);
				byte[] plainBytes = c.doFinal(Base64.decode(data, Base64.NO_WRAP));
				data = new String(plainBytes, StandardCharsets.UTF_8);

				Bravazo.log("Successfully decrypted accounts");
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("Unable to read decrypted", t);
			decryptFailed = true;

			// A failed decrypt propagates to the caller, so no partial list is returned and the
			// file is not rewritten.
			throw t;
		}

		final List<Account> rv = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new StringReader(data), 8192);
		while (reader.ready())
		{
			line = reader.readLine();
			if (line == null)
				break;
			Account a = Account.fromData(line);
			rv.add(a);
		}
		reader.close();
		Collections.sort(rv);
		if (rv.size() == 0)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("googleAuth");
			SDKHelper.commit(editor);
			SDKHelper.setSessionBoolean(context, "googleAuth", false);
			SDKHelper.setSessionBoolean(context, "istv", false);
		}
		Bravazo.log("returning accounts: " + rv.size());

		// Rewrites the file with the parsed accounts through write, which re-encrypts under a
		// newly generated key if use_keystore is on; the output stream comes from
		// Bravazo.INSTANCE's context rather than the context argument.
		if (KEYSTORE && !decryptFailed)
		{
			if (Bravazo.INSTANCE != null && Bravazo.INSTANCE.getContext() != null)
			{
				Bravazo.log("Going to migrate " + rv.size() + " accounts to android keystore");
				FileOutputStream output = SDKHelper.openFileOutput(Bravazo.INSTANCE.getContext(), FILENAME, Context.MODE_PRIVATE);
				write(context, sharedPreferences, output, rv);
				Bravazo.log("Migrated accounts to android keystore");
			}
		}

		return rv;
	}

	public synchronized static final void write(Context context, SharedPreferences sharedPreferences, FileOutputStream output, List<Account> accounts) throws Throwable
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Committed before writing so the next read decodes the file as UTF-8, the charset the
		// writer below uses.
		editor.putBoolean("utf8Account", true);
		SDKHelper.commit(editor);

		String aesData = "";
		// On TV the keystore path is switched off before the check below, so accounts are written
		// as plain lines.
		if (SDKHelper.isTV(context))
			SDKHelper.setSessionBoolean(context, "use_keystore", false);

		if (KEYSTORE && SDKHelper.getSessionBoolean(context, "use_keystore"))
		{
			try
			{
				Bravazo.log("Writing " + accounts.size() + " accounts to keystore");

				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				String key_alias = "OAuthTokenKeyAlias";
				String currentUser = sharedPreferences.getString("currentUser", null);
				if (currentUser != null)
					key_alias += currentUser;

				// Each encrypted write makes a new 2048-bit RSA pair under the per-user alias;
				// read and readEncrypted must build the same alias to find its private key.
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
				kpg.initialize(new KeyGenParameterSpec.Builder(key_alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setBlockModes(KeyProperties.BLOCK_MODE_ECB).setKeySize(2048).build());
				kpg.generateKeyPair();

				keyStore.getKey(key_alias, null);

				Certificate cert = keyStore.getCertificate(key_alias);
				PublicKey publicKey = cert.getPublicKey();

				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);

				// Generate a 128-bit symmetric key using a secure random number generator
				KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
				keyGenerator.init(128);
				SecretKey skey = keyGenerator.generateKey();

				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				// Initialised without parameters, so the provider picks the IV, which is read back
				// with getIV and stored for decryption.
				c.init(Cipher.ENCRYPT_MODE, skey);
				// The stored wrapped key and IV are cleared before encrypting, so they are set
				// again only after the trial decrypt below passes.
				SDKHelper.setSessionString(context, "keystore_aes", null);
				SDKHelper.setSessionString(context, "keystore_aes_iv", null);
				byte[] iv = c.getIV();

				// Wrap the symmetric key with the RSA public key
				byte[] encryptedKey = cipher.doFinal(skey.getEncoded());
				String encryptedKeyStr = Base64.encodeToString(encryptedKey, 0);
				String data = "";
				for (Account a : accounts)
				{
					String rawData = a.toString();
					data += rawData + "\n";
				}

				byte[] input = data.getBytes(StandardCharsets.UTF_8);
				byte[] byteCipherText = c.doFinal(input);
				aesData = Base64.encodeToString(byteCipherText, Base64.NO_WRAP);

				// Round-trips the ciphertext through the keystore key before anything is stored; a
				// mismatch throws into the catch, which falls back to plain text.
				String clear = readEncrypted(sharedPreferences, aesData, encryptedKey, iv);
				if (!clear.equals(data))
					throw new Exception("Decrypt did not match");

				Bravazo.log("Writing " + accounts.size() + " accounts to keystore");
				SDKHelper.setSessionBoolean(context, "use_keystore", KEYSTORE);
				SDKHelper.setSessionString(context, "keystore_aes", encryptedKeyStr);
				SDKHelper.setSessionString(context, "keystore_aes_iv", Base64.encodeToString(iv, 0));
			}
			catch (Throwable t)
			{
				// Any failure leaves the output unencrypted and turns use_keystore off, so later
				// reads skip decryption.
				Bravazo.log("Unable to write to keystore", t);
				aesData = "";
				SDKHelper.setSessionString(context, "keystore_aes", null);
				SDKHelper.setSessionString(context, "keystore_aes_iv", null);
				SDKHelper.setSessionBoolean(context, "use_keystore", false);
			}
		}

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

		// Encrypted output is a single Base64 line; otherwise each account's toString line is
		// written as is.
		if (aesData.length() > 0)
		{
			Bravazo.log("writing out encrypted accounts");
			writer.write(aesData + "\n");
		}
		else
		{
			Bravazo.log("writing out ::RT:: accounts");
			for (Account a : accounts)
			{
				String rawData = a.toString();
				writer.write(rawData + "\n");
			}
		}
		writer.flush();
		writer.close();
	}

	/**
	 * Same unwrap-and-decrypt steps as read, but it takes the raw wrapped key and IV bytes instead
	 * of their Base64 session strings, and it throws if the key, IV and ciphertext do not belong
	 * together.
	 */
	public static String readEncrypted(SharedPreferences sharedPreferences, String aesData, byte[] encryptedKey, byte[] iv) throws Throwable
	{
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);

		String key_alias = "OAuthTokenKeyAlias";
		String currentUser = sharedPreferences.getString("currentUser", null);
		if (currentUser != null)
			key_alias += currentUser;

		Key key = keyStore.getKey(key_alias, null);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);

		// Use the unwrapped symmetric key to decrypt the encrypted text
		byte[] keyBytes = cipher.doFinal(encryptedKey);
		SecretKeySpec originalKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		GCMParameterSpec spec = new GCMParameterSpec(128, iv);
		c.init(Cipher.DECRYPT_MODE, originalKey, spec);
		byte[] plainBytes = c.doFinal(Base64.decode(aesData, Base64.NO_WRAP));
		return new String(plainBytes, StandardCharsets.UTF_8);
	}
}
