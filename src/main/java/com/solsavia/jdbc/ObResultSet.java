/*
 * Adapts a statement's current row to the JDBC ResultSet interface. Row storage, the cursor and
 * the result set settings all live in ObStatement; navigation and property methods pass straight
 * through to it, and this class only converts the current row's text into the type asked for. Each
 * getter that returns data reads the raw text through getString, which checks the index and
 * records wasNull, and then parses it: numbers through BigDecimal or Double, dates and times
 * through getMilliseconds, and binary columns through the connection using the column text as a
 * key. Name-based getters resolve the title with findColumn and then call the index getter.
 * Updates and several SQL types throw a 0A000 exception, and close hands the statement back to
 * waiting threads under the statement's monitor.
 */
package com.solsavia.jdbc;

import com.solsavia.net.OB_Database;
import com.solsavia.util.OB_EncodingUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * This class implements java.sql.ResultSet.
 *
 * The rows are parsed and navigated by the statement that produced them;
 * this class converts the text values of the current row into the Java types
 * asked for. The column types are the letters sent by the server in
 * "columnTypes": C char, I int, L long, F float/double, M money/decimal,
 * D date, T time, S datetime, B object (a binary data key).
 *
 * @see ObStatement
 */
public class ObResultSet implements ResultSet
{
    // The statement that holds the rows.
    protected ObStatement _statement;

    // True when the last value read was SQL NULL.
    protected boolean _wasNull = false;

    // True once close() ran.
    protected boolean _isClosed = false;

    /**
     * Creates the result set of the last query run by the statement.
     *
     * @param p_statement the statement holding the rows.
     */
    ObResultSet(ObStatement p_statement)
    {
        // Package-private, so only code in com.solsavia.jdbc creates it. The statement reference
        // is kept as is, so every later call reads that statement's live cursor and rows.
        _statement = p_statement;
    }

    //-----------------------------------------------------------------------
    // Navigation

    /**
     * Moves to the next row. A forward-only result reads the rows once; a
     * scrollable one keeps track of the row index.
     *
     * @return true if there is a row, false after the last row.
     */
    public boolean next() throws SQLException
    {
        // The type is read from the statement on every call. Forward-only results use the
        // statement's plain next(); every other type takes the scrollable path below.
        if (getType() == ResultSet.TYPE_FORWARD_ONLY)
        {
            return _statement.next();
        }
        boolean result = _statement.nextScrollable();
        // Running past the last row leaves the position after it, so that previous() reads the
        // last row again.
        if (!result)
        {
            _statement.afterLast();
        }
        return result;
    }

    public boolean previous() throws SQLException
    {
        // Every move is delegated, so the result set keeps no position of its own, and getRow and
        // the is* tests below read the index these calls change.
        return _statement.previous();
    }

    public boolean first() throws SQLException
    {
        return _statement.first();
    }

    public boolean last() throws SQLException
    {
        return _statement.last();
    }

    public void beforeFirst() throws SQLException
    {
        _statement.beforeFirst();
    }

    public void afterLast() throws SQLException
    {
        _statement.afterLast();
    }

    public boolean absolute(int p_row) throws SQLException
    {
        return _statement.absolute(p_row);
    }

    public boolean relative(int p_rows) throws SQLException
    {
        return _statement.relative(p_rows);
    }

    /**
     * @return the current row number, the first row is 1; 0 when there is no current row.
     */
    public int getRow() throws SQLException
    {
        // The statement's index counts rows from 1, with 0 before the first row and row count + 1
        // after the last.
        int row = _statement.getCurrentRowIndex();
        // With 3 rows, index 4 (after the last row) gives 0, and indices 1 to 3 are returned
        // unchanged; index 0 before the first row is already 0.
        return (row > _statement.getRowsAffected()) ? 0 : row;
    }

    public boolean isBeforeFirst() throws SQLException
    {
        // The rowsAffected guard makes an empty result report false even though its index is 0,
        // because a result with no rows has no position before a first row.
        return _statement.getRowsAffected() > 0 && _statement.getCurrentRowIndex() == 0;
    }

    public boolean isAfterLast() throws SQLException
    {
        // With 3 rows this is true only from index 4 on; with no rows it is always false.
        return _statement.getRowsAffected() > 0
            && _statement.getCurrentRowIndex() > _statement.getRowsAffected();
    }

    public boolean isFirst() throws SQLException
    {
        // In a one-row result, isFirst and isLast are both true at index 1.
        return _statement.getRowsAffected() > 0 && _statement.getCurrentRowIndex() == 1;
    }

    public boolean isLast() throws SQLException
    {
        return _statement.getRowsAffected() > 0
            && _statement.getCurrentRowIndex() == _statement.getRowsAffected();
    }

    //-----------------------------------------------------------------------
    // Result set properties

    /**
     * Closes this result set and, when it is its statement's open one, frees the statement for a
     * thread waiting to execute.
     */
    public void close() throws SQLException
    {
        // The flag is set first and unconditionally, so a result set that the statement has
        // already replaced still reports itself closed.
        _isClosed = true;
        synchronized (_statement)
        {
            // Only the statement's current result set releases it, so closing an older one, or
            // closing this one twice, leaves a newer result set in place.
            if (_statement._resultSet == this)
            {
                _statement._resultSet = null;
                // notifyAll has to run while holding the statement's monitor, or Java throws
                // IllegalMonitorStateException. It wakes every thread waiting on that monitor, and
                // those threads then see _resultSet as null.
                _statement.notifyAll();
            }
        }
    }

    public boolean isClosed() throws SQLException
    {
        // Only close sets this flag; the statement is not consulted.
        return _isClosed;
    }

    public boolean wasNull() throws SQLException
    {
        // Every data getter calls getString, which overwrites the flag, so it describes the most
        // recent column read rather than any column in particular.
        return _wasNull;
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        // Each call builds a new metadata object over the same statement, so it reflects the
        // statement's columns at that moment.
        return new ObResultSetMetaData(_statement);
    }

    public Statement getStatement() throws SQLException
    {
        return _statement;
    }

    public int getType() throws SQLException
    {
        // next() relies on this value to choose between the forward-only and scrollable paths.
        return _statement.getResultSetType();
    }

    public int getConcurrency() throws SQLException
    {
        return _statement.getResultSetConcurrency();
    }

    public int getHoldability() throws SQLException
    {
        return _statement.getResultSetHoldability();
    }

    public void setFetchDirection(int p_direction) throws SQLException
    {
        // The setting is stored by the statement; getFetchDirection reads it back through the
        // statement as well.
        _statement.setFetchDirection(p_direction);
    }

    public int getFetchDirection() throws SQLException
    {
        return _statement.getFetchDirection();
    }

    public void setFetchSize(int p_rows) throws SQLException
    {
        _statement.setFetchSize(p_rows);
    }

    public int getFetchSize() throws SQLException
    {
        return _statement.getFetchSize();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        // No warnings are ever collected, so this always returns null and clearWarnings has
        // nothing to clear.
        return null;
    }

    public void clearWarnings() throws SQLException
    {
    }

    /**
     * Positioned updates are not supported: throws the statement's setCursorName error.
     */
    public String getCursorName() throws SQLException
    {
        // The return below is reached only if the statement's call returns normally.
        _statement.setCursorName(null);
        return null;
    }

    /**
     * Returns the index of the column with this title, case ignored.
     *
     * @param p_columnName the column title.
     * @exception SQLException no column has that title.
     */
    public int findColumn(String p_columnName) throws SQLException
    {
        // A linear scan over the titles, so the first match wins when two columns share a title.
        int count = _statement.getColumnsReturned();
        for (int i = 0; i < count; i++)
        {
            if (_statement.getColumnName(i).equalsIgnoreCase(p_columnName))
            {
                // The statement numbers columns from 0 and JDBC numbers them from 1. For titles ID
                // and Name, findColumn("name") matches at i = 1 and returns 2.
                return i + 1;
            }
        }
        // SQLState 22000 is used for every conversion and lookup failure in this class.
        throw new SQLException("Unknown column name: " + p_columnName, "22000");
    }

    //-----------------------------------------------------------------------
    // Getters by column index

    /**
     * Returns the text of a column of the current row, null for SQL NULL.
     *
     * @param p_columnIndex the column, the first column is 1.
     * @exception SQLException the index is out of range.
     */
    public String getString(int p_columnIndex) throws SQLException
    {
        // The index is checked by ObResultSetMetaData.checkColumn before the statement is asked
        // for the text. Because every getter starts here, getTargetType calls made after getString
        // always receive an index that has passed this check.
        String result = _statement.getBindVariable(ObResultSetMetaData.checkColumn(_statement, p_columnIndex));
        // The flag is set on every read, including non-null ones, so a null followed by a value
        // clears it again.
        _wasNull = (result == null);
        return result;
    }

    /**
     * @return true for "1" or "true", false otherwise and for SQL NULL.
     */
    public boolean getBoolean(int p_columnIndex) throws SQLException
    {
        String value = getString(p_columnIndex);
        // The text is trimmed and compared without case: " TRUE " and "1" give true, while "yes",
        // "2" and SQL NULL give false.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    public byte getByte(int p_columnIndex) throws SQLException
    {
        BigDecimal value = getNumber(p_columnIndex);
        // SQL NULL gives 0 with wasNull true. Any fraction is dropped toward zero and only the low
        // 8 bits are kept, so "3.9" gives 3 and "300" gives 44.
        return (value == null) ? 0 : value.byteValue();
    }

    public short getShort(int p_columnIndex) throws SQLException
    {
        BigDecimal value = getNumber(p_columnIndex);
        // The same narrowing applies here: "70000" keeps its low 16 bits and gives 4464.
        return (value == null) ? 0 : value.shortValue();
    }

    public int getInt(int p_columnIndex) throws SQLException
    {
        BigDecimal value = getNumber(p_columnIndex);
        // A fraction is cut toward zero, so "-7.9" gives -7; values outside the int range keep
        // only their low 32 bits.
        return (value == null) ? 0 : value.intValue();
    }

    public long getLong(int p_columnIndex) throws SQLException
    {
        BigDecimal value = getNumber(p_columnIndex);
        // "12.5" gives 12. A value beyond the long range keeps only its low 64 bits.
        return (value == null) ? 0 : value.longValue();
    }

    public float getFloat(int p_columnIndex) throws SQLException
    {
        // Parsed as a double and then narrowed, so "0.1" becomes the nearest float, and a value
        // beyond the float range becomes an infinity.
        return (float) getDouble(p_columnIndex);
    }

    public double getDouble(int p_columnIndex) throws SQLException
    {
        String value = getString(p_columnIndex);
        try
        {
            // Double.parseDouble accepts exponents and special words, so "1e3" gives 1000.0 and
            // "NaN" gives NaN. SQL NULL gives 0 with wasNull true.
            return (value == null) ? 0 : Double.parseDouble(value.trim());
        }
        catch (NumberFormatException e)
        {
            // The message carries the untrimmed text as it came from the row.
            throw new SQLException("The value '" + value + "' is not a number.", "22000");
        }
    }

    public BigDecimal getBigDecimal(int p_columnIndex) throws SQLException
    {
        // The BigDecimal keeps the text's own scale, so "12.3400" comes back with scale 4.
        return getNumber(p_columnIndex);
    }

    /**
     * @deprecated use getBigDecimal(int)
     */
    public BigDecimal getBigDecimal(int p_columnIndex, int p_scale) throws SQLException
    {
        BigDecimal value = getNumber(p_columnIndex);
        // HALF_UP rounds ties away from zero: with scale 2, "2.345" gives 2.35 and "-2.345" gives
        // -2.35; "2.3" is padded to 2.30.
        return (value == null) ? null : value.setScale(p_scale, RoundingMode.HALF_UP);
    }

    /**
     * Bytes of a column: fetched from the server for a binary data column (B), decoded from the
     * hex that setBytes writes otherwise.
     */
    public byte[] getBytes(int p_columnIndex) throws SQLException
    {
        String value = getString(p_columnIndex);
        // SQL NULL gives null rather than an empty array.
        if (value == null)
        {
            return null;
        }
        // getTargetType numbers columns from 0, hence the - 1. The index has already passed the
        // check inside getString.
        if (_statement.getTargetType(p_columnIndex - 1) == 'B')
        {
            // For a B column the text is a key, and the bytes come from the server through the
            // connection.
            return _statement.getDatabaseConnection().ob_retrieveBinary(value);
        }
        // Other column types hold their bytes as hex text inside the row.
        return OB_EncodingUtilities.hexToBytes(value);
    }

    public Date getDate(int p_columnIndex) throws SQLException
    {
        // A null calendar makes getMilliseconds use the default time zone.
        return getDate(p_columnIndex, null);
    }

    /**
     * Reads a date written M-D-YYYY, or a datetime number, in the calendar's time zone.
     */
    public Date getDate(int p_columnIndex, Calendar p_calendar) throws SQLException
    {
        String value = getString(p_columnIndex);
        // The Date keeps the full millisecond value, so a datetime number keeps its time of day.
        return (value == null) ? null : new Date(getMilliseconds(value, p_calendar));
    }

    public Time getTime(int p_columnIndex) throws SQLException
    {
        return getTime(p_columnIndex, null);
    }

    /**
     * Reads a time written H:M[:S], or a datetime number, in the calendar's time zone.
     */
    public Time getTime(int p_columnIndex, Calendar p_calendar) throws SQLException
    {
        String value = getString(p_columnIndex);
        // A date such as M-D-YYYY also parses here and gives a Time at midnight of that day, in
        // the calendar's zone.
        return (value == null) ? null : new Time(getMilliseconds(value, p_calendar));
    }

    public Timestamp getTimestamp(int p_columnIndex) throws SQLException
    {
        return getTimestamp(p_columnIndex, null);
    }

    /**
     * Reads a datetime, a number of seconds since 2001-01-01 00:00 UTC; a date or a time is read
     * in the calendar's time zone.
     */
    public Timestamp getTimestamp(int p_columnIndex, Calendar p_calendar) throws SQLException
    {
        String value = getString(p_columnIndex);
        // All three value forms are accepted; the existing comment describes them.
        return (value == null) ? null : new Timestamp(getMilliseconds(value, p_calendar));
    }

    public InputStream getAsciiStream(int p_columnIndex) throws SQLException
    {
        // getText resolves a B column's key to its stored text before encoding.
        String value = getText(p_columnIndex);
        try
        {
            // Characters above U+00FF cannot be encoded in ISO-8859-1, and String.getBytes
            // replaces each one with '?'.
            return (value == null) ? null : new ByteArrayInputStream(value.getBytes("ISO8859_1"));
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support ISO-8859-1 and UTF-16BE, so this catch only
            // satisfies the checked exception.
            throw new SQLException(e.getMessage(), "22000");
        }
    }

    /**
     * @deprecated use getCharacterStream
     */
    public InputStream getUnicodeStream(int p_columnIndex) throws SQLException
    {
        String value = getText(p_columnIndex);
        try
        {
            // Each character becomes two big-endian bytes with no byte order mark, so "AB" gives 4
            // bytes.
            return (value == null) ? null : new ByteArrayInputStream(value.getBytes("UTF-16BE"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SQLException(e.getMessage(), "22000");
        }
    }

    public InputStream getBinaryStream(int p_columnIndex) throws SQLException
    {
        // B columns are fetched from the server and other columns are decoded from hex, both
        // through getBytes.
        byte[] value = getBytes(p_columnIndex);
        return (value == null) ? null : new ByteArrayInputStream(value);
    }

    public Reader getCharacterStream(int p_columnIndex) throws SQLException
    {
        String value = getText(p_columnIndex);
        // The whole text is read before the reader is built, so the reader never touches the
        // statement again.
        return (value == null) ? null : new StringReader(value);
    }

    public Blob getBlob(int p_columnIndex) throws SQLException
    {
        String value = getString(p_columnIndex);
        // Only the key text and the connection are handed to ObBlob; unlike getBytes, nothing is
        // fetched here.
        return (value == null) ? null : new ObBlob(value, _statement.getDatabaseConnection());
    }

    public Clob getClob(int p_columnIndex) throws SQLException
    {
        String value = getString(p_columnIndex);
        // ObClob gets the same key text and connection that getBlob passes to ObBlob.
        return (value == null) ? null : new ObClob(value, _statement.getDatabaseConnection());
    }

    public URL getURL(int p_columnIndex) throws SQLException
    {
        String value = getString(p_columnIndex);
        try
        {
            // A MalformedURLException, such as one for text with no scheme, becomes an
            // SQLException with SQLState 22000.
            return (value == null) ? null : new URL(value);
        }
        catch (MalformedURLException e)
        {
            throw new SQLException(e.getMessage(), "22000");
        }
    }

    /**
     * Returns the value as the Java class of its column type: String, Integer, Long, Double,
     * BigDecimal, Date, Time, Timestamp or, for binary data, ObBlob.
     */
    public Object getObject(int p_columnIndex) throws SQLException
    {
        Object result = null;
        // This first read checks the index and sets wasNull; a SQL NULL gives null whatever the
        // column type.
        if (getString(p_columnIndex) != null)
        {
            // The server's type letter, numbered from 0, picks the Java class of the result.
            switch (_statement.getTargetType(p_columnIndex - 1))
            {
                case 'I':
                    result = Integer.valueOf(getInt(p_columnIndex));
                    break;
                case 'L':
                    result = Long.valueOf(getLong(p_columnIndex));
                    break;
                case 'F':
                    // F covers both float and double columns, and both come back as Double.
                    result = Double.valueOf(getDouble(p_columnIndex));
                    break;
                case 'M':
                    // M keeps the decimal exactly, with no rounding to double.
                    result = getBigDecimal(p_columnIndex);
                    break;
                case 'D':
                    result = getDate(p_columnIndex);
                    break;
                case 'T':
                    result = getTime(p_columnIndex);
                    break;
                case 'S':
                    result = getTimestamp(p_columnIndex);
                    break;
                case 'B':
                    // A B column gives the Blob wrapper rather than the fetched bytes.
                    result = getBlob(p_columnIndex);
                    break;
                default:
                    // C columns, and any letter not listed above, come back as their text.
                    result = getString(p_columnIndex);
                    break;
            }
        }
        return result;
    }

    /**
     * The type map is not used: the value is the one getObject(int) returns.
     */
    public Object getObject(int p_columnIndex, Map p_map) throws SQLException
    {
        // p_map is ignored, so user-defined mappings have no effect.
        return getObject(p_columnIndex);
    }

    /**
     * Returns the value converted by the getter of the asked class.
     */
    public <T> T getObject(int p_columnIndex, Class<T> p_type) throws SQLException
    {
        Object result;
        if (getString(p_columnIndex) == null)
        {
            // For SQL NULL, null is returned for any class, and casting null cannot fail.
            result = null;
        }
        else if (p_type == String.class)
        {
            result = getString(p_columnIndex);
        }
        else if (p_type == Integer.class)
        {
            // The asked class decides the getter, not the column type, so Integer.class on "7.8"
            // gives 7.
            result = Integer.valueOf(getInt(p_columnIndex));
        }
        else if (p_type == Long.class)
        {
            result = Long.valueOf(getLong(p_columnIndex));
        }
        else if (p_type == Short.class)
        {
            result = Short.valueOf(getShort(p_columnIndex));
        }
        else if (p_type == Byte.class)
        {
            result = Byte.valueOf(getByte(p_columnIndex));
        }
        else if (p_type == Double.class)
        {
            result = Double.valueOf(getDouble(p_columnIndex));
        }
        else if (p_type == Float.class)
        {
            result = Float.valueOf(getFloat(p_columnIndex));
        }
        else if (p_type == Boolean.class)
        {
            // Boolean follows getBoolean's rule, so only "1" or "true" give TRUE.
            result = Boolean.valueOf(getBoolean(p_columnIndex));
        }
        else if (p_type == BigDecimal.class)
        {
            result = getBigDecimal(p_columnIndex);
        }
        else if (p_type == Date.class)
        {
            result = getDate(p_columnIndex);
        }
        else if (p_type == Time.class)
        {
            result = getTime(p_columnIndex);
        }
        else if (p_type == Timestamp.class)
        {
            result = getTimestamp(p_columnIndex);
        }
        else if (p_type == byte[].class)
        {
            // byte[] goes through getBytes, so it fetches from the server for B columns and
            // decodes hex for the others.
            result = getBytes(p_columnIndex);
        }
        else if (p_type == Clob.class)
        {
            result = getClob(p_columnIndex);
        }
        else
        {
            // Any other class gets the column type's own object, for example Object.class, or
            // java.util.Date for an S column because a Timestamp is a java.util.Date.
            result = getObject(p_columnIndex);
        }
        try
        {
            // Class.cast checks the object against the asked class. For example, URL.class falls
            // back to getObject, gets a String, and fails here.
            return p_type.cast(result);
        }
        catch (ClassCastException e)
        {
            // A failed cast is reported as an SQLException with SQLState 22000, not a
            // ClassCastException.
            throw new SQLException("The column can not be read as " + p_type.getName(), "22000");
        }
    }

    public String getNString(int p_columnIndex) throws SQLException
    {
        // National character columns are read exactly like ordinary text.
        return getString(p_columnIndex);
    }

    public Reader getNCharacterStream(int p_columnIndex) throws SQLException
    {
        // This goes through getText, so a B column yields its stored text.
        return getCharacterStream(p_columnIndex);
    }

    public Ref getRef(int p_columnIndex) throws SQLException
    {
        // Each of these SQL types throws at once, before the index is checked.
        throw notSupported();
    }

    public Array getArray(int p_columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public RowId getRowId(int p_columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public NClob getNClob(int p_columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public SQLXML getSQLXML(int p_columnIndex) throws SQLException
    {
        throw notSupported();
    }

    //-----------------------------------------------------------------------
    // Getters by column name

    public String getString(String p_columnName) throws SQLException
    {
        // Each name getter resolves the title with findColumn, without case and taking the first
        // match, and then uses the index getter, so an unknown title fails before any value is
        // read.
        return getString(findColumn(p_columnName));
    }

    public boolean getBoolean(String p_columnName) throws SQLException
    {
        return getBoolean(findColumn(p_columnName));
    }

    public byte getByte(String p_columnName) throws SQLException
    {
        return getByte(findColumn(p_columnName));
    }

    public short getShort(String p_columnName) throws SQLException
    {
        return getShort(findColumn(p_columnName));
    }

    public int getInt(String p_columnName) throws SQLException
    {
        return getInt(findColumn(p_columnName));
    }

    public long getLong(String p_columnName) throws SQLException
    {
        return getLong(findColumn(p_columnName));
    }

    public float getFloat(String p_columnName) throws SQLException
    {
        return getFloat(findColumn(p_columnName));
    }

    public double getDouble(String p_columnName) throws SQLException
    {
        return getDouble(findColumn(p_columnName));
    }

    public BigDecimal getBigDecimal(String p_columnName) throws SQLException
    {
        return getBigDecimal(findColumn(p_columnName));
    }

    /**
     * @deprecated use getBigDecimal(String)
     */
    public BigDecimal getBigDecimal(String p_columnName, int p_scale) throws SQLException
    {
        return getBigDecimal(findColumn(p_columnName), p_scale);
    }

    public byte[] getBytes(String p_columnName) throws SQLException
    {
        return getBytes(findColumn(p_columnName));
    }

    public Date getDate(String p_columnName) throws SQLException
    {
        return getDate(findColumn(p_columnName));
    }

    public Date getDate(String p_columnName, Calendar p_calendar) throws SQLException
    {
        return getDate(findColumn(p_columnName), p_calendar);
    }

    public Time getTime(String p_columnName) throws SQLException
    {
        return getTime(findColumn(p_columnName));
    }

    public Time getTime(String p_columnName, Calendar p_calendar) throws SQLException
    {
        return getTime(findColumn(p_columnName), p_calendar);
    }

    public Timestamp getTimestamp(String p_columnName) throws SQLException
    {
        return getTimestamp(findColumn(p_columnName));
    }

    public Timestamp getTimestamp(String p_columnName, Calendar p_calendar) throws SQLException
    {
        return getTimestamp(findColumn(p_columnName), p_calendar);
    }

    public InputStream getAsciiStream(String p_columnName) throws SQLException
    {
        return getAsciiStream(findColumn(p_columnName));
    }

    /**
     * @deprecated use getCharacterStream
     */
    public InputStream getUnicodeStream(String p_columnName) throws SQLException
    {
        return getUnicodeStream(findColumn(p_columnName));
    }

    public InputStream getBinaryStream(String p_columnName) throws SQLException
    {
        return getBinaryStream(findColumn(p_columnName));
    }

    public Reader getCharacterStream(String p_columnName) throws SQLException
    {
        return getCharacterStream(findColumn(p_columnName));
    }

    public Blob getBlob(String p_columnName) throws SQLException
    {
        return getBlob(findColumn(p_columnName));
    }

    public Clob getClob(String p_columnName) throws SQLException
    {
        return getClob(findColumn(p_columnName));
    }

    public URL getURL(String p_columnName) throws SQLException
    {
        return getURL(findColumn(p_columnName));
    }

    public Object getObject(String p_columnName) throws SQLException
    {
        return getObject(findColumn(p_columnName));
    }

    public Object getObject(String p_columnName, Map p_map) throws SQLException
    {
        return getObject(findColumn(p_columnName), p_map);
    }

    public <T> T getObject(String p_columnName, Class<T> p_type) throws SQLException
    {
        return getObject(findColumn(p_columnName), p_type);
    }

    public String getNString(String p_columnName) throws SQLException
    {
        return getNString(findColumn(p_columnName));
    }

    public Reader getNCharacterStream(String p_columnName) throws SQLException
    {
        return getNCharacterStream(findColumn(p_columnName));
    }

    public Ref getRef(String p_columnName) throws SQLException
    {
        // The title is looked up first, so an unknown title gives 22000 and a known one gives
        // 0A000.
        return getRef(findColumn(p_columnName));
    }

    public Array getArray(String p_columnName) throws SQLException
    {
        return getArray(findColumn(p_columnName));
    }

    public RowId getRowId(String p_columnName) throws SQLException
    {
        return getRowId(findColumn(p_columnName));
    }

    public NClob getNClob(String p_columnName) throws SQLException
    {
        return getNClob(findColumn(p_columnName));
    }

    public SQLXML getSQLXML(String p_columnName) throws SQLException
    {
        return getSQLXML(findColumn(p_columnName));
    }

    //-----------------------------------------------------------------------
    // Row changes are not supported: the result set is read only.

    public boolean rowUpdated() throws SQLException
    { return false; }

    /**
     * Rows cannot change through this result set, so these tests always report false.
     */
    public boolean rowInserted() throws SQLException
    { return false; }

    public boolean rowDeleted() throws SQLException
    { return false; }

    /**
     * Each update method throws its 0A000 exception without looking at its arguments, so an
     * invalid column also gives 0A000.
     */
    public void insertRow() throws SQLException
    { throw notSupported(); }

    public void updateRow() throws SQLException
    { throw notSupported(); }

    public void deleteRow() throws SQLException
    { throw notSupported(); }

    public void refreshRow() throws SQLException
    { throw notSupported(); }

    public void cancelRowUpdates() throws SQLException
    { throw notSupported(); }

    public void moveToInsertRow() throws SQLException
    { throw notSupported(); }

    public void moveToCurrentRow() throws SQLException
    { throw notSupported(); }

    public void updateNull(int p_columnIndex) throws SQLException
    { throw notSupported(); }

    public void updateBoolean(int p_columnIndex, boolean p_value) throws SQLException
    { throw notSupported(); }

    public void updateByte(int p_columnIndex, byte p_value) throws SQLException
    { throw notSupported(); }

    public void updateShort(int p_columnIndex, short p_value) throws SQLException
    { throw notSupported(); }

    public void updateInt(int p_columnIndex, int p_value) throws SQLException
    { throw notSupported(); }

    public void updateLong(int p_columnIndex, long p_value) throws SQLException
    { throw notSupported(); }

    public void updateFloat(int p_columnIndex, float p_value) throws SQLException
    { throw notSupported(); }

    public void updateDouble(int p_columnIndex, double p_value) throws SQLException
    { throw notSupported(); }

    public void updateBigDecimal(int p_columnIndex, BigDecimal p_value) throws SQLException
    { throw notSupported(); }

    public void updateString(int p_columnIndex, String p_value) throws SQLException
    { throw notSupported(); }

    public void updateBytes(int p_columnIndex, byte[] p_value) throws SQLException
    { throw notSupported(); }

    public void updateDate(int p_columnIndex, Date p_value) throws SQLException
    { throw notSupported(); }

    public void updateTime(int p_columnIndex, Time p_value) throws SQLException
    { throw notSupported(); }

    public void updateTimestamp(int p_columnIndex, Timestamp p_value) throws SQLException
    { throw notSupported(); }

    public void updateAsciiStream(int p_columnIndex, InputStream p_value, int p_length) throws SQLException
    { throw notSupported(); }

    public void updateBinaryStream(int p_columnIndex, InputStream p_value, int p_length) throws SQLException
    { throw notSupported(); }

    public void updateCharacterStream(int p_columnIndex, Reader p_value, int p_length) throws SQLException
    { throw notSupported(); }

    public void updateObject(int p_columnIndex, Object p_value, int p_scale) throws SQLException
    { throw notSupported(); }

    public void updateObject(int p_columnIndex, Object p_value) throws SQLException
    { throw notSupported(); }

    public void updateRef(int p_columnIndex, Ref p_value) throws SQLException
    { throw notSupported(); }

    public void updateBlob(int p_columnIndex, Blob p_value) throws SQLException
    { throw notSupported(); }

    public void updateClob(int p_columnIndex, Clob p_value) throws SQLException
    { throw notSupported(); }

    public void updateArray(int p_columnIndex, Array p_value) throws SQLException
    { throw notSupported(); }

    public void updateRowId(int p_columnIndex, RowId p_value) throws SQLException
    { throw notSupported(); }

    public void updateNString(int p_columnIndex, String p_value) throws SQLException
    { throw notSupported(); }

    public void updateNClob(int p_columnIndex, NClob p_value) throws SQLException
    { throw notSupported(); }

    public void updateSQLXML(int p_columnIndex, SQLXML p_value) throws SQLException
    { throw notSupported(); }

    public void updateNCharacterStream(int p_columnIndex, Reader p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateAsciiStream(int p_columnIndex, InputStream p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateBinaryStream(int p_columnIndex, InputStream p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateCharacterStream(int p_columnIndex, Reader p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateBlob(int p_columnIndex, InputStream p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateClob(int p_columnIndex, Reader p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateNClob(int p_columnIndex, Reader p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateNCharacterStream(int p_columnIndex, Reader p_value) throws SQLException
    { throw notSupported(); }

    public void updateAsciiStream(int p_columnIndex, InputStream p_value) throws SQLException
    { throw notSupported(); }

    public void updateBinaryStream(int p_columnIndex, InputStream p_value) throws SQLException
    { throw notSupported(); }

    public void updateCharacterStream(int p_columnIndex, Reader p_value) throws SQLException
    { throw notSupported(); }

    public void updateBlob(int p_columnIndex, InputStream p_value) throws SQLException
    { throw notSupported(); }

    public void updateClob(int p_columnIndex, Reader p_value) throws SQLException
    { throw notSupported(); }

    public void updateNClob(int p_columnIndex, Reader p_value) throws SQLException
    { throw notSupported(); }

    /**
     * The name-based update methods skip findColumn and throw at once.
     */
    public void updateNull(String p_columnName) throws SQLException
    { throw notSupported(); }

    public void updateBoolean(String p_columnName, boolean p_value) throws SQLException
    { throw notSupported(); }

    public void updateByte(String p_columnName, byte p_value) throws SQLException
    { throw notSupported(); }

    public void updateShort(String p_columnName, short p_value) throws SQLException
    { throw notSupported(); }

    public void updateInt(String p_columnName, int p_value) throws SQLException
    { throw notSupported(); }

    public void updateLong(String p_columnName, long p_value) throws SQLException
    { throw notSupported(); }

    public void updateFloat(String p_columnName, float p_value) throws SQLException
    { throw notSupported(); }

    public void updateDouble(String p_columnName, double p_value) throws SQLException
    { throw notSupported(); }

    public void updateBigDecimal(String p_columnName, BigDecimal p_value) throws SQLException
    { throw notSupported(); }

    public void updateString(String p_columnName, String p_value) throws SQLException
    { throw notSupported(); }

    public void updateBytes(String p_columnName, byte[] p_value) throws SQLException
    { throw notSupported(); }

    public void updateDate(String p_columnName, Date p_value) throws SQLException
    { throw notSupported(); }

    public void updateTime(String p_columnName, Time p_value) throws SQLException
    { throw notSupported(); }

    public void updateTimestamp(String p_columnName, Timestamp p_value) throws SQLException
    { throw notSupported(); }

    public void updateAsciiStream(String p_columnName, InputStream p_value, int p_length) throws SQLException
    { throw notSupported(); }

    public void updateBinaryStream(String p_columnName, InputStream p_value, int p_length) throws SQLException
    { throw notSupported(); }

    public void updateCharacterStream(String p_columnName, Reader p_value, int p_length) throws SQLException
    { throw notSupported(); }

    public void updateObject(String p_columnName, Object p_value, int p_scale) throws SQLException
    { throw notSupported(); }

    public void updateObject(String p_columnName, Object p_value) throws SQLException
    { throw notSupported(); }

    public void updateRef(String p_columnName, Ref p_value) throws SQLException
    { throw notSupported(); }

    public void updateBlob(String p_columnName, Blob p_value) throws SQLException
    { throw notSupported(); }

    public void updateClob(String p_columnName, Clob p_value) throws SQLException
    { throw notSupported(); }

    public void updateArray(String p_columnName, Array p_value) throws SQLException
    { throw notSupported(); }

    public void updateRowId(String p_columnName, RowId p_value) throws SQLException
    { throw notSupported(); }

    public void updateNString(String p_columnName, String p_value) throws SQLException
    { throw notSupported(); }

    public void updateNClob(String p_columnName, NClob p_value) throws SQLException
    { throw notSupported(); }

    public void updateSQLXML(String p_columnName, SQLXML p_value) throws SQLException
    { throw notSupported(); }

    public void updateNCharacterStream(String p_columnName, Reader p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateAsciiStream(String p_columnName, InputStream p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateBinaryStream(String p_columnName, InputStream p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateCharacterStream(String p_columnName, Reader p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateBlob(String p_columnName, InputStream p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateClob(String p_columnName, Reader p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateNClob(String p_columnName, Reader p_value, long p_length) throws SQLException
    { throw notSupported(); }

    public void updateNCharacterStream(String p_columnName, Reader p_value) throws SQLException
    { throw notSupported(); }

    public void updateAsciiStream(String p_columnName, InputStream p_value) throws SQLException
    { throw notSupported(); }

    public void updateBinaryStream(String p_columnName, InputStream p_value) throws SQLException
    { throw notSupported(); }

    public void updateCharacterStream(String p_columnName, Reader p_value) throws SQLException
    { throw notSupported(); }

    public void updateBlob(String p_columnName, InputStream p_value) throws SQLException
    { throw notSupported(); }

    public void updateClob(String p_columnName, Reader p_value) throws SQLException
    { throw notSupported(); }

    public void updateNClob(String p_columnName, Reader p_value) throws SQLException
    { throw notSupported(); }

    //-----------------------------------------------------------------------
    // Wrapper

    public boolean isWrapperFor(Class<?> p_interface) throws SQLException
    {
        // This class claims to wrap nothing, and unwrap returns null for every interface.
        return false;
    }

    public <T> T unwrap(Class<T> p_interface) throws SQLException
    {
        return null;
    }

    //-----------------------------------------------------------------------
    // Internal Methods

    // The exception thrown by the methods this driver does not support.
    protected SQLException notSupported()
    {
        // A new exception is built on each call. SQLState 0A000 is the SQL standard class for a
        // feature that is not supported.
        return new SQLException("This method is not supported yet...", "0A000");
    }

    // Returns the value of a column as a number, null for SQL NULL.
    protected BigDecimal getNumber(int p_columnIndex) throws SQLException
    {
        String value = getString(p_columnIndex);
        try
        {
            // The text is trimmed before parsing, so " 5 " gives 5 and "1E+3" gives 1E+3. Text
            // like "1,000" fails and becomes the SQLException below.
            return (value == null) ? null : new BigDecimal(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new SQLException("The value '" + value + "' is not a number.", "22000");
        }
    }

    // Returns the text of a column: for a binary data column (B) the text stored under its key.
    protected String getText(int p_columnIndex) throws SQLException
    {
        String value = getString(p_columnIndex);
        // getString runs first, so the index is already checked and SQL NULL stays null without a
        // call to the connection.
        if (value != null && _statement.getTargetType(p_columnIndex - 1) == 'B')
        {
            // A B column holds a key, which the connection turns into the stored text.
            value = _statement.getDatabaseConnection().getStringFromBlob(value);
        }
        return value;
    }

    /**
     * Converts a date (M-D-YYYY) or a time (H:M[:S]), read in the calendar's time zone, or a
     * datetime (seconds since 2001-01-01 00:00 UTC) into milliseconds since 1970.
     */
    protected long getMilliseconds(String p_value, Calendar p_calendar) throws SQLException
    {
        String value = p_value.trim();
        try
        {
            // The caller's calendar is cloned, so its fields are left untouched, while its time
            // zone and leniency carry over.
            Calendar calendar = (p_calendar == null) ? Calendar.getInstance() : (Calendar) p_calendar.clone();
            // clear() drops every field but keeps the zone, so fields not set below, such as the
            // milliseconds, the time of day for a date, or the date for a time, fall back to their
            // defaults.
            calendar.clear();
            // The search starts at index 1, so a leading minus sign on a negative datetime number
            // is not taken for a date separator: "-3600" falls through to the number path.
            if (value.indexOf('-', 1) != -1)
            {
                String[] parts = value.split("-");
                // Parts are month, day and year, and Calendar months count from 0, hence the - 1.
                // Fewer than three parts throws ArrayIndexOutOfBoundsException, which the catch
                // below turns into SQLException. A lenient calendar rolls month 13 into January of
                // the next year.
                calendar.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[0]) - 1,
                    Integer.parseInt(parts[1]));
                return calendar.getTimeInMillis();
            }
            if (value.indexOf(':') != -1)
            {
                String[] parts = value.split(":");
                // The time is placed on the first day of 1970 in the calendar's zone. Seconds may
                // carry a fraction, which is cut off: "10:15:30.75" keeps 30 seconds and zero
                // milliseconds.
                calendar.set(1970, Calendar.JANUARY, 1, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    (parts.length > 2) ? (int) Double.parseDouble(parts[2]) : 0);
                return calendar.getTimeInMillis();
            }
            // Whole seconds go through OB_Database; the fraction is added as milliseconds.
            long milliseconds = Math.round(Double.parseDouble(value) * 1000);
            // Java's division and remainder both round toward zero, so negative values split
            // consistently: "-1.5" becomes -1500 ms, split into -1 whole seconds and -500 ms.
            // "12.3456" rounds to 12346 ms, split into 12 seconds and 346 ms.
            return OB_Database.getNumberOfMilliseconds(milliseconds / 1000) + milliseconds % 1000;
        }
        catch (RuntimeException e)
        {
            // RuntimeException covers the NumberFormatException and ArrayIndexOutOfBoundsException
            // from parsing, and the IllegalArgumentException that a non-lenient calendar throws
            // for out-of-range fields.
            throw new SQLException("The value '" + p_value + "' is not a date or a time.", "22000");
        }
    }
}
