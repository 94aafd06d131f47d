/*
 * Runs a 14-day trial and a one-time in-app purchase of the "upgrade" product through the Play
 * billing service. The trial start is a millisecond timestamp kept in a file on external storage.
 * getDaysRemaining and isLocked turn that timestamp into a day count and a lock state, and
 * checkPurchased shows reminder dialogs from it. The "purchased" flag in the default
 * SharedPreferences is the shared state: showDialog refreshes it from the billing service,
 * handleResponse sets it after the buy flow that buyUpgrade starts, and isLocked and
 * checkPurchased read it.
 */
package com.bravazo.photos2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.android.vending.billing.IInAppBillingService;
import com.bravazo.photos2.operations.SmugMug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class IAPUtils
	{
	/**
	 * Used both for the purchase flow and for PriorUserActivity, so the activity's result handler
	 * receives both under this one code.
	 */
	public static final int REQUEST_CODE = 1975;
	public static final String UPGRADE = "upgrade";
	static final long DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Always unlocked once the purchased flag is set; otherwise locked when getDaysRemaining goes
	 * negative. For example 14.5 days elapsed gives 14 - 14 = 0 and stays unlocked, while 15 days
	 * gives -1 and locks.
	 */
	public static boolean isLocked(Context context)
		{
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("purchased", false))
			return false;
		else
			{
			// more than 16 days left means the start time lies in the future
			int remaining = getDaysRemaining(context);
			if (remaining < 0 || remaining > 16)
				return true;
			else
				return false;
			}
		}
	/**
	 * Counts whole days since the start, truncating, and takes the absolute gap so a future start
	 * counts like a past one; a start 3.9 days ago gives 14 - 3 = 11.
	 */
	public static int getDaysRemaining(Context context)
		{
		long firstStart = getStartTime(context);
		return 14 - (int)(Math.abs(System.currentTimeMillis() - firstStart)/DAY);
		}
	/**
	 * Returns the trial start in milliseconds and writes the current time as a new start when the
	 * file is missing.
	 */
	public static long getStartTime(Context context)
		{
		long rc = 0;

		// the trial start time is kept in a file on external storage
		File directories = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.napp.p1");
		
		directories.mkdirs();
		File startFile = new File(directories, ".p1");

		if (startFile.exists())
			{
			try
				{
				DataInputStream dis = new DataInputStream(new FileInputStream(startFile));
				String first = dis.readUTF();
				// The file holds the time as a decimal string written with writeUTF by
				// createStartTime; non-numeric content throws NumberFormatException and lands in
				// the catch.
				rc = Long.valueOf(first);
				}
			catch (Throwable t)
				{
				SmugMug.log(t);
				// An unreadable or corrupt file is discarded and replaced with the current time,
				// which restarts the trial from now.
				startFile.delete();
				rc = createStartTime(context, startFile);
				}
			}
		else
			{
			rc = createStartTime(context, startFile);
			}

		return rc;
		}

	public static long createStartTime(Context context, File file)
		{
		long firstStart = 0;

		try
			{
			firstStart = System.currentTimeMillis();
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
			dos.writeUTF(String.valueOf(firstStart));
			dos.flush();
			dos.close();
			}
		catch (Throwable t)
			{
			SmugMug.log(t);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// When the write fails nothing reaches the disk, so the stored "firstStart" preference
			// is returned, or the current time if that key is absent.
			firstStart = prefs.getLong("firstStart", System.currentTimeMillis());
			}
		
		return firstStart;
		}
	/**
	 * Does nothing once purchased. At 14 days or more the exiting dialog shows on every call,
	 * while flags limit the day-10 and day-7 dialogs to one showing each. Because this is an
	 * else-if chain, a later call past day 10 with tenDays set can still reach the one-week branch
	 * if oneWeek is unset.
	 */
	public static void checkPurchased(final Activity activity, final IInAppBillingService service)
		{
		final String EXISTING = "\n\nUsers of my prior Picasa app can obtain free access by emailing me for an access code.  Select the prior users button below for details.";
		final String ONEWEEK = "You are on day 7 of your 14 day trial. I hope you are enjoying the app and can upgrade soon." + EXISTING;
		final String TENDAY = "You are on day 10 of your 14 day trial. Please consider upgrading soon." + EXISTING;
		final String ELAPSED = "You are at the end of your 14 day trial. I hope you have enjoyed using the app.  Please upgrade to continue using the app." + EXISTING;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean purchased = prefs.getBoolean("purchased", false);

		if (!purchased)
			{
			long firstStart = getStartTime(activity);
			long elapsed = Math.abs(System.currentTimeMillis() - firstStart);
				
			boolean oneWeek = prefs.getBoolean("oneWeek", false);
			boolean tenDays = prefs.getBoolean("tenDays", false);
				
			if (elapsed >= 14 * DAY)
				{
				SmugMug.log("checkPurchased: " + ELAPSED);
				showDialog(activity, service, ELAPSED, true);
				}
			else if (elapsed > 10 * DAY && !tenDays)
				{
				// The flag is stored before the dialog shows, so even a dismissed or failed dialog
				// suppresses this reminder afterwards.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("tenDays", true);
				edit.apply();
				// Whole days elapsed replace the "10" in the text, so 11.3 days reads day 11; the
				// one-week branch does the same with "7".
				long days = (elapsed / (24 * 60 * 60 * 1000));
				SmugMug.log("checkPurchased: " + TENDAY.replace("10", String.valueOf(days)));
				showDialog(activity, service, TENDAY.replace("10", String.valueOf(days)), false);
				}
			else if (elapsed > 7 * DAY && !oneWeek)
				{
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("oneWeek", true);
				edit.apply();
				long days = (elapsed / (24 * 60 * 60 * 1000));
				SmugMug.log("checkPurchased: " + ONEWEEK.replace("7", String.valueOf(days)));
				showDialog(activity, service, ONEWEEK.replace("7", String.valueOf(days)), false);
				}
			}
		}
	/**
	 * Refreshes the purchased flag before showing anything. If the upgrade is owned, it stores
	 * true and returns silently; otherwise it stores false, which also clears a flag set earlier.
	 * A failed query, such as a RemoteException or a null service, logs the error and returns
	 * without a dialog.
	 */
	public static void showDialog(final Activity activity, final IInAppBillingService service, String message, final boolean exit)
		{
		try
			{
			try
				{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				if (isPurchased(service, UPGRADE, null))
					{
					SmugMug.log("isPurchased returned true, so setting app as purchased");
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("purchased", true);
					edit.apply();
					return;
					}
				else
					{
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("purchased", false);
					edit.apply();

					}
				}
			catch (Throwable t)
				{
				SmugMug.log(t);
				return;
				}

			String cancelMessage = activity.getString(R.string.dialog_cancel);
			// For the expired trial the negative button reads "Exit" and finishes the activity;
			// otherwise it only dismisses the dialog.
			if (exit)
				cancelMessage = "Exit";
			AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(activity);
			ad.setTitle(R.string.app_name);
			ad.setMessage(message);
			ad.setPositiveButton("Upgrade", new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					buyUpgrade(activity, service);
					}
				});
			ad.setNeutralButton("Prior User", new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					Intent intent = new Intent();
					intent.setClass(activity, PriorUserActivity.class);
					activity.startActivityForResult(intent, REQUEST_CODE);
					}
				});
			ad.setNegativeButton(cancelMessage, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					if (exit)
						activity.finish();
					}
				});
				ad.show();
			}
		catch (Throwable t)
			{
			SmugMug.log(t);
			}
		}
	
	/**
	 * Requests a buy intent from billing API version 3 for the "upgrade" in-app product under this
	 * class's package name, so its result returns to the activity with REQUEST_CODE. Any failure,
	 * including a missing BUY_INTENT that leaves pendingIntent null, ends in the error dialog.
	 */
	public static void buyUpgrade(Activity activity, IInAppBillingService service)
		{
		try
			{
			Bundle buyIntentBundle = service.getBuyIntent(3, IAPUtils.class.getPackage()
					.getName(), UPGRADE, "inapp", "developerPayloadString");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), Integer.valueOf(0),
												Integer.valueOf(0), Integer.valueOf(0));
			}
		catch (Throwable t)
			{
			SmugMug.log(t);
			AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(activity);
			ad.setTitle("Error");
			ad.setMessage("Unable to connect to Play Store for purchase.  Please verify Play Store is connected.");
			ad.setNegativeButton(R.string.dialog_ok, null);
			ad.show();
			}
		}
	/**
	 * -1 is Activity.RESULT_OK. Only purchase data whose productId is "upgrade" sets the flag;
	 * null data or unparsable JSON leaves it unchanged.
	 */
	public static void handleResponse(Activity activity, int resultCode, Intent data)
		{
		if (resultCode == -1)
			{
			if (data == null)
				{
				}
			else
				{
				try
					{
					String productId = null;
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					JSONObject o = new JSONObject(purchaseData);
					productId = o.getString("productId");
					SmugMug.log("Purchase response: " + productId);
					if ("upgrade".equals(productId))
						{
						SmugMug.log("setting app as purchased");
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("purchased", true);
						edit.apply();
						}
					}
				catch (Throwable e)
					{
					SmugMug.log(e);
					}
				}
			}
		else
			{
			SmugMug.log("purchase error: " + resultCode);
			// A cancelled or failed purchase closes the activity only when the trial has run out.
			if (IAPUtils.isLocked(activity))
				activity.finish();
			}
		
		}
	/**
	 * Walks the owned items page by page: token is null for the first page, and each continuation
	 * token recurses for the next page. Code 7, billing's ITEM_ALREADY_OWNED, counts as owned. Any
	 * other non-zero code returns false, and a RemoteException propagates to the caller.
	 */
	public static boolean isPurchased(IInAppBillingService service, String SKU, String token) throws RemoteException
		{
		Bundle ownedItems = service.getPurchases(3, IAPUtils.class.getPackage().getName(), "inapp", token);
		int response = ownedItems.getInt("RESPONSE_CODE");
		SmugMug.log("isPurchased: rc: " + response + " for " + SKU);
		if (response == 0)
			{
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			
			for (int i = 0; i < ownedSkus.size(); ++i)
				{
				String sku = ownedSkus.get(i);
				SmugMug.log("isPurchased: " + SKU + " sku: " + sku);
				if (SKU.equals(sku))
					return true;
				}
			if (continuationToken != null)
				return isPurchased(service, SKU, continuationToken);
			}
		else if (response == 7)
			{
			SmugMug.log("isPurchased: already purchased");
			return true;
			}

		SmugMug.log("isPurchased: returning false");
		return false;
		}
	/**
	 * Trims, reverses and uppercases the email, then compares its computeSum to the trimmed code
	 * ignoring case; " ab@c " hashes "C@BA". A null email or code yields false.
	 */
	public static boolean confirmCode(String email, String code)
		{
		boolean rc = false;
		
		try
			{
			StringBuffer buffer = new StringBuffer(email.trim());
			
			buffer = buffer.reverse();
	
			rc = code.trim().equalsIgnoreCase(computeSum(buffer.toString().toUpperCase(Locale.ENGLISH)));
			}
		catch (Throwable t)
			{
			SmugMug.log(t);
			}
			
		return rc;
		}
	/**
	 * @param aStr the input for which a digest will be generated using MD5
	 * @return a hex String of every sixth byte of the digest
	 */
	public static final String computeSum(String aStr) throws NoSuchAlgorithmException
		{
		if (aStr == null)
			throw new IllegalArgumentException("Input cannot be null!");

		String result = null;
		StringBuffer sbuf = new StringBuffer();
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		
		byte[] raw = md.digest(aStr.getBytes());
		
		for (int i = 0; i < raw.length; ++i)
			{
			int c = (int) raw[i];
			// Maps a negative byte to its unsigned value: -1 becomes 1 - 1 = 0, then 0 ^ 0xff =
			// 255 (hex FF); -128 becomes 128 (hex 80).
			if (c < 0)
				{
				c = Math.abs(c) - 1;
				c ^= 0xff;
				}
			String block = toHex(c >>> 4) + toHex(c & 0xf);
			// MD5 yields 16 bytes, so indices 0, 6 and 12 are kept, giving six hex digits.
			if (i % 6 == 0)
				sbuf.append(block);
			}

		result = sbuf.toString();
		
		return result;
		}

	/**
	 * @param value a value from 0 to 15
	 * @return its uppercase hex digit
	 */
	private static final String toHex(final int value)
		{
		// 48 is '0' and 65 is 'A', so 9 gives '9' and 11 gives 65 + 1, 'B'.
		return (value < 10 ? new StringBuffer().append((char) (48 + value)).toString() : new StringBuffer().append((char) (65 + value - 10)).toString());
		}
	}
