package app.preferences;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public final class SettingsStore
{
	/**
	 * Contents of the "settings" file, loaded on first read and replaced after each change to that
	 * file.
	 */
	private static Properties cache;
	
	/**
	 * Get a setting value.
	 * 
	 * @param context :
	 *        Application context.
	 * @param key :
	 *        Setting Name.
	 * @param defaultValue :
	 *        Default value in case no setting was set before.
	 */
	public static Object getSetting(Context context, String key, Object defaultValue)
	{
		// Any failure, including a number that fails to parse, returns defaultValue. For example,
		// default 5 with stored "abc" gives 5, and stored "12" gives 12.
		try
		{
			/*
			 * Load Settings if cache is not available.
			 */
			if (cache == null)
			{
				reloadSettings(context);
			}
			
			/*
			 * Retrieve Value
			 */
			if (cache.isEmpty() == false)
			{
				final String propValue = cache.getProperty(key);
				
				/*
				 * Parse the corresponding type.
				 */
				if (defaultValue instanceof Integer)
				{
					if (propValue != null)
					{
						defaultValue = Integer.parseInt(propValue);
					}
				}
				else if (defaultValue instanceof Boolean)
				{
					if (propValue != null)
					{
						// Any text other than "true" (any case) reads as false.
						defaultValue = Boolean.parseBoolean(propValue);
					}
				}
				else
				{
					/* Assume String type. */
					if (propValue != null)
					{
						defaultValue = propValue;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d("SettingsManager", "Failed to get setting with Key: " + key);
		}
		
		return defaultValue;
	}
	
	/**
	 * Get the properties file.
	 */
	public synchronized static Properties loadProperties(Context context, String fileName)
	{
		Properties properties = new Properties();
		
		try
		{
			final FileInputStream inputStream = context.openFileInput(fileName);
			properties.loadFromXML(inputStream);
			inputStream.close();
		}
		catch (Exception e)
		{
			Log.d("SettingsManager", "Failed to get storage file: " + fileName);
			// A missing or unreadable file is replaced by an empty one, and an empty Properties is
			// returned.
			saveProperties(context, properties, fileName);
		}
		
		return properties;
	}
	
	/**
	 * Reload the Application Settings to memory.
	 * Use whenever the Settings files is modified.
	 */
	public static void reloadSettings(Context context)
	{
		// Clear cache if previously cached.
		if (cache != null)
		{
			cache.clear();
			cache = null;
		}
		
		// Hot load settings into memory.
		cache = loadProperties(context, "settings");
	}
	
	/**
	 * Remove a setting from disk.
	 */
	public synchronized static void removeSetting(Context context, String fileName, String key)
	{
		// Unlike storeSetting, this never reloads the cache, even for the settings file.
		final Properties properties = loadProperties(context, fileName);
		
		// Remove property from storage.
		if (properties.containsKey(key))
		{
			properties.remove(key);
			saveProperties(context, properties, fileName);
		}
	}
	
	/**
	 * Store a setting to the given file on disk.
	 * The settings cache is reloaded when the file is the settings file.
	 */
	public static void storeSetting(Context context, String fileName, String key, Object value)
	{
		try
		{
			// Restore properties file.
			final Properties fileData = loadProperties(context, fileName);
			
			// Convert setting to property.
			String propValue;
			
			if (value instanceof Integer)
			{
				propValue = Integer.toString((Integer) value);
			}
			else if (value instanceof Boolean)
			{
				propValue = Boolean.toString((Boolean) value);
			}
			else
			{
				// A null value throws here, and the error is only logged.
				propValue = value.toString();
			}
			
			// Only store if value have changed.
			if (fileData.getProperty(key, "########").compareTo(propValue) != 0)
			{
				Log.d("SettingsManager", "Storing. FN: '" + fileName + "'. K: '" + key + "'. V: '" + value.toString()
					+ "'");
				
				// Insert new setting, update existing setting.
				fileData.setProperty(key, propValue);
				
				// Store properties file.
				saveProperties(context, fileData, fileName);
				
				// Reload memory cache when working on the settings file.
				if (fileName.compareToIgnoreCase("settings") == 0)
				{
					reloadSettings(context);
				}
			}
			else
			{
				Log.d("SettingsManager", "Value not changed. No Store Performed. FN: '" + fileName + "'. K: '" + key
					+ "'. V: '" + value.toString() + "'" + ". CV: '" + fileData.getProperty(key, "########") + "'");
			}
		}
		catch (Exception e)
		{
			Log.d("SettingsManager", "Failed to save setting with Key: " + key);
		}
	}
	
	/**
	 * Save the properties file.
	 */
	private synchronized static void saveProperties(Context context, Properties properties, String fileName)
	{
		try
		{
			// MODE_PRIVATE replaces the whole file with the given properties.
			final FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			properties.storeToXML(outputStream, null, "UTF8");
			outputStream.flush();
			outputStream.close();
			// This empties the caller's Properties after writing, so callers must not read it
			// afterwards.
			properties.clear();
		}
		catch (Exception e)
		{
			Log.d("SettingsManager", "Failed to save storage file: " + fileName, e);
		}
	}
	
	/**
	 * Save a setting in the settings file to disk.
	 * Trigger the settings cache reload.
	 * 
	 * @param key :
	 *        Setting to store.
	 * @param value :
	 *        Can be String, Integer or Boolean.
	 */
	public static void putSetting(Context context, String key, Object value)
	{
		storeSetting(context, "settings", key, value);
	}
}
