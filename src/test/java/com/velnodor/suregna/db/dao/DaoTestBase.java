/*
 * Sets DataBaseHelper's static instance field to null by reflection, before and after every test,
 * so each test builds its own helper. After a test, the helper is closed before its reference is
 * dropped.
 */
package com.velnodor.suregna.db.dao;

import android.app.Application;

import com.velnodor.suregna.db.DataBaseHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Gives each test a fresh suregna.db: the helper singleton is dropped around every test.
 */
public abstract class DaoTestBase {

    protected Application context;

    @Before
    public void openDatabase() throws Exception {
        resetHelper();
        // Taken after the reset, so the first DAO a test creates opens a new helper on this
        // application.
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeDatabase() throws Exception {
        // Closes the database while the singleton still points at it. Dropping it first would
        // leave that helper open.
        DataBaseHelper.getHelper(context).close();
        resetHelper();
    }

    private static void resetHelper() throws Exception {
        Field instance = DataBaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
