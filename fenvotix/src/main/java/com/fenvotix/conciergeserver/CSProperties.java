/*
 * Loads the properties file once into one static Properties object. Every method is synchronized
 * on the class, so loading, reading and writing never run in parallel. Each set rewrites the whole
 * file. Object properties are stored as JSON strings made by Gson.
 */
package com.fenvotix.conciergeserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Properties;

// Settings of the server: string properties and Gson-serialised objects, kept in one
// properties file in the working folder and written on every set.
public class CSProperties {
	private static final String TAG = "CSProperties";
	private static final String FILE = "ConciergeServer.properties";
	private static Properties sProperties;

	/**
	 * If the load fails, sProperties is already non-null, so the load is not tried again and an
	 * empty or partial set stays in use.
	 */
	private static synchronized Properties Load() {
		if (sProperties == null) {
			sProperties = new Properties();
			File f = new File(FILE);
			// With no file the set starts empty, and the first set creates the file.
			if (f.exists()) {
				try (InputStream is = new FileInputStream(f)) {
					sProperties.load(is);
				} catch (Exception e) {
					PersistLog.e(TAG, "Load", e);
				}
			}
		}
		return sProperties;
	}

	public static synchronized String getStringProperty(String key) {
		return Load().getProperty(key);
	}

	public static synchronized String getStringProperty(String key, String def) {
		// def is returned for absent keys, including keys removed by a null set.
		return Load().getProperty(key, def);
	}

	// A null value removes the key
	public static synchronized void setStringProperty(String key, String value) {
		if (value == null)
			Load().remove(key);
		else
			Load().setProperty(key, value);
		// sProperties is non-null here because Load ran above.
		try (OutputStream os = new FileOutputStream(FILE)) {
			sProperties.store(os, "ConciergeServer");
		} catch (Exception e) {
			PersistLog.e(TAG, "Save", e);
		}
	}

	/**
	 * The cast is unchecked, so type must match T; a mismatch shows up as a ClassCastException
	 * where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T getObjectProperty(String key, Type type) {
		String json = getStringProperty(key);
		return (json == null) ? null : (T) new Gson().fromJson(json, type);
	}

	public static synchronized void setObjectProperty(String key, Object value) {
		// A null object removes the key, so a later getObjectProperty gives null.
		// setStringProperty re-enters the same class lock.
		setStringProperty(key, (value == null) ? null : new Gson().toJson(value));
	}
}
