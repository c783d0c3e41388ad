/*
 * Gives the driver a CallableStatement by reusing the prepared-statement machinery it extends.
 * Index-based IN parameters and execution come from the superclass unchanged, because this class
 * overrides none of them and keeps no state of its own. The CallableStatement methods it does
 * declare cover OUT parameters, reading results back and setting parameters by name. Every one of
 * them but wasNull builds its exception through notSupported, so such calls fail at once.
 */
package com.solsavia.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * This class implements java.sql.CallableStatement.
 *
 * The IN parameters, set by index, and the execution are those of
 * ObPreparedStatement. OUT parameters and named parameters are not
 * supported: their methods throw an SQLException.
 *
 * @see ObPreparedStatement
 *
 */
public class ObCallableStatement extends ObPreparedStatement implements CallableStatement {

    /**
     * Contructor: create a new object and split the call in pieces ( around the ? ).
     *
     * @param p_connection the parent connection of the call.
     * @param p_sql the SQL command.
     * @param p_resultSetType the type of the resultset asked.
     * @param p_resultSetConcurrency the concurrency of the resultset asked.
     *
     */
    ObCallableStatement(ObConnection p_connection, String p_sql, int p_resultSetType, int p_resultSetConcurrency) {
		// The SQL and the result set type and concurrency are all handed to ObPreparedStatement;
		// the call itself adds no fields or checks.
		super(p_connection, p_sql, p_resultSetType, p_resultSetConcurrency);
    }

    // The exception thrown by the OUT and named parameter methods.
    private SQLException notSupported() {
		// The SQLState 0A000 is the standard class for a feature that is not supported, so callers
		// can tell this apart from a database error. The exception is returned rather than thrown,
		// which lets each method write "throw notSupported()". The compiler then needs no return
		// value in the non-void getters. A new object per call gives a stack trace that starts at
		// the method the caller used.
		return new SQLException("This method is not supported yet...", "0A000");
    }

    // OUT parameters and named parameters are not supported.

    public void registerOutParameter(int p_parameterIndex, int p_sqlType) throws SQLException
    { throw notSupported(); }

    /**
     * Registering an OUT parameter fails before execution, so a call that needs output values
     * stops here rather than after running on the server.
     */
    public void registerOutParameter(int p_parameterIndex, int p_sqlType, int p_scale) throws SQLException
    { throw notSupported(); }

    /**
     * Returns false without looking at any state; every typed getter here throws, so there is
     * never a read value for this to report on.
     */
    public boolean wasNull() throws SQLException
    { return false; }

    /**
     * The index-based getters, from here through getTimestamp with a Calendar, read OUT values and
     * all throw. This includes getString, getInt and getObject. Reading query results goes through
     * a ResultSet instead, as the superclass's execution returns them.
     */
    public String getString(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public boolean getBoolean(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public byte getByte(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public short getShort(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public int getInt(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public long getLong(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public float getFloat(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public double getDouble(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    /**
     * Both BigDecimal getters throw, the deprecated one with a scale and the later one without, so
     * neither path returns a rounded value.
     */
    public BigDecimal getBigDecimal(int p_parameterIndex, int p_scale) throws SQLException
    { throw notSupported(); }

    public byte[] getBytes(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public Date getDate(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public Time getTime(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public Timestamp getTimestamp(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public Object getObject(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public BigDecimal getBigDecimal(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    /**
     * The type map argument is not consulted, since the method throws before doing anything with
     * it.
     */
    public Object getObject(int p_parameterIndex, Map<String, Class<?>> p_map) throws SQLException
    { throw notSupported(); }

    public Ref getRef(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public Blob getBlob(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public Clob getClob(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public Array getArray(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    /**
     * The Calendar variants throw like the plain ones, so no time zone conversion is ever applied
     * to an output value.
     */
    public Date getDate(int p_parameterIndex, Calendar p_calendar) throws SQLException
    { throw notSupported(); }

    public Time getTime(int p_parameterIndex, Calendar p_calendar) throws SQLException
    { throw notSupported(); }

    public Timestamp getTimestamp(int p_parameterIndex, Calendar p_calendar) throws SQLException
    { throw notSupported(); }

    /**
     * This third registerOutParameter form, taking a user-defined type name, fails the same way as
     * the two numeric forms above.
     */
    public void registerOutParameter(int p_parameterIndex, int p_sqlType, String p_typeName) throws SQLException
    { throw notSupported(); }

    /**
     * The three name-based registerOutParameter overloads match their index-based twins and throw
     * the same SQLState.
     */
    public void registerOutParameter(String p_parameterName, int p_sqlType) throws SQLException
    { throw notSupported(); }

    public void registerOutParameter(String p_parameterName, int p_sqlType, int p_scale) throws SQLException
    { throw notSupported(); }

    public void registerOutParameter(String p_parameterName, int p_sqlType, String p_typeName) throws SQLException
    { throw notSupported(); }

    /**
     * URL output values are refused here, and so is the named setURL below.
     */
    public URL getURL(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    /**
     * The named setters start here. Java picks the overload from the first argument's type: a
     * String name lands in these throwing methods, while an int index resolves to the inherited
     * ObPreparedStatement setter. For example, setInt("moons", 2) throws, but setInt(2, 2) sets
     * the second parameter through the superclass.
     */
    public void setURL(String p_parameterName, URL p_url) throws SQLException
    { throw notSupported(); }

    public void setNull(String p_parameterName, int p_sqlType) throws SQLException
    { throw notSupported(); }

    public void setBoolean(String p_parameterName, boolean p_boolean) throws SQLException
    { throw notSupported(); }

    public void setByte(String p_parameterName, byte p_byte) throws SQLException
    { throw notSupported(); }

    public void setShort(String p_parameterName, short p_short) throws SQLException
    { throw notSupported(); }

    public void setInt(String p_parameterName, int p_int) throws SQLException
    { throw notSupported(); }

    /**
     * The long argument keeps its name p_length as declared, but it carries the value to bind, and
     * it is dropped when the method throws.
     */
    public void setLong(String p_parameterName, long p_length) throws SQLException
    { throw notSupported(); }

    public void setFloat(String p_parameterName, float p_float) throws SQLException
    { throw notSupported(); }

    public void setDouble(String p_parameterName, double p_double) throws SQLException
    { throw notSupported(); }

    public void setBigDecimal(String p_parameterName, BigDecimal p_bigDecimal) throws SQLException
    { throw notSupported(); }

    public void setString(String p_parameterName, String p_string) throws SQLException
    { throw notSupported(); }

    public void setBytes(String p_parameterName, byte[] p_bytes) throws SQLException
    { throw notSupported(); }

    public void setDate(String p_parameterName, Date p_date) throws SQLException
    { throw notSupported(); }

    public void setTime(String p_parameterName, Time p_time) throws SQLException
    { throw notSupported(); }

    public void setTimestamp(String p_parameterName, Timestamp p_timestamp) throws SQLException
    { throw notSupported(); }

    /**
     * Both the int-length stream setters here and the long-length ones further down throw. The
     * caller's stream is not read or closed by these methods.
     */
    public void setAsciiStream(String p_parameterName, InputStream p_inputStream, int p_length) throws SQLException
    { throw notSupported(); }

    public void setBinaryStream(String p_parameterName, InputStream p_inputStream, int p_length) throws SQLException
    { throw notSupported(); }

    /**
     * The three named setObject overloads, with a type and scale, a type, or neither, all throw
     * before any conversion of the object.
     */
    public void setObject(String p_parameterName, Object p_object, int p_sqlType, int p_scale) throws SQLException
    { throw notSupported(); }

    public void setObject(String p_parameterName, Object p_object, int p_sqlType) throws SQLException
    { throw notSupported(); }

    public void setObject(String p_parameterName, Object p_object) throws SQLException
    { throw notSupported(); }

    public void setCharacterStream(String p_parameterName, Reader p_reader, int p_length) throws SQLException
    { throw notSupported(); }

    /**
     * The named Calendar setters for date, time and timestamp throw, so the Calendar is never used
     * to shift the value.
     */
    public void setDate(String p_parameterName, Date p_date, Calendar p_calendar) throws SQLException
    { throw notSupported(); }

    public void setTime(String p_parameterName, Time p_time, Calendar p_calendar) throws SQLException
    { throw notSupported(); }

    public void setTimestamp(String p_parameterName, Timestamp p_timestamp, Calendar p_calendar) throws SQLException
    { throw notSupported(); }

    public void setNull(String p_parameterName, int p_sqlType, String p_typeName) throws SQLException
    { throw notSupported(); }

    /**
     * The named getters from here to getURL mirror the index-based ones above. Each throws, so a
     * column name never reaches a lookup.
     */
    public String getString(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public boolean getBoolean(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public byte getByte(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public short getShort(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public int getInt(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public long getLong(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public float getFloat(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public double getDouble(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public byte[] getBytes(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Date getDate(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Time getTime(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Timestamp getTimestamp(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Object getObject(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public BigDecimal getBigDecimal(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Object getObject(String p_parameterName, Map<String, Class<?>> p_map) throws SQLException
    { throw notSupported(); }

    public Ref getRef(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Blob getBlob(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Clob getClob(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Array getArray(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Date getDate(String p_parameterName, Calendar p_calendar) throws SQLException
    { throw notSupported(); }

    public Time getTime(String p_parameterName, Calendar p_calendar) throws SQLException
    { throw notSupported(); }

    public Timestamp getTimestamp(String p_parameterName, Calendar p_calendar) throws SQLException
    { throw notSupported(); }

    public URL getURL(String p_parameterName) throws SQLException
    { throw notSupported(); }

    /**
     * RowId access fails by index and by name. This matches the metadata class reporting that row
     * ids are not supported.
     */
    public RowId getRowId(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public RowId getRowId(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public void setRowId(String p_parameterName, RowId p_rowId) throws SQLException
    { throw notSupported(); }

    /**
     * The national character setters, named setNString, setNCharacterStream and setNClob, are
     * refused like the other named setters.
     */
    public void setNString(String p_parameterName, String p_string) throws SQLException
    { throw notSupported(); }

    public void setNCharacterStream(String p_parameterName, Reader p_reader, long p_length) throws SQLException
    { throw notSupported(); }

    public void setNClob(String p_parameterName, NClob p_nClob) throws SQLException
    { throw notSupported(); }

    public void setClob(String p_parameterName, Reader p_reader, long p_length) throws SQLException
    { throw notSupported(); }

    public void setBlob(String p_parameterName, InputStream p_inputStream, long p_length) throws SQLException
    { throw notSupported(); }

    public void setNClob(String p_parameterName, Reader p_reader, long p_length) throws SQLException
    { throw notSupported(); }

    /**
     * NClob output can't be read by index or name.
     */
    public NClob getNClob(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public NClob getNClob(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public void setSQLXML(String p_parameterName, SQLXML p_xml) throws SQLException
    { throw notSupported(); }

    /**
     * SQLXML output is refused by index and by name, and so is the named setSQLXML above.
     */
    public SQLXML getSQLXML(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public SQLXML getSQLXML(String p_parameterName) throws SQLException
    { throw notSupported(); }

    /**
     * The getNString forms throw just as getString does.
     */
    public String getNString(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public String getNString(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public Reader getNCharacterStream(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public Reader getNCharacterStream(String p_parameterName) throws SQLException
    { throw notSupported(); }

    /**
     * Character stream output is refused in both forms. No Reader is ever created, so the caller
     * has nothing to close.
     */
    public Reader getCharacterStream(int p_parameterIndex) throws SQLException
    { throw notSupported(); }

    public Reader getCharacterStream(String p_parameterName) throws SQLException
    { throw notSupported(); }

    public void setBlob(String p_parameterName, Blob p_blob) throws SQLException
    { throw notSupported(); }

    public void setClob(String p_parameterName, Clob p_clob) throws SQLException
    { throw notSupported(); }

    public void setAsciiStream(String p_parameterName, InputStream p_inputStream, long p_length) throws SQLException
    { throw notSupported(); }

    public void setBinaryStream(String p_parameterName, InputStream p_inputStream, long p_length) throws SQLException
    { throw notSupported(); }

    public void setCharacterStream(String p_parameterName, Reader p_reader, long p_length) throws SQLException
    { throw notSupported(); }

    /**
     * The setters without a length argument, from here to setNClob, throw like the versions that
     * take a length.
     */
    public void setAsciiStream(String p_parameterName, InputStream p_inputStream) throws SQLException
    { throw notSupported(); }

    public void setBinaryStream(String p_parameterName, InputStream p_inputStream) throws SQLException
    { throw notSupported(); }

    public void setCharacterStream(String p_parameterName, Reader p_reader) throws SQLException
    { throw notSupported(); }

    public void setNCharacterStream(String p_parameterName, Reader p_reader) throws SQLException
    { throw notSupported(); }

    public void setClob(String p_parameterName, Reader p_reader) throws SQLException
    { throw notSupported(); }

    public void setBlob(String p_parameterName, InputStream p_inputStream) throws SQLException
    { throw notSupported(); }

    public void setNClob(String p_parameterName, Reader p_reader) throws SQLException
    { throw notSupported(); }

    /**
     * The typed getObject overloads accept any Class token and throw before it is used. That
     * leaves no conversion to a generic type T to go wrong.
     */
    public <T> T getObject(int p_parameterIndex, Class<T> p_class) throws SQLException
    { throw notSupported(); }

    public <T> T getObject(String p_parameterName, Class<T> p_class) throws SQLException
    { throw notSupported(); }
}
