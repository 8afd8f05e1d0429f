/*
 * Stores created orders in a local SQLite database through OrmLite. When the database file is
 * first created, onCreate makes the order table. saveOrder turns an order into JSON with Gson and
 * inserts it as one row through a lazily created DAO. close() drops the cached DAO, so the next
 * save fetches a new one.
 */
package co.zalretra.hamloo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.zalretra.hamloo.model.OrderBean;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class HamlooDbHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Cached DAO, null until the first getOrderDao call and again after close.
     */
    private RuntimeExceptionDao<OrderEntity, String> orderDao = null;


    public HamlooDbHelper(Context context) {
        // The database file name, and schema version 1. Android calls onUpgrade only when this
        // version number is raised.
        super(context, "hamloo.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(HamlooDbHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, OrderEntity.class);
        } catch (SQLException e) {
            // Turns the checked SQLException into an unchecked one so that a failed table creation
            // still propagates.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    private RuntimeExceptionDao<OrderEntity, String> getOrderDao() {
        if (orderDao == null) {
            // RuntimeExceptionDao throws unchecked exceptions where the plain DAO would throw
            // SQLException.
            orderDao = getRuntimeExceptionDao(OrderEntity.class);
        }
        return orderDao;
    }

    public void saveOrder(OrderBean order) {
        Gson gson = new Gson();
        String json = gson.toJson(order);
        // The order is stored as its JSON text
        getOrderDao().create(new OrderEntity(json));
    }

    @Override
    public void close() {
        super.close();

        orderDao = null;
    }
}
