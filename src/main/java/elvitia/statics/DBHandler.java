/*
 * Builds SQL text for INSERT, UPDATE, SELECT and DELETE from column lists and condition lists,
 * then binds values through a PreparedStatement on the shared connection dbc, which must be open
 * before any call. Condition keys carry their own comparison operator, such as "id=", and a
 * placeholder is appended after them unless a WhereSQL condition is marked direct. Table names,
 * keys, ordering and direct pairs go into the text as given, while values are bound by position.
 * Each method converts a null value to an empty string and rejects types other than Integer,
 * String, Double, Float and Long, and every statement gets a 60-second query timeout.
 */
package elvitia.statics;

import elvitia.model.Selecter;
import elvitia.model.WhereSQL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javafx.util.Pair;

import javax.annotation.Nonnull;

public class DBHandler {
    public static int db_port;
    /**
     * This is the shared connection used by every method, and none of them opens or closes it.
     */
    public static Connection dbc;

    public static String name = "name";
    public static String forms = "";
    public static String subj_forms = "";
    public static String name_field = "";

    /**
     * Inserts one row and returns its generated key. columnData values are bound as parameters,
     * while each direct_input value is written verbatim as an SQL expression. For columnData
     * [("name","Ann"),("age",3)] and direct_input [("created","NOW()")], the text is INSERT INTO t
     * (name, age, created) VALUES (?, ?, NOW()).
     */
    public static int insertReturnID(String tableName, List<Pair<String, Object>> columnData, List<Pair<String, String>> direct_input) throws SQLException {
        // Build the INSERT statement dynamically
        int inserted_id = 0;
        // Columns and placeholders are built side by side so that the n-th column lines up with
        // the n-th ?, and a separator is added only between items.
        StringBuilder columns = new StringBuilder("INSERT INTO ");
        StringBuilder values = new StringBuilder();

        // Add table name and columns
        columns.append(tableName).append(" (");
        for (int i = 0; i < columnData.size(); i++) {
            columns.append(columnData.get(i).getKey());
            values.append("?");
            if (i < columnData.size() - 1) {
                columns.append(", ");
                values.append(", ");
            }
        }
        if (direct_input != null) {
            for (Pair<String, String> pair : direct_input) {
                columns.append(", ").append(pair.getKey());
            }
        }
        // Direct columns were appended after the bound ones, so their values must also follow the
        // placeholders, in the same order.
        columns.append(") VALUES (");
        if (direct_input != null) {
            for (Pair<String, String> pair : direct_input) {
                values.append(", ").append(pair.getValue());
            }
        }
        columns.append(values);
        columns.append(")");

        // Create the PreparedStatement
        PreparedStatement statement = DBHandler.dbc.prepareStatement(columns.toString(), Statement.RETURN_GENERATED_KEYS);
        statement.setQueryTimeout(60);

        // Set values in the PreparedStatement
        for (int i = 0; i < columnData.size(); i++) {
            Object value = columnData.get(i).getValue();
            // A null value is bound as an empty string, not as SQL NULL.
            if (value == null) {
                value = "";
            }
            // This pattern switch dispatches on the runtime type. Any other type, such as Boolean,
            // throws IllegalArgumentException before the statement executes.
            switch (value) {
                case Integer integer -> statement.setInt(i + 1, integer);
                case String s -> statement.setString(i + 1, s);
                case Double v -> statement.setDouble(i + 1, v);
                case Float v -> statement.setFloat(i + 1, v);
                case Long l -> statement.setLong(i + 1, l);
                default -> throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
            }

        }

        // Execute the insert statement
        statement.executeUpdate();

        // Only the first column of the first generated-key row is read, as an int.
        ResultSet rs = statement.getGeneratedKeys();
        if (rs.next()) {
            inserted_id = rs.getInt(1);
        }

        // A zero key is logged but still returned, so callers receive 0 when the driver reported
        // no key.
        if (inserted_id == 0) {
            Logger.log(true, new Exception("Wrong Inserted ID"));
        }

        // Close the statement
        statement.close();
        return inserted_id;
    }

    /**
     * Builds the same statement shape as insertReturnID, but with no direct expressions and no
     * generated key read back.
     */
    public static void insert(String tableName, List<Pair<String, Object>> columnData) throws SQLException {
        // Build the INSERT statement dynamically
        StringBuilder columns = new StringBuilder("INSERT INTO ");
        StringBuilder values = new StringBuilder();
        // Add table name and columns
        columns.append(tableName).append(" (");
        for (int i = 0; i < columnData.size(); i++) {
            columns.append(columnData.get(i).getKey());
            values.append("?");
            if (i < columnData.size() - 1) {
                columns.append(", ");
                values.append(", ");
            }
        }
        columns.append(") VALUES (");
        columns.append(values);
        columns.append(")");
        // Create the PreparedStatement
        PreparedStatement statement = DBHandler.dbc.prepareStatement(columns.toString());
        statement.setQueryTimeout(60);
        // Set values in the PreparedStatement
        for (int i = 0; i < columnData.size(); i++) {
            Object value = columnData.get(i).getValue();
            if (value == null) {
                value = "";
            }
            // Values are bound by position as in insertReturnID, with null becoming an empty
            // string.
            switch (value) {
                case Integer integer -> statement.setInt(i + 1, integer);
                case String s -> statement.setString(i + 1, s);
                case Double v -> statement.setDouble(i + 1, v);
                case Float v -> statement.setFloat(i + 1, v);
                case Long l -> statement.setLong(i + 1, l);
                default -> throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
            }

        }
        // Execute the insert statement
        statement.executeUpdate();
        // Close the statement
        statement.close();
    }

    /**
     * Updates matching rows and returns the affected-row count from executeUpdate. SET values and
     * WHERE values are bound, while directUpdate pairs are written as key=value text. Each
     * whereConditions key must include its operator, such as "id=", because only ? is appended
     * after it.
     */
    public static int update(String tableName, List<Pair<String, Object>> columnData, List<Pair<String, Object>> whereConditions, int limit, List<Pair<String, String>> directUpdate) throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(tableName).append(" SET ");

        // Add the SET clause for each column-value pair
        for (int i = 0; i < columnData.size(); i++) {
            sql.append(columnData.get(i).getKey()).append("=?");

            // Add a comma to separate multiple columns
            if (i < columnData.size() - 1) {
                sql.append(", ");
            }
        }
        // Example: columnData [("name","A")], directUpdate [("n","n+1")] and where [("id=",5)]
        // build UPDATE t SET name=?,n=n+1 WHERE id=?. The comma joins the two groups only when
        // bound columns exist.
        if (directUpdate != null) {
            if (!columnData.isEmpty())
                sql.append(",");
            for (Pair<String, String> pair : directUpdate) {
                sql.append(pair.getKey()).append("=").append(pair.getValue());
                sql.append(", ");
            }
            // Each direct pair is followed by ", ", so the two trailing characters are removed
            // after the loop.
            sql.deleteCharAt(sql.length() - 1);
            sql.deleteCharAt(sql.length() - 1);
        }
        sql.append(" WHERE ");
        // Conditions are joined by AND, and each key is followed directly by ?, so a key like
        // "status<>" yields status<>?.
        for (int i = 0; i < whereConditions.size(); i++) {
            sql.append(whereConditions.get(i).getKey()).append("?");
            // Add AND keyword to separate multiple conditions
            if (i < whereConditions.size() - 1) {
                sql.append(" AND ");
            }
        }

        // Add the limit
        if (limit != 0) {
            sql.append(" Limit ").append(limit);
        }

        // The text is prepared only after all clauses are appended, so the bindings below must
        // follow the same order: SET values first, then WHERE values.
        PreparedStatement statement = DBHandler.dbc.prepareStatement(sql.toString());
        statement.setQueryTimeout(60);

        // Set the values for the SET clause
        for (int i = 0; i < columnData.size(); i++) {
            // SET values take parameters 1 to columnData.size().
            Object value = columnData.get(i).getValue();
            if (value == null) {
                value = "";
            }
            switch (value) {
                case Integer integer -> statement.setInt(i + 1, integer);
                case String s -> statement.setString(i + 1, s);
                case Double v -> statement.setDouble(i + 1, v);
                case Float v -> statement.setFloat(i + 1, v);
                case Long l -> statement.setLong(i + 1, l);
                default -> throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
            }
        }

        // Set the values for the WHERE clause
        int i = columnData.size();
        for (int j = 0; j < whereConditions.size(); j++) {
            Object value = whereConditions.get(j).getValue();
            if (value == null) {
                value = "";
            }
            switch (value) {
                case Integer integer -> statement.setInt(i + 1, integer);
                case String s -> statement.setString(i + 1, s);
                case Double v -> statement.setDouble(i + 1, v);
                case Float v -> statement.setFloat(i + 1, v);
                case Long l -> statement.setLong(i + 1, l);
                default -> throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
            }
            i++;
        }

        // Execute the query
        int number = statement.executeUpdate();

        statement.close();
        return number;
    }

    /**
     * Runs a SELECT whose WHERE clause is all whereAnd conditions joined by AND, followed by AND
     * and a parenthesized OR group from whereOR. With whereAnd [a=?, b=?] and whereOR [c=?, d=?],
     * the clause reads a=? AND b=? AND  (c=? OR d=?), and the four values bind as parameters 1 to
     * 4. order is appended as given with Asc or Desc, and limit and offset are added only when
     * positive.
     */
    public static ResultSet select(String tableName, List<String> columnData, @Nonnull List<WhereSQL> whereAnd, List<WhereSQL> whereOR, int limit, String order, int offset, boolean Asc) throws SQLException {
        StringBuilder sql = new StringBuilder("Select ");
        for (int i = 0; i < columnData.size(); i++) {
            sql.append(columnData.get(i));

            // Add a comma to separate multiple columns
            if (i < columnData.size() - 1) {
                sql.append(", ");
            }
        }
        // The table name and column names are concatenated without quoting.
        sql.append(" From ").append(tableName);
        sql.append(" WHERE ");
        for (int i = 0; i < whereAnd.size(); i++) {
            sql.append(whereAnd.get(i).getKey());
            // A direct condition is a complete SQL fragment, so no placeholder follows its key.
            if (!whereAnd.get(i).isDirect()) {
                sql.append("?");
            }
            // Add AND keyword to separate multiple conditions
            if (i < whereAnd.size() - 1) {
                sql.append(" AND ");
            }
        }

        // Add the OR group
        if (whereOR != null && !whereOR.isEmpty()) {
            // AND is inserted only when AND conditions precede the group; otherwise the clause
            // begins with the parenthesis.
            if (!whereAnd.isEmpty())
                sql.append(" AND ");
            sql.append(" (");
            for (int i = 0; i < whereOR.size(); i++) {
                sql.append(whereOR.get(i).getKey());
                if (!whereOR.get(i).isDirect()) {
                    sql.append("?");
                }
                // Add OR keyword to separate multiple conditions
                if (i < whereOR.size() - 1) {
                    sql.append(" OR ");
                }
            }
            sql.append(")");
        }

        // If all OR/AND conditions are empty, add a WHERE 1 clause
        if (whereAnd.isEmpty() && (whereOR == null || whereOR.isEmpty())) {
            sql.append("1");
        }

        // A null order adds no ORDER BY clause, and Asc is then ignored.
        if (order != null) {
            sql.append(" Order by ").append(order);
            if (Asc) {
                sql.append(" Asc");
            } else {
                sql.append(" Desc");
            }
        }

        // Add the limit
        if (limit > 0) {
            sql.append(" Limit ").append(limit);
        }

        if (offset > 0) {
            sql.append(" Offset ").append(offset);
        }

        // The statement is not closed here, because closing it would also close the returned
        // ResultSet; the caller owns both.
        PreparedStatement statement = DBHandler.dbc.prepareStatement(sql.toString());
        statement.setQueryTimeout(60);
        // Set the values for the WHERE clause
        for (int i = 0; i < whereAnd.size(); i++) {
            Object value = whereAnd.get(i).getValue();
            if (value == null) {
                value = "";
            }
            switch (value) {
                case Integer integer -> statement.setInt(i + 1, integer);
                case String s -> statement.setString(i + 1, s);
                case Double v -> statement.setDouble(i + 1, v);
                case Float v -> statement.setFloat(i + 1, v);
                case Long l -> statement.setLong(i + 1, l);
                default -> throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
            }
        }
        if (whereOR != null && !whereOR.isEmpty()) {
            // OR values continue numbering after the AND values, in the order their placeholders
            // were written.
            int i = whereAnd.size();
            for (int j = 0; j < whereOR.size(); j++) {
                Object value = whereOR.get(j).getValue();
                if (value == null) {
                    value = "";
                }
                switch (value) {
                    case Integer integer -> statement.setInt(i + 1, integer);
                    case String s -> statement.setString(i + 1, s);
                    case Double v -> statement.setDouble(i + 1, v);
                    case Float v -> statement.setFloat(i + 1, v);
                    case Long l -> statement.setLong(i + 1, l);
                    default -> throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
                }
                i++;
            }
        }
        // Execute the query
        return statement.executeQuery();
    }

    /**
     * Builds the same query as the other select, taking conditions, ordering, limit and offset
     * from the Selecter fields. whereAnd must be non-null, while whereOR may be null.
     */
    public static ResultSet select(String tableName, List<String> columnData, Selecter selecter) throws SQLException {
        StringBuilder sql = new StringBuilder("Select ");
        for (int i = 0; i < columnData.size(); i++) {
            sql.append(columnData.get(i));

            // Add a comma to separate multiple columns
            if (i < columnData.size() - 1) {
                sql.append(", ");
            }
        }
        sql.append(" From ").append(tableName);
        sql.append(" WHERE ");
        for (int i = 0; i < selecter.whereAnd.size(); i++) {
            sql.append(selecter.whereAnd.get(i).getKey());
            if (!selecter.whereAnd.get(i).isDirect()) {
                sql.append("?");
            }
            // Add AND keyword to separate multiple conditions
            if (i < selecter.whereAnd.size() - 1) {
                sql.append(" AND ");
            }
        }

        // Add the OR group
        if (selecter.whereOR != null && !selecter.whereOR.isEmpty()) {
            if (!selecter.whereAnd.isEmpty())
                sql.append(" AND ");
            sql.append(" (");
            for (int i = 0; i < selecter.whereOR.size(); i++) {
                sql.append(selecter.whereOR.get(i).getKey());
                if (!selecter.whereOR.get(i).isDirect()) {
                    sql.append("?");
                }
                // Add OR keyword to separate multiple conditions
                if (i < selecter.whereOR.size() - 1) {
                    sql.append(" OR ");
                }
            }
            sql.append(")");
        }

        // If all OR/AND conditions are empty, add a WHERE 1 clause
        if (selecter.whereAnd.isEmpty() && (selecter.whereOR == null || selecter.whereOR.isEmpty())) {
            sql.append("1");
        }

        if (selecter.order != null) {
            sql.append(" Order by ").append(selecter.order);
            if (selecter.Asc) {
                sql.append(" Asc");
            } else {
                sql.append(" Desc");
            }
        }

        // Add the limit
        if (selecter.limit > 0) {
            sql.append(" Limit ").append(selecter.limit);
        }

        if (selecter.offset > 0) {
            sql.append(" Offset ").append(selecter.offset);
        }

        // As in the other select, the statement stays open for the returned ResultSet.
        PreparedStatement statement = DBHandler.dbc.prepareStatement(sql.toString());
        statement.setQueryTimeout(60);
        // Set the values for the WHERE clause
        for (int i = 0; i < selecter.whereAnd.size(); i++) {
            Object value = selecter.whereAnd.get(i).getValue();
            if (value == null) {
                value = "";
            }
            switch (value) {
                case Integer integer -> statement.setInt(i + 1, integer);
                case String s -> statement.setString(i + 1, s);
                case Double v -> statement.setDouble(i + 1, v);
                case Float v -> statement.setFloat(i + 1, v);
                case Long l -> statement.setLong(i + 1, l);
                default -> throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
            }
        }
        if (selecter.whereOR != null && !selecter.whereOR.isEmpty()) {
            int i = selecter.whereAnd.size();
            for (int j = 0; j < selecter.whereOR.size(); j++) {
                Object value = selecter.whereOR.get(j).getValue();
                if (value == null) {
                    value = "";
                }
                switch (value) {
                    case Integer integer -> statement.setInt(i + 1, integer);
                    case String s -> statement.setString(i + 1, s);
                    case Double v -> statement.setDouble(i + 1, v);
                    case Float v -> statement.setFloat(i + 1, v);
                    case Long l -> statement.setLong(i + 1, l);
                    default -> throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
                }
                i++;
            }
        }
        // Execute the query
        return statement.executeQuery();
    }

    /**
     * Selects all columns using AND conditions only, with an optional positive limit and no
     * ordering or offset. The returned ResultSet keeps its statement open, as in select.
     */
    public static ResultSet selectStar(String tableName, @Nonnull List<WhereSQL> whereAnd, int limit) throws SQLException {
        StringBuilder sql = new StringBuilder("Select *");
        sql.append(" From ").append(tableName);
        sql.append(" WHERE ");
        for (int i = 0; i < whereAnd.size(); i++) {
            sql.append(whereAnd.get(i).getKey());
            if (!whereAnd.get(i).isDirect()) {
                sql.append("?");
            }
            // Add AND keyword to separate multiple conditions
            if (i < whereAnd.size() - 1) {
                sql.append(" AND ");
            }
        }
        // Append " WHERE 1" if there are no WHERE conditions specified
        if (whereAnd.isEmpty()) {
            sql.append("1");
        }

        // Add the limit
        if (limit > 0) {
            sql.append(" Limit ").append(limit);
        }


        PreparedStatement statement = DBHandler.dbc.prepareStatement(sql.toString());
        statement.setQueryTimeout(60);
        // Set the values for the WHERE clause
        for (int i = 0; i < whereAnd.size(); i++) {
            Object value = whereAnd.get(i).getValue();
            if (value == null) {
                value = "";
            }
            switch (value) {
                case Integer integer -> statement.setInt(i + 1, integer);
                case String s -> statement.setString(i + 1, s);
                case Double v -> statement.setDouble(i + 1, v);
                case Float v -> statement.setFloat(i + 1, v);
                case Long l -> statement.setLong(i + 1, l);
                default -> throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
            }
        }
        // Execute the query
        return statement.executeQuery();
    }

    /**
     * Deletes rows matching all whereAnd pairs, whose keys carry their operator as in update, with
     * an optional positive limit. Unlike the other methods, it throws no SQLException: failures in
     * preparing or executing are passed to Logger.log. An unsupported value type still throws
     * IllegalArgumentException, which is not caught.
     */
    public static void delete(String tableName, List<Pair<String, Object>> whereAnd, int limit) {
        StringBuilder sql = new StringBuilder("Delete from ");
        sql.append(tableName).append(" where ");
        if (whereAnd != null) {
            for (int i = 0; i < whereAnd.size(); i++) {
                sql.append(whereAnd.get(i).getKey()).append("?");
                if (i < whereAnd.size() - 1) {
                    sql.append(" AND ");
                }
            }
        }
        // A zero or negative limit adds no LIMIT clause.
        if (limit > 0) {
            sql.append(" Limit ").append(limit);
        }
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement(sql.toString());
            statement.setQueryTimeout(60);
            // Set the values for the WHERE clause
            if (whereAnd != null) {
                for (int i = 0; i < whereAnd.size(); i++) {
                    Object value = whereAnd.get(i).getValue();
                    if (value == null) {
                        value = "";
                    }
                    switch (value) {
                        case Integer integer -> statement.setInt(i + 1, integer);
                        case String s -> statement.setString(i + 1, s);
                        case Double v -> statement.setDouble(i + 1, v);
                        case Float v -> statement.setFloat(i + 1, v);
                        case Long l -> statement.setLong(i + 1, l);
                        default ->
                                throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
                    }
                }
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }
}
