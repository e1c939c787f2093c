package com.vellemex.miklead2go;

/**
 * Login data of the staff member, sent by LoginActivity as the json field of the login.
 */
public class Person {
	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
