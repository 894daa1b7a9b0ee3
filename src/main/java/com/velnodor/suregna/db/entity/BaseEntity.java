/*
 * Base of the ORMLite entities: maps the id, create time, update time and delete flag columns that
 * each subclass table inherits, with public constants naming those columns for queries.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Columns shared by every table: an AUTOINCREMENT id plus create/update time and delete flag.
 */
public abstract class BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ID = "id";
	public static final String CREATE_TIME = "create_time";
	public static final String UPDATE_TIME = "update_time";
	public static final String DEL_FLAG = "del_flag";

	/**
	 * Stays null until ORMLite's create fills it from the generated key; SynchronizeService.save
	 * relies on a null id to tell a new row from one to update.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	protected Integer id;

	/**
	 * This class declares only getters for the two times and the flag, so nothing here sets them,
	 * and all three may be null in the table.
	 */
	@DatabaseField(columnName = CREATE_TIME, dataType = DataType.TIME_STAMP, canBeNull = true)
	protected Timestamp createTime;

	@DatabaseField(columnName = UPDATE_TIME, dataType = DataType.TIME_STAMP, canBeNull = true)
	protected Timestamp updateTime;

	@DatabaseField(columnName = DEL_FLAG, dataType = DataType.INTEGER_OBJ, canBeNull = true)
	protected Integer delFlag;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public Integer getDelFlag() {
		return delFlag;
	}
}
