/*
 * DAO for User rows. It inherits BaseDao's operations and adds clear, which deletes every USER row
 * and resets its sqlite_sequence counter so new ids restart at 1.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.User;

import java.sql.SQLException;

public class UserDao extends BaseDao<User> {

    public UserDao(Context context) {
        super(context, User.class);
    }

    public void clear() {
        try {
            daoOpe.executeRaw("delete from USER");
            daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='USER'");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
