package com.melnenix.echos.apptemplatesdk.api.validation.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens JDBC connections for validators.
 */
public class JdbcUtils {

	private JdbcUtils() {
	}

	public static Connection getConnection(String driverClassName, String url, String user, String password)
			throws ClassNotFoundException, SQLException {
		Class.forName(driverClassName);
		return DriverManager.getConnection(url, user, password);
	}
}
