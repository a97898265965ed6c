package com.pelletec;

import android.content.Context;
import android.util.Log;

import com.pelletec.model.WaveItem;
import com.pelletec.model.WaveItemJsonSerializer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * Represents the central data storage facility for the application
 */
public class DataStore
{
	/* ****************************************************************************** 
	 * private
	 * ****************************************************************************** */
	private final static String FILE_NAME = "DataStore";
	private final static String TAG = "PelleTec.DataStore";
	private final static int BUFFER_SIZE = 2048;
	
	/**
	 * Saves the specified wave data to internal storage
	 * @param context the context
	 * @param model the wave items
	 * @return whether the save was successful
	 */
	static synchronized public boolean save(Context context, WaveItem[] model)
	{
		// Set to true only after every item is serialized and the stream is flushed and closed;
		// any exception along the way leaves it false.
		boolean result = false;
		
		// MODE_PRIVATE replaces any earlier file, so each save writes the whole array and no
		// items from a previous save survive. The stream is closed on every path.
		try (FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))
		{
			PrintWriter out = new PrintWriter(fos);
			
			WaveItem item;
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject;
			final int itemCount = model.length;
			
			for (int i = 0; i < itemCount; i++)
			{
				item = model[i];
				jsonObject = WaveItemJsonSerializer.write(item);
				jsonArray.put(jsonObject);
			}
			
			out.print(jsonArray.toString());
			out.flush();
			fos.close();
			result = true;
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
		
		return result;
	}
	
	/**
	 * Retrieves wave data from internal storage into the specified array;
	 * slots not filled from storage get new empty items
	 * @param context the context
	 * @param model the wave items
	 */
	static synchronized public void load(Context context, WaveItem[] model)
	{
		final int arrayItemCount = model.length;
		int realItemCount = 0;
		
		// The stream is closed on every path.
		try (FileInputStream fis = context.openFileInput(FILE_NAME))
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis), BUFFER_SIZE);
			char buffer[] = new char[BUFFER_SIZE];
			StringBuilder sb = new StringBuilder(BUFFER_SIZE);
			int charsRead;
			
			// Reads until read() reports end of stream, so the whole file is in memory before
			// parsing.
			while ((charsRead = reader.read(buffer, 0, BUFFER_SIZE)) > 0)
			{
				sb.append(buffer, 0, charsRead);
			}
			
			JSONObject jsonObject;
			WaveItem item;
			JSONArray jsonArray = new JSONArray(sb.toString());
			int storedItemCount = jsonArray.length();
			
			// Stored items beyond the array length are dropped; the array never grows to fit the
			// file.
			if (storedItemCount > arrayItemCount)
				storedItemCount = arrayItemCount;
			
			// realItemCount counts the slots filled so far, so a failure part way leaves the rest
			// to the fill loop below.
			for (int i = 0; i < storedItemCount; i++)
			{
				jsonObject = jsonArray.getJSONObject(i);
				item = WaveItemJsonSerializer.read(jsonObject);
				model[i] = item;
				realItemCount = i + 1;
				item.loadInternalData(context);
			}
		}
		// No file exists yet, e.g. on first run
		catch (FileNotFoundException fnfe)
		{
			Log.e(TAG, "Wave file not found. A new one will be created.");
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
		
		// Starts after the last slot filled from storage; on a missing or unparsable file
		// realItemCount is 0, so every slot gets a new item.
		for (int i = realItemCount; i < arrayItemCount; i++)
		{
			try
			{
				WaveItem item = new WaveItem();
				item.loadInternalData(context);
				model[i] = item;
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
				// The first failure stops filling, so later slots keep whatever they held before.
				break;
			}
		}
	}
}
