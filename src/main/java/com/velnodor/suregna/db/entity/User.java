/*
 * ORMLite entity for the USER table holding a login name, password and current token, whose
 * equality and hash depend only on the inherited id.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**用户实体类: 登录名、密码(用于静默重新登录)和当前token*/
@DatabaseTable(tableName = "USER")
public class User extends BaseEntity {

	private static final long serialVersionUID = 1L;

	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TOKEN = "token";

	/**
	 * useGetSet makes ORMLite read and write these three columns through the getters and setters
	 * below instead of the fields directly.
	 */
	@DatabaseField(columnName = USERNAME, canBeNull = true, dataType = DataType.STRING, useGetSet = true)
	private String username;

	@DatabaseField(columnName = PASSWORD, canBeNull = true, dataType = DataType.STRING, useGetSet = true)
	private String password;

	@DatabaseField(columnName = TOKEN, canBeNull = true, dataType = DataType.STRING, useGetSet = true)
	private String token;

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

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Depends on id alone: id 5 gives 31 * 1 + 5 = 36, and a null id gives 31, so all unsaved
	 * users share one hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Two users are equal when they are of the same class with equal ids; two users that both have
	 * no id count as equal whatever their names or tokens.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
