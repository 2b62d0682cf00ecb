package com.jalrarex.chufaba.db;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.util.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the rows of one entity type through ORMLite over the app database
 * (ChufabaDatabaseHelper). Conditions are given as column/value pairs and joined with AND; every
 * value is bound as a statement argument. A failed statement is logged and reported as 0 rows,
 * null or an empty list.
 */
public class DbHelper<T> {
    private static final String TAG = "DbHelper";
    private static final String DATABASE_NAME = "chufaba.db";

    private static ChufabaDatabaseHelper databaseHelper;

    /**
     * The shared open helper. When the database file does not exist yet, DatabaseManager first
     * lays it down from the raw copy, which carries the schema.
     */
    private static synchronized ChufabaDatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            Context context = ChufabaApplication.getContext();
            if (!context.getDatabasePath(DATABASE_NAME).exists()) {
                DatabaseManager databaseManager = new DatabaseManager(context);
                databaseManager.open();
                databaseManager.close();
            }
            // Opening the raw copy generates uuids through this class, which may already have
            // created the helper.
            if (databaseHelper == null) {
                databaseHelper = new ChufabaDatabaseHelper(context);
            }
        }
        return databaseHelper;
    }

    @SuppressWarnings("unchecked")
    private Dao<T, Object> getDao(Class<?> clazz) throws SQLException {
        return DaoManager.createDao(getDatabaseHelper().getConnectionSource(), (Class<T>) clazz);
    }

    @SuppressWarnings("unchecked")
    private Class<T> classOf(T object) {
        return (Class<T>) object.getClass();
    }

    /**
     * Adds "column = value" for each pair (IS NULL for a null value), joined with AND. Returns
     * null when there are no pairs.
     */
    private Where<T, Object> where(StatementBuilder<T, Object> builder, Object... pairs) throws SQLException {
        if (pairs.length == 0) {
            return null;
        }
        Where<T, Object> where = builder.where();
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) {
                where.and();
            }
            String column = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value == null) {
                where.isNull(column);
            } else {
                where.eq(column, new SelectArg(value));
            }
        }
        return where;
    }

    private static Object[] selectArgs(Object[] values) {
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = new SelectArg(values[i]);
        }
        return args;
    }

    public int create(T object) {
        try {
            return getDao(object.getClass()).create(object);
        } catch (SQLException e) {
            LogUtils.error(TAG, "create: " + e);
            return 0;
        }
    }

    public int createOrUpdate(T object) {
        try {
            return getDao(object.getClass()).createOrUpdate(object).getNumLinesChanged();
        } catch (SQLException e) {
            LogUtils.error(TAG, "createOrUpdate: " + e);
            return 0;
        }
    }

    public int update(T object) {
        try {
            return getDao(object.getClass()).update(object);
        } catch (SQLException e) {
            LogUtils.error(TAG, "update: " + e);
            return 0;
        }
    }

    /**
     * Sets one column on every row.
     */
    public int update(Class<T> clazz, String column, Object value) {
        return updateWhere(clazz, column, value, false);
    }

    /**
     * Sets one column on the rows matching the condition pair.
     */
    public int update(Class<T> clazz, String column, Object value, String field, Object fieldValue) {
        return updateWhere(clazz, column, value, false, field, fieldValue);
    }

    /**
     * Sets one column on the rows matching both condition pairs. A value written as "+n" or "-n"
     * moves the column by n instead of setting it, e.g. "+2" adds two to each matched row.
     */
    public int update(Class<T> clazz, String column, Object value, String field1, Object value1, String field2, Object value2) {
        return updateWhere(clazz, column, value, true, field1, value1, field2, value2);
    }

    /**
     * Sets every column of the map on the rows whose field equals the value.
     */
    public int update(Class<T> clazz, Map<String, Object> values, String field, Object fieldValue) {
        try {
            Dao<T, Object> dao = getDao(clazz);
            UpdateBuilder<T, Object> builder = dao.updateBuilder();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                builder.updateColumnValue(entry.getKey(), new SelectArg(entry.getValue()));
            }
            where(builder, field, fieldValue);
            return builder.update();
        } catch (SQLException e) {
            LogUtils.error(TAG, "update: " + e);
            return 0;
        }
    }

    public int updateOneColumnBySpecifiedConditions(Class<T> clazz, String column, Object value,
                                                   String field1, Object value1, String field2, Object value2) {
        return updateWhere(clazz, column, value, true, field1, value1, field2, value2);
    }

    private int updateWhere(Class<T> clazz, String column, Object value, boolean arithmetic, Object... pairs) {
        try {
            Dao<T, Object> dao = getDao(clazz);
            UpdateBuilder<T, Object> builder = dao.updateBuilder();
            if (arithmetic && value instanceof String && ((String) value).matches("[+-]\\d+")) {
                String delta = ((String) value).substring(1);
                String sign = ((String) value).substring(0, 1);
                builder.updateColumnExpression(column, builder.escapeColumnName(column) + " " + sign + " " + delta);
            } else {
                builder.updateColumnValue(column, new SelectArg(value));
            }
            where(builder, pairs);
            return builder.update();
        } catch (SQLException e) {
            LogUtils.error(TAG, "update: " + e);
            return 0;
        }
    }

    public int remove(T object) {
        try {
            return getDao(object.getClass()).delete(object);
        } catch (SQLException e) {
            LogUtils.error(TAG, "remove: " + e);
            return 0;
        }
    }

    public int remove(List<T> objects) {
        if (objects == null || objects.isEmpty()) {
            return 0;
        }
        try {
            return getDao(objects.get(0).getClass()).delete(objects);
        } catch (SQLException e) {
            LogUtils.error(TAG, "remove: " + e);
            return 0;
        }
    }

    public int removeAll(Class<T> clazz) {
        return removeWhere(clazz);
    }

    public int removeAll(Class<T> clazz, String field, Object value) {
        return removeWhere(clazz, field, value);
    }

    public int removeAll(Class<T> clazz, String field1, Object value1, String field2, Object value2) {
        return removeWhere(clazz, field1, value1, field2, value2);
    }

    private int removeWhere(Class<T> clazz, Object... pairs) {
        try {
            DeleteBuilder<T, Object> builder = getDao(clazz).deleteBuilder();
            where(builder, pairs);
            return builder.delete();
        } catch (SQLException e) {
            LogUtils.error(TAG, "removeAll: " + e);
            return 0;
        }
    }

    /**
     * The row with this id, or null.
     */
    public T query(Class<T> clazz, int id) {
        try {
            return getDao(clazz).queryForId(id);
        } catch (SQLException e) {
            LogUtils.error(TAG, "query: " + e);
            return null;
        }
    }

    /**
     * The first row whose field equals the value, or null.
     */
    public T query(Class<T> clazz, String field, Object value) {
        return queryFirst(clazz, field, value);
    }

    public T query(Class<T> clazz, String field1, Object value1, String field2, Object value2) {
        return queryFirst(clazz, field1, value1, field2, value2);
    }

    private T queryFirst(Class<T> clazz, Object... pairs) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, pairs);
            return builder.queryForFirst();
        } catch (SQLException e) {
            LogUtils.error(TAG, "query: " + e);
            return null;
        }
    }

    /**
     * The first row whose field1 equals value1 and whose field2 is one of the values, or null.
     */
    public T queryIn(Class<T> clazz, String field1, Object value1, String field2, Object[] values) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, field1, value1).and().in(field2, selectArgs(values));
            return builder.queryForFirst();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryIn: " + e);
            return null;
        }
    }

    public List<T> queryForAll(Class<T> clazz) {
        return queryList(clazz);
    }

    public List<T> queryForAll(Class<T> clazz, String field, Object value) {
        return queryList(clazz, field, value);
    }

    public List<T> queryForAll(Class<T> clazz, String field1, Object value1, String field2, Object value2) {
        return queryList(clazz, field1, value1, field2, value2);
    }

    public List<T> queryForAll(Class<T> clazz, String field1, Object value1, String field2, Object value2,
                               String field3, Object value3) {
        return queryList(clazz, field1, value1, field2, value2, field3, value3);
    }

    /**
     * The rows whose columns equal every value of the map.
     */
    public List<T> queryForAll(Class<T> clazz, Map<String, Object> values) {
        try {
            return getDao(clazz).queryForFieldValuesArgs(values);
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryForAll: " + e);
            return new ArrayList<T>();
        }
    }

    private List<T> queryList(Class<T> clazz, Object... pairs) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, pairs);
            return builder.query();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryForAll: " + e);
            return new ArrayList<T>();
        }
    }

    /**
     * Rows whose field equals the value, in ascending order of orderBy1, then orderBy2.
     */
    public List<T> queryForAllOrderby(Class<T> clazz, String field, Object value, String orderBy1, String orderBy2) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, field, value);
            builder.orderBy(orderBy1, true).orderBy(orderBy2, true);
            return builder.query();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryForAllOrderby: " + e);
            return new ArrayList<T>();
        }
    }

    public List<T> queryForAllOrderby(Class<T> clazz, String field, Object value, String orderBy, boolean ascending) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, field, value);
            builder.orderBy(orderBy, ascending);
            return builder.query();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryForAllOrderby: " + e);
            return new ArrayList<T>();
        }
    }

    /**
     * Rows matching both condition pairs, ordered by orderBy.
     */
    public List<T> queryForAllOrderby(Class<T> clazz, String field1, Object value1, String field2, Object value2,
                                      String orderBy, boolean ascending) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, field1, value1, field2, value2);
            builder.orderBy(orderBy, ascending);
            return builder.query();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryForAllOrderby: " + e);
            return new ArrayList<T>();
        }
    }

    /**
     * Rows whose field1 equals value1 and whose field2 is greater than value2.
     */
    public List<T> queryForAllBigThan(Class<T> clazz, String field1, Object value1, String field2, Object value2) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, field1, value1).and().gt(field2, new SelectArg(value2));
            return builder.query();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryForAllBigThan: " + e);
            return new ArrayList<T>();
        }
    }

    /**
     * Rows whose notNullField is set and whose field equals the value.
     */
    public List<T> queryNotNullField(Class<T> clazz, String notNullField, String field, Object value) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            builder.where().isNotNull(notNullField).and().eq(field, new SelectArg(value));
            return builder.query();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryNotNullField: " + e);
            return new ArrayList<T>();
        }
    }

    /**
     * Rows whose eqField equals the value and whose inField is one of the values, ordered by
     * orderBy.
     */
    public List<T> queryNotNullEqAndIn(Class<T> clazz, String eqField, Object value, String inField,
                                       Collection<?> values, String orderBy, boolean ascending) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, eqField, value).and().in(inField, selectArgs(values.toArray()));
            builder.orderBy(orderBy, ascending);
            return builder.query();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryNotNullEqAndIn: " + e);
            return new ArrayList<T>();
        }
    }

    /**
     * Up to limit rows whose field is one of the values, ordered by orderBy.
     */
    public List<T> queryForAllIn(Class<T> clazz, String field, Object[] values, String orderBy, boolean ascending, Long limit) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            builder.where().in(field, selectArgs(values));
            builder.orderBy(orderBy, ascending).limit(limit);
            return builder.query();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryForAllIn: " + e);
            return new ArrayList<T>();
        }
    }

    /**
     * Up to limit rows whose field is one of the values and whose id is below belowId, ordered by
     * orderBy.
     */
    public List<T> queryForAllBelowId(Class<T> clazz, String field, Object[] values, int belowId, String orderBy,
                                      boolean ascending, long limit) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            builder.where().in(field, selectArgs(values)).and().lt("id", new SelectArg(belowId));
            builder.orderBy(orderBy, ascending).limit(limit);
            return builder.query();
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryForAllBelowId: " + e);
            return new ArrayList<T>();
        }
    }

    public int count(Class<T> clazz) {
        return countWhere(clazz);
    }

    public int countOfField(Class<T> clazz, String field, Object value) {
        return countWhere(clazz, field, value);
    }

    public int countOfField(Class<T> clazz, String field1, Object value1, String field2, Object value2) {
        return countWhere(clazz, field1, value1, field2, value2);
    }

    /**
     * Counts rows whose field1 equals value1 and whose field2 is one of the values.
     */
    public int countOfField(Class<T> clazz, String field1, Object value1, String field2, Object[] values) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, field1, value1).and().in(field2, selectArgs(values));
            return (int) builder.countOf();
        } catch (SQLException e) {
            LogUtils.error(TAG, "countOfField: " + e);
            return 0;
        }
    }

    private int countWhere(Class<T> clazz, Object... pairs) {
        try {
            QueryBuilder<T, Object> builder = getDao(clazz).queryBuilder();
            where(builder, pairs);
            return (int) builder.countOf();
        } catch (SQLException e) {
            LogUtils.error(TAG, "count: " + e);
            return 0;
        }
    }

    /**
     * The highest id, or -1 when the table is empty.
     */
    public int queryMaxID(Class<T> clazz) {
        return extreme(clazz, "id", false, null, null);
    }

    /**
     * The highest value of the column among the rows matching the pair, or -1 when none matches.
     */
    public int queryMaxID(Class<T> clazz, String column, String field, Object value) {
        return extreme(clazz, column, false, null, null, field, value);
    }

    public int queryMaxID(Class<T> clazz, String column, String field1, Object value1, String field2, Object value2) {
        return extreme(clazz, column, false, null, null, field1, value1, field2, value2);
    }

    /**
     * The highest id among the rows whose field is one of the values, or -1.
     */
    public int queryMaxID(Class<T> clazz, String field, Object[] values) {
        return extreme(clazz, "id", false, field, values);
    }

    /**
     * The lowest id among the rows whose field is one of the values, or -1.
     */
    public int queryMinID(Class<T> clazz, String field, Object[] values) {
        return extreme(clazz, "id", true, field, values);
    }

    private int extreme(Class<T> clazz, String column, boolean lowest, String inField, Object[] inValues, Object... pairs) {
        try {
            Dao<T, Object> dao = getDao(clazz);
            QueryBuilder<T, Object> builder = dao.queryBuilder();
            Where<T, Object> where = where(builder, pairs);
            if (inField != null) {
                where = (where == null ? builder.where() : where.and()).in(inField, selectArgs(inValues));
            }
            (where == null ? builder.where() : where.and()).isNotNull(column);
            builder.orderBy(column, lowest);
            T row = builder.queryForFirst();
            if (row == null) {
                return -1;
            }
            FieldType fieldType = ((BaseDaoImpl<T, Object>) dao).getTableInfo().getFieldTypeByColumnName(column);
            Object value = fieldType.extractJavaFieldValue(row);
            return value instanceof Number ? ((Number) value).intValue() : -1;
        } catch (SQLException e) {
            LogUtils.error(TAG, "queryMaxID " + Arrays.toString(pairs) + ": " + e);
            return -1;
        }
    }
}
