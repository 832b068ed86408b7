package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Product;
import com.pritelor.screen.createaccount.field.CreateAccountField;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.userData.UserDataBase;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import java.util.Collection;

import net.sqlcipher.SQLException;

/**
 * The attendee's login and data.
 */
public abstract class AttendeeApi
{
    private static final String TAG = AttendeeApi.class.getSimpleName();

    /** True while a login runs. */
    protected boolean mIsTryingLogin;

    public static AttendeeApi getInstance()
    {
        return Product.getInstance().getAttendeeApi();
    }

    /**
     * Attaches the user-data database to the open conference database as "userdata", so both read
     * together.
     */
    public boolean attachDB()
    {
        SqliteDB db = Database.getDB();
        if (db == null)
        {
            return false;
        }
        try
        {
            db.getSQLiteDatabase().execSQL("ATTACH DATABASE ? AS userdata", new Object[]{UserDataBase.getDb().getPath()});
            return true;
        }
        catch (SQLException e)
        {
            Log.w(TAG, "attachDB: " + e.getMessage());
            return false;
        }
    }

    public abstract void doLogin(Context context, String username, String password, @Nullable OnFinishListener onFinishListener);

    /**
     * The platform offers no account creation of its own: the listener gets false.
     */
    public void createAttendeeAccount(Collection<CreateAccountField> fields, @Nullable OnFinishListener onFinishListener)
    {
        Log.w(TAG, "createAttendeeAccount: not offered by this product");
        if (onFinishListener != null)
        {
            onFinishListener.onFinish(false);
        }
    }
}
