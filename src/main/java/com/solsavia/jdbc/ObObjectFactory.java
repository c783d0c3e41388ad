package com.solsavia.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/*
 * This class is used to recreate our basic data sources from a serialized 
 * jndi structure 
 */
public class ObObjectFactory implements ObjectFactory {

	/*
	 * If an interested environment finds one of our objects serialized it can
	 * look up an ObjectFactory class to recreate it from.
	 */
	@SuppressWarnings("rawtypes")
	public Object getObjectInstance(Object obj, Name name, Context context,
			Hashtable hashtable) throws Exception {

		ObBasicDataSource dataSource = null;
		Reference reference = (Reference) obj;

		// Only these two class names are recognized; any other Reference yields null.
		if (reference.getClassName().equals("com.solsavia.jdbc.ObBasicDataSource")) {
			dataSource = new ObBasicDataSource();
		} else if (reference.getClassName().equals(
				"com.solsavia.jdbc.ObConnectionPoolDataSource")) {
			// Assignable to an ObBasicDataSource variable, so it is filled by the same setters
			// below.
			dataSource = new ObConnectionPoolDataSource();
		}

		if (dataSource != null) {
			// Each named address must be present in the reference. Its content is cast to String
			// before being set.
			dataSource.setDescription((String) reference.get("description")
					.getContent());
			dataSource.setServerName((String) reference.get("serverName")
					.getContent());
			dataSource.setDatabaseName((String) reference.get("databaseName")
					.getContent());
			dataSource.setUser((String) reference.get("user").getContent());
			dataSource.setPassword((String) reference.get("password")
					.getContent());
			dataSource.setApplicationName((String) reference.get("appName")
					.getContent());
		}

		return dataSource;

	}

}
