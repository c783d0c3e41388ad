package com.solsavia.jdbc;

import com.solsavia.net.OB_Database;
import com.solsavia.util.OB_EncodingUtilities;
import com.solsavia.util.OB_Vector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * This class implements java.sql.PreparedStatement.
 *
 * This class implements  java.sql.PreparedStatement to
 * offer reliable and convenient management of the SQL statements.
 * It is used mostly to deal with the conversion between the Java native
 * types and the SQL native types.
 *
 * @see ObStatement
 *
 */
public class ObPreparedStatement extends ObStatement implements PreparedStatement {


    // Pieces of the query: fixed SQL parts alternating with the parameter values.
    protected OB_Vector _preparedSQL;

    // Hints about sending preferences for Blob and Clob
    // This vector remember how to send the data for each parameters
    // Possible values: null => default
    //                  B => Binary
    //                  T => Text
    //                  @ => Mix ( logic between Binary and Text )
    protected OB_Vector _hintExternalDataType;

    /**
     * This counts only ? found outside quoted literals. It is the highest index that
     * checkParameterIndexValidity accepts.
     */
    protected int _numberOfParameters = 0; // Total number of "?"

    /**
     * The buffer grows to fit the longest escaped value and is never shrunk.
     */
    protected byte[] _byteArray; // reusable buffer used to build escaped string values

    /**
     * This stays null until a date or time setter is called without a calendar.
     */
    protected Calendar _calendar;

    // String buffer used for internal computation
    protected StringBuffer _stringBuffer;

    // Calls the method BigDecimal.toPlainString when there is support, using
    // reflection, to avoid having to do different compilations using different versions of the JDK
    private static Method _toPlainStringMethod;

    static {
		try {
			// A null parameter list means the no-argument overload is looked up. The field stays
			// null when the method does not exist, and setNumberAsString checks for that.
			_toPlainStringMethod = BigDecimal.class.getMethod("toPlainString", null);
		} catch (NoSuchMethodException e) {
		}
    }

    /**
     * Contructor: create a new object and split the query in pieces ( around the ? ).
     *
     * @param p_connection the parent connection of the query.
     * @param p_sql the SQL command.
     * @param p_resultSetType the type of the resultset asked.
     * @param p_resultSetConcurrency the concurrency of the resultset asked.
     *
     */
    ObPreparedStatement(ObConnection p_connection, String p_sql, int p_resultSetType, int p_resultSetConcurrency) {

		super(p_connection, p_resultSetType, p_resultSetConcurrency);
		_preparedSQL = new OB_Vector(32);
		_hintExternalDataType = new OB_Vector(16);
		_stringBuffer = new StringBuffer(256);
		_byteArray = new byte[1024];
		_calendar = null;
		setUpdateQueryState(p_sql);
		// Split the request : one array for the string and one array to store the object.
		splitQuery(p_sql);
    }

    /**
     * Executes the SQL statement in this PreparedStatement object,
     * which may be any kind of SQL statement.
     *
     * @return true if the next result is a ResultSet object; false if it is an
     * update count or there are no more results
     * @exception SQLException the assembling of the query had failed.
     *
     */
    public boolean execute() throws SQLException {
		// The current slot values are sent as they are, and a slot that was never set is still
		// null.
		return ( execute(_preparedSQL) );
    }

    /**
     * Execute a query that returns a result set.
     *
     * @return a ResultSet with the result set.
     * @exception SQLException the execution of the query failed.
     *
     */
    public ResultSet executeQuery() throws SQLException {
		// The statement has already run when this is thrown, so its effects on the server are not
		// undone.
		if ( ! execute(_preparedSQL)) {
			throw new SQLException("Non-query sent to executeQuery().", "2A000");
		}
		return ( _resultSet );
    }

    /**
     * Execute an update query.
     *
     * @return the number of rows affected by this SQL statement.
     * @exception SQLException the execution of the query failed.
     *
     */
    public int executeUpdate() throws SQLException {
		// The statement has already run when this is thrown.
		if (execute(_preparedSQL)) {
			throw new SQLException("Query sent to executeUpdate().", "2A000");
		}

		return ( _rowsAffected );
    }

    /**
     * Set the parameter to SQL NULL.
     *
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @param p_sqlType the java.sql.Types name of the null parameter.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setNull(int p_parameterIndex, int p_sqlType) throws SQLException {
		checkParameterIndexValidity(p_parameterIndex);
		// The literal text NULL is stored. The SQL type argument is not used.
		_preparedSQL.setElementAt("NULL", 2 * p_parameterIndex);
    }

    /**
     * Sets a parameter of type boolean with a boolean value.
     *
     * @param p_boolean parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setBoolean(int p_parameterIndex, boolean p_boolean) throws SQLException {
		checkParameterIndexValidity(p_parameterIndex);
		// Booleans are sent as the digits 1 and 0.
		_preparedSQL.setElementAt((p_boolean ? "1" : "0"), 2 * p_parameterIndex);
    }

    /**
     * Sets a parameter of type byte with a byte value.
     *
     * @param p_byte parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setByte(int p_parameterIndex, byte p_byte) throws SQLException {
		checkParameterIndexValidity(p_parameterIndex);
		_preparedSQL.setElementAt(Byte.toString(p_byte), 2 * p_parameterIndex);
    }

    /**
     * Sets a parameter of type short with a short value.
     *
     * @param p_short parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setShort(int p_parameterIndex, short p_short) throws SQLException {
		checkParameterIndexValidity(p_parameterIndex);
		_preparedSQL.setElementAt(Short.toString(p_short), 2 * p_parameterIndex);
    }

    /**
     * Sets a parameter of type integer with an integer value.
     *
     * @param p_int parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setInt(int p_parameterIndex, int p_int) throws SQLException {
		checkParameterIndexValidity(p_parameterIndex);
		_preparedSQL.setElementAt(Integer.toString(p_int), 2 * p_parameterIndex);
    }

    /**
     * Sets a parameter of type long with a long value.
     *
     * @param p_long parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setLong(int p_parameterIndex, long p_long) throws SQLException {
		checkParameterIndexValidity(p_parameterIndex);
		_preparedSQL.setElementAt(Long.toString(p_long), 2 * p_parameterIndex);
    }

    /**
     * Sets a parameter of type float with a float value.
     * The value is sent as a double.
     *
     * @param p_float parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setFloat(int p_parameterIndex, float p_float) throws SQLException {
		// Widening keeps the float's binary value. 0.1f is stored as "0.10000000149011612".
		setDouble(p_parameterIndex, p_float);
    }

    /**
     * Sets a parameter of type double with a double value.
     *
     * @param p_double parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setDouble(int p_parameterIndex, double p_double) throws SQLException {
		checkParameterIndexValidity(p_parameterIndex);

		// The double is sent as a string; exponent notation is expanded by setNumberAsString.
		String doubleAsString = Double.toString(p_double);
		setNumberAsString(p_parameterIndex, doubleAsString);
    }

    /**
     * Sets a parameter of type BigDecimal with a BigDecimal value.
     *
     * @param p_bigdecimal parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setBigDecimal(int p_parameterIndex, BigDecimal p_bigdecimal) throws SQLException {
		if ( p_bigdecimal == null) {
			setNull(p_parameterIndex, Types.CHAR);
		} else {
			checkParameterIndexValidity(p_parameterIndex);
			// BigDecimal.toString can use exponent form, for example "1E+3", which is expanded to
			// "1000".
			setNumberAsString(p_parameterIndex, p_bigdecimal.toString(), p_bigdecimal);
		}
    }

    /**
     * Sets a parameter of type String with a String value.
     *
     * @param p_string parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */

    public void setString(int p_parameterIndex, String p_string) throws SQLException {
		if (p_string == null) {
			// It is legal to call setXXX(NULL) and this should set
			// the specific field to NULL.
			setNull(p_parameterIndex, Types.CHAR);
		} else {
            checkParameterIndexValidity(p_parameterIndex);
			Object hintObject = _hintExternalDataType.elementAt(p_parameterIndex - 1); // to obtain the hintObject
		    // A null hint maps to ' ', which goes to the default branch. Any character other than
		    // T, @ or B also goes there.
		    switch ( hintObject == null ? ' ' : ((String)hintObject).charAt(0)) {
		        default:
			        try {
						switch (_encodingType) {
							case OB_EncodingUtilities.NonLossyASCIIEncoding:
								// If we have explicitly decided to use UNICODE_ASCII then apply it here
								_preparedSQL.setElementAt(toQuotedNonLossyASCII(p_string), 2 * p_parameterIndex);
								break;
							default:
								// send as an array of bytes
								// but in this case we escape them ourself...
								// default to use the encoding passed by the driver...
								byte[] originalArray = p_string.getBytes(_encodingName);
								int originalArrayLength = originalArray.length;
								byte oneByte;
								int cursorIndex = 1;
								// In the worst case we can have maxLength = originalArrayLength * 2
								// Moreover we add cursorIndex = 1 to compensate the initial quote,
								// and we add another 1 to compensate the quote at the end.
								int maxPossibleLength = ( 2 * originalArrayLength + 2 );
								// The shared buffer only grows and is never shrunk, so a long
								// value keeps it large for later calls.
								if (maxPossibleLength > _byteArray.length) {
									_byteArray = new byte[maxPossibleLength];
								}
								_byteArray[0] = (byte)'\'';
								for (int i = 0; i < originalArrayLength; i++) {
									// escape single quotes and backslashes
									oneByte = originalArray[i];
									// Escaping is done on the encoded bytes. Only single quote and
									// backslash bytes get a backslash in front.
									if ( oneByte == (byte)'\'' || oneByte == (byte)'\\' ) {
										_byteArray[cursorIndex++] = (byte)'\\';
									} // endif quote
									_byteArray[cursorIndex++] = oneByte;
								} // end for
								_byteArray[cursorIndex++] = (byte)'\'';
								// The slot gets its own copy sized exactly to cursorIndex, because
								// _byteArray is reused by the next call. Slots can therefore hold
								// either a String or a byte[].
								originalArray = new byte[cursorIndex];
								System.arraycopy(_byteArray, 0, originalArray, 0, cursorIndex);
								_preparedSQL.setElementAt(originalArray, 2 * p_parameterIndex);
								break;
					}
		} catch (IOException anIOException) {
		        	throw new SQLException(anIOException.getMessage(), "22000");
		}
		        break;
		    case 'T':
		    	try {
		    		byte[] bytes = null;
					switch ( _encodingType ) {
						case OB_EncodingUtilities.NonLossyASCIIEncoding:
							// If they have explicitly decided to use UNICODE_ASCII then apply it here
							bytes = OB_EncodingUtilities.toNonLossyASCII(p_string).getBytes("ISO8859_1");
							break;
						default:
							// Send as an array of bytes
							bytes = p_string.getBytes(_encodingName);
							break;
					}
					// With a T hint the text is encoded like the default branch, but it goes
					// through setAsBinary. The slot then holds the quoted value returned by
					// ob_insertBinary, not the text.
					setAsBinary(p_parameterIndex, bytes);
		    		}
		    		catch ( UnsupportedEncodingException anUnsupportedEncodingException) {
		    		    throw new SQLException(anUnsupportedEncodingException.getMessage(), "22000");
		    		}
	            break;
		    case '@':
		    	try {
                    			// ISO8859_1 gives one byte per char. Chars above 255 become '?'
                    			// because of String.getBytes replacement.
                    			setAsBinary(p_parameterIndex, p_string.getBytes("ISO8859_1"));
                    		}
		    		catch ( UnsupportedEncodingException anUnsupportedEncodingException) {
		    		    throw new SQLException(anUnsupportedEncodingException.getMessage(), "22000");
		    		}
                    	break;
			case 'B':
		    	try {
                    			// With a B hint the text is sent inline as quoted hex through
                    			// setBytes, not through ob_insertBinary.
                    			setBytes(p_parameterIndex, p_string.getBytes("ISO8859_1"));
                    		}
		    		catch ( UnsupportedEncodingException anUnsupportedEncodingException) {
		    		    throw new SQLException(anUnsupportedEncodingException.getMessage(), "22000");
		    		}
                    	break;
		    } // end switch
		} // end else
    }

    /**
     * Sets a parameter of type array of byte.
     *
     * @param p_bytes array of byte to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setBytes(int p_parameterIndex, byte[] p_bytes) throws SQLException {
		if ( p_bytes == null ) {
			setNull(p_parameterIndex, Types.BINARY);
		} else {
			checkParameterIndexValidity(p_parameterIndex);
			// The slot holds the result of bytesToHex between single quotes.
			_preparedSQL.setElementAt("'" + OB_EncodingUtilities.bytesToHex(p_bytes) + "'", 2 * p_parameterIndex);
		}
    }

    /**
     * Sets a parameter of type Date with a Date value.
     *
     * @param p_date parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setDate(int p_parameterIndex, java.sql.Date p_date) throws SQLException {
		setDate(p_parameterIndex, p_date, null);
    }

    /**
     * Sets a parameter of type Time with a Time value.
     *
     * @param p_time parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setTime(int p_parameterIndex, Time p_time) throws SQLException {
		setTime(p_parameterIndex, p_time, null);
    }

    /**
     * Sets a parameter of type Timestamp with a Timestamp value.
     *
     * @param p_timestamp parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setTimestamp(int p_parameterIndex, Timestamp p_timestamp) throws SQLException {
	setTimestamp( p_parameterIndex, p_timestamp, null );
    }

    /**
     * Sets a parameter of type Date with a Date value.
     *
     * @param p_date parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setDate(int p_parameterIndex, java.sql.Date p_date, Calendar p_calendar) throws SQLException {

		if ( p_date == null) {
			setNull(p_parameterIndex, Types.CHAR);
		} else {
			int month;

			if (p_calendar == null) {
				if (_calendar == null) {
					_calendar = Calendar.getInstance();
				}
				// Without a calendar argument, one lazily created instance is shared by all date
				// and time setters of this statement.
				p_calendar = _calendar;
			}

			// The calendar's time is overwritten. This includes a calendar passed in by the
			// caller.
			p_calendar.setTime(p_date);

			// normalize month
			month = p_calendar.get(Calendar.MONTH) +1;

			// The output is month-day-year with no zero padding, and Calendar.MONTH is zero-based,
			// so January becomes 1. The text goes through setString, which checks the index and
			// applies the hint and quoting.
			setString(p_parameterIndex, month + "-" + p_calendar.get(Calendar.DATE) + "-" + p_calendar.get(Calendar.YEAR));
		}
    }

    /**
     * Sets a parameter of type Time with a Time value.
     *
     * @param p_time parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setTime(int p_parameterIndex, Time p_time, Calendar p_calendar) throws SQLException {

		if ( p_time == null) {
			setNull(p_parameterIndex, Types.CHAR);
		} else {
			if (p_calendar == null) {
				if (_calendar == null) {
					_calendar = Calendar.getInstance();
				}
				p_calendar = _calendar;
			}

			p_calendar.setTime(p_time);

			// Hour, minute and second are written with no padding, so 9, 5 and 30 become "9:5:30".
			setString(p_parameterIndex, p_calendar.get(Calendar.HOUR_OF_DAY) + ":" + p_calendar.get(Calendar.MINUTE)
					+ ":" + p_calendar.get(Calendar.SECOND));
		}
    }

    /**
     * Sets a parameter of type Timestamp with a Timestamp value.
     *
     * @param p_timestamp parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setTimestamp(int p_parameterIndex, Timestamp p_timestamp, Calendar p_calendar) throws SQLException {
		if ( p_timestamp == null) {
			setNull(p_parameterIndex, Types.CHAR);
		} else {
			checkParameterIndexValidity(p_parameterIndex);
			long l = 0;

			if ( p_calendar == null ) {
				l = p_timestamp.getTime();
			} else {
				// The calendar is set to the timestamp and read back, so l is the same instant as
				// p_timestamp.getTime().
				p_calendar.setTime(p_timestamp);
				l = p_calendar.getTime().getTime();
			}

			// seconds since 2001-01-01 00:00:00 UTC
			double seconds =  (l - OB_Database.TIME_DIFFERENCE) / 1000.0;
			// The seconds value is sent as a number through setDouble, not as quoted text.
			setDouble(p_parameterIndex, seconds);
		}
    }

    /**
     * Sets a parameter of type AsciiStream with a Ascii Stream value.
     * The stream is read as characters using the connection encoding and
     * then handled by setCharacterStream.
     *
     * @param p_inputStream parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @param p_length a positive integer representing the number of characters to read.
     *
     * @exception SQLException the index of the parameter is wrong or the encoding is not supported.
     *
     */
    public void setAsciiStream(int p_parameterIndex, InputStream p_inputStream, int p_length) throws SQLException {

		// Second parameter is the number of char we are going to read and not really the length of stream.

	try {
	  // The bytes are decoded with the connection's encoding, not as ASCII. p_length counts
	  // characters.
	  BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p_inputStream, _encodingName ));
	  setCharacterStream(p_parameterIndex, bufferedReader, p_length);
	} catch ( UnsupportedEncodingException anUnsupportedEncodingException ) {
	  // possible exceptions are
	  // UnsupportedEncodingException for unknown encoding
	        throw new SQLException(anUnsupportedEncodingException.getMessage(), "22000");
	}
    }

    /**
     * Sets a parameter of type BinaryStream with a Binary Stream value.
     * The stream is read into a byte array that fits the data actually read.
     *
     * @see #setBytes
     *
     * @param p_inputStream parameter to is set.
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @param p_length a positive integer representing the  content length of the Stream.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setBinaryStream(int p_parameterIndex, InputStream p_inputStream,  int p_length) throws SQLException {

		if ( p_inputStream == null) {
			setNull(p_parameterIndex, Types.CHAR);
		} else {
			Object hintObject;
			checkParameterIndexValidity(p_parameterIndex);

			hintObject = _hintExternalDataType.elementAt(p_parameterIndex - 1); // to obtain the hintObject
		    // Every hint except B stores the stream through setAsBinary. B sends it inline as hex.
		    switch ( hintObject == null ? ' ' : ((String) hintObject).charAt(0)) {
		        case ' ':
		        case '@':
		    	case 'T':
		            setAsBinary(p_parameterIndex, p_inputStream, p_length); // to set the stream as binary.
					break;
                case 'B':
                    // The B path reads the stream directly, so an exhausted stream reaches
                    // setBytes as null and becomes NULL.
                    byte[] bytes = getBytesFromInputStream(p_inputStream, p_length);
                    setBytes(p_parameterIndex, bytes);
                    break;
            }
		}
    }

    /**
     * Clear the parameter list by putting null in every parameter slot.
     *
     * @exception SQLException a sql problem occured.
     */
    public void clearParameters() throws SQLException {

	// Parameter n sits at index 2n, for n from 1 to the number of "?".
	for (int i = 1; i <= _numberOfParameters; i++) {
	    _preparedSQL.setElementAt(null, 2 * i);
	}
    }

    /**
     * Set the value of a java object into the prepared statement.
     * This version picks the best SQL type depending on the type of the object passed.
     *
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @param p_object parameter to set.
     * @exception SQLException the type is not recognized or recognizable or the index is wrong.
     *
     */
    public void setObject(int p_parameterIndex, Object p_object) throws SQLException {
		// A class not listed below leaves Types.NULL. The value is non-null, so it reaches the
		// default branch and is sent as toString().
		int targetSqlType = Types.NULL;
		if (p_object == null ) {
			targetSqlType = Types.NULL;
		} else if (p_object instanceof Boolean) {
			targetSqlType = Types.BIT;
		} else if (p_object instanceof Byte) {
			targetSqlType = Types.TINYINT;
		} else if (p_object instanceof Short) {
			targetSqlType = Types.SMALLINT;
		} else if (p_object instanceof Integer) {
			targetSqlType = Types.INTEGER;
		} else if (p_object instanceof Long) {
			targetSqlType = Types.BIGINT;
		} else if (p_object instanceof Float) {
			targetSqlType = Types.REAL;
		} else if (p_object instanceof Double) {
			targetSqlType = Types.FLOAT;
		} else if (p_object instanceof BigDecimal) {
			targetSqlType = Types.DECIMAL;
		} else if (p_object instanceof String) {
			targetSqlType = Types.CHAR;
		} else if (p_object instanceof java.sql.Date) {
			targetSqlType = Types.DATE;
		} else if (p_object instanceof Time) {
			targetSqlType = Types.TIME;
		} else if (p_object instanceof Timestamp) {
			targetSqlType = Types.TIMESTAMP;
		} else if (p_object instanceof byte[]) {
			targetSqlType = Types.BINARY;
		} else if (p_object instanceof InputStream) {
			// A stream is later sized with available(), so only the bytes available at that moment
			// are read.
			targetSqlType = Types.LONGVARBINARY;
		} else if (p_object instanceof Reader) {
			// A Reader is read to its end through setCharacterStream(int, Reader).
			targetSqlType = Types.CLOB;
		} else if (p_object instanceof Blob) {
			targetSqlType = Types.BLOB;
		} else if (p_object instanceof Clob) {
			targetSqlType = Types.CLOB;
		}
		setObject(p_parameterIndex, p_object, targetSqlType, 0);
    }

    /**
     * Set the parameter as defined by the java.sql.Type.
     *
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @param p_object parameter to set.
     * @param p_targetSqlType the sql type from java.sql.Types.
     *
     * @exception SQLException the type is not recognized or recognizable or the index is wrong.
     *
     */
    public void setObject(int p_parameterIndex, Object p_object, int p_targetSqlType) throws SQLException {
		setObject(p_parameterIndex, p_object, p_targetSqlType, 0);
    }

    /**
     * From a given object set a paramater. This version implement the most common conversion from a java object into SQL types.
     * Objects that do not fit the target type are ignored; unknown target types are sent as the object's string form.
     *
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @param p_object parameter to set.
     * @param p_targetSqlType the sql type specified by java.sql.Types.
     * @param p_scale ignored.
     * @exception SQLException the type is not recognized or recognizable or the index is wrong.
     *
     */
    public void setObject(int p_parameterIndex, Object p_object, int p_targetSqlType, int p_scale) throws SQLException {
		if ( p_object == null ) {
			setNull(p_parameterIndex, p_targetSqlType);
		} else {
			checkParameterIndexValidity(p_parameterIndex);
			switch (p_targetSqlType) {
			case Types.CHAR:
			case Types.VARCHAR:
			    setString(p_parameterIndex, p_object.toString());
			    break;
			case Types.BIT:
			    if ( p_object instanceof Boolean) {
				setBoolean(p_parameterIndex, ((Boolean) p_object).booleanValue());
			    } else if ( p_object instanceof Number || p_object instanceof BigDecimal ) {
				// Any value other than 0 is true.
				setBoolean(p_parameterIndex, ((Number) p_object).doubleValue() != 0);
			    } else if ( p_object instanceof String ) {
					// Only the first char counts. An empty string throws
					// StringIndexOutOfBoundsException.
					setBoolean(p_parameterIndex, ((String) p_object).charAt(0) == '1');
			    }
			    break;
			case Types.TINYINT:
			    if ( p_object instanceof Number) {
				// Narrowing keeps the low bits, so 300 is sent as 44.
				setByte(p_parameterIndex, (((Number) p_object).byteValue()));
			    } else if ( p_object instanceof String) {
					// Text that does not parse throws NumberFormatException, not SQLException.
					setByte(p_parameterIndex, (Byte.parseByte((String) p_object)));
			    } else if (p_object instanceof Boolean) {
					// A Boolean is sent as 1 or 0 for every numeric target type.
					setBoolean(p_parameterIndex, ((Boolean) p_object).booleanValue());
			    } else if ( p_object instanceof BigDecimal) {
					setByte(p_parameterIndex, (((BigDecimal) p_object).byteValue()));
			    }
			    break;
			case Types.SMALLINT:
			    if ( p_object instanceof Number) {
				setShort(p_parameterIndex, (((Number) p_object).shortValue()));
			    } else if ( p_object instanceof String) {
					setShort(p_parameterIndex, (Short.parseShort((String) p_object)));
			    } else if (p_object instanceof Boolean) {
					setBoolean(p_parameterIndex, ((Boolean) p_object).booleanValue());
			    } else if ( p_object instanceof BigDecimal) {
					setShort(p_parameterIndex, (((BigDecimal) p_object).shortValue()));
			    }
			    break;
			case Types.INTEGER:
			    if ( p_object instanceof Number) {
				setInt(p_parameterIndex, (((Number) p_object).intValue()));
			    } else if ( p_object instanceof String) {
					setInt(p_parameterIndex, (Integer.parseInt((String) p_object)));
			    } else if (p_object instanceof Boolean) {
					setBoolean(p_parameterIndex, ((Boolean) p_object).booleanValue());
			    } else if ( p_object instanceof BigDecimal) {
					setInt(p_parameterIndex, (((BigDecimal) p_object).intValue()));
			    }
			    break;
			case Types.BIGINT:
			    if ( p_object instanceof Number) {
				setLong(p_parameterIndex, (((Number) p_object).longValue()));
			    } else if ( p_object instanceof String) {
					setLong(p_parameterIndex, (Long.parseLong((String) p_object)));
			    } else if (p_object instanceof Boolean) {
					setBoolean(p_parameterIndex, ((Boolean) p_object).booleanValue());
			    } else if ( p_object instanceof BigDecimal) {
					setLong(p_parameterIndex, (((BigDecimal) p_object).longValue()));
			    }
			    break;
			case Types.FLOAT:
			case Types.DOUBLE:
			    if ( p_object instanceof Number) {
				setDouble(p_parameterIndex, (((Number) p_object).doubleValue()));
			    } else if ( p_object instanceof String) {
					setDouble(p_parameterIndex, (Double.valueOf((String) p_object)).doubleValue());
			    } else if (p_object instanceof Boolean) {
					setBoolean(p_parameterIndex, ((Boolean) p_object).booleanValue());
			    }
			    break;
			case Types.REAL:
			    if ( p_object instanceof Number) {
				setFloat(p_parameterIndex, (((Number) p_object).floatValue()));
			    } else if ( p_object instanceof String) {
					setFloat(p_parameterIndex, (Float.valueOf((String) p_object).floatValue()));
			    } else if (p_object instanceof Boolean) {
					setBoolean(p_parameterIndex, ((Boolean) p_object).booleanValue());
			    }
			    break;
			case Types.NUMERIC:
			case Types.DECIMAL:
			    if ( p_object instanceof BigDecimal ) {
				setBigDecimal(p_parameterIndex, (BigDecimal) p_object);
			    } else if ( p_object instanceof Number) {
				setDouble(p_parameterIndex, (((Number) p_object).doubleValue()));
			    } else if ( p_object instanceof String) {
					// The string is sent as is, without conversion through BigDecimal.
					setString(p_parameterIndex, (String)p_object);
			    } else if (p_object instanceof Boolean) {
					setBoolean(p_parameterIndex, ((Boolean) p_object).booleanValue());
			    }
			    break;
			case Types.BINARY:
			case Types.VARBINARY:
			    if ( p_object instanceof byte[] ) {
				setBytes(p_parameterIndex, (byte[]) p_object);
			    } else if ( p_object instanceof String ) {
					try {
						// ISO8859_1 maps each char to one byte. Chars above 255 become '?'.
						setBytes(p_parameterIndex, ((String) p_object).getBytes("ISO8859_1"));
					} catch ( UnsupportedEncodingException ue ) {
		        		throw new SQLException(ue.getMessage(), "22000");
					}
			    }
			    break;
			case Types.LONGVARCHAR:
			case Types.CLOB:
			    if (p_object instanceof Clob) {
							setClob(p_parameterIndex, (Clob) p_object);
			    } else if ( p_object instanceof Reader ) {
							setCharacterStream(p_parameterIndex, (Reader) p_object);
			    } else if ( p_object instanceof byte[] ) {
							// byte[] goes through setAsBinary as is, while char[] is encoded with
							// the connection's encoding.
							setAsBinary(p_parameterIndex, (byte[]) p_object);
			    } else if ( p_object instanceof char[] ) {
							setAsText(p_parameterIndex, (char[]) p_object);
			    } else if ( p_object instanceof String ) {
							// A String here is encoded with the connection's encoding, like char[].
							setAsText(p_parameterIndex, ((String) p_object).toCharArray());
			    }
			    break;
			case Types.LONGVARBINARY:
			case Types.BLOB:
			    if (p_object instanceof Blob) {
					setBlob(p_parameterIndex, (Blob) p_object);
			    } else if (p_object instanceof InputStream) {
					int size = -1;
					try {
						// available() is the length, so a stream that has more data than is
						// currently available is cut short.
						size = ((InputStream) p_object).available();
					} catch (IOException anIOException) {
					    throw new SQLException(anIOException.getMessage(), "22000");
					}
					setBinaryStream(p_parameterIndex, (InputStream) p_object, size);
			    } else if (p_object instanceof byte[]) {
					setAsBinary(p_parameterIndex, (byte[]) p_object);
			    } else if (p_object instanceof char[]) {
					setAsBinary(p_parameterIndex, (char[]) p_object);
			    } else if ( p_object instanceof String ) {
					setAsBinary(p_parameterIndex, (String) p_object);
			    }
			    break;
			case Types.DATE:
			    if ( p_object instanceof java.sql.Date) {
					setDate(p_parameterIndex, (java.sql.Date) p_object);
			    } else if ( p_object instanceof String) {
					setString(p_parameterIndex, (String) p_object);
			    } else if ( p_object instanceof Timestamp) {
					// setDate writes only month, day and year, so the time of day is dropped.
					setDate(p_parameterIndex, new java.sql.Date(((Timestamp) p_object).getTime()));
			    }
			    break;
			case Types.TIME:
			    if ( p_object instanceof Time) {
					setTime(p_parameterIndex, (Time) p_object);
			    } else if ( p_object instanceof String) {
					setString(p_parameterIndex, (String) p_object);
			    } else if ( p_object instanceof Timestamp ) {
					// setTime writes hour, minute and second; the fraction is dropped.
					setTime(p_parameterIndex, new Time(((Timestamp) p_object).getTime()));
			    }
			    break;
			case Types.TIMESTAMP:
			    if ( p_object instanceof Timestamp) {
					setTimestamp(p_parameterIndex, (Timestamp) p_object);
			    } else if ( p_object instanceof java.sql.Date ) {
					setTimestamp(p_parameterIndex, new Timestamp(((java.sql.Date) p_object).getTime()));
			    } else if ( p_object instanceof String ) {
					setString(p_parameterIndex, (String) p_object);
			    }
			    break;
			default:
			    // Target types not listed, and objects passed through setObject(Object) with an
			    // unrecognized class, are sent as toString() through setString.
			    setString(p_parameterIndex, p_object.toString());
			}
		}
    }

    /**
     * Set a parameter using an instream.
     *
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @param p_inputStream parameter to set.
     * @param p_length the length of the string to be sent.
     * @exception SQLException the index is wrong.
     * @deprecated use setCharacterStream.
     *
     */
    public void setUnicodeStream(int p_parameterIndex, InputStream p_inputStream, int p_length) throws SQLException {

		// Second parameter is the number of char we are going to read and not really the length of stream.
	setCharacterStream(p_parameterIndex, new InputStreamReader(p_inputStream), p_length);
    }

    /**
     * Adds a copy of the current parameter set to the batch.
     *
     * @exception SQLException the command batching failed.
     *
     */
    public void addBatch() throws SQLException {

		if (_listOfBatchedCommand == null) {
			_listOfBatchedCommand = new OB_Vector(12);
		}
		// This is a shallow copy of the current slots. Later setters replace elements with
		// setElementAt, so they do not change the entries already batched.
		OB_Vector preparedSQLCopy = new OB_Vector(_preparedSQL.getCapacity());
		int size = _preparedSQL.size();
		for ( int index = 0; index < size; index ++ ) {
			preparedSQLCopy.addElement(_preparedSQL.elementAt(index));
		}
		_listOfBatchedCommand.addElement(preparedSQLCopy);
    }

    /**
     * Execute a batch command.
     * Each batched command is executed as a separate update.
     *
     * @exception SQLException  a problem occured during the execution; it is reported
     * as a BatchUpdateException holding the update counts of the commands already executed.
     *
     */
    public synchronized int[] executeBatch() throws SQLException {

		// If nothing was ever batched, the result is an empty array.
		int size = (_listOfBatchedCommand == null) ? 0 : _listOfBatchedCommand.size();
		int[] result =  new int[size];
		int i = 0;
		// the current parameters come back once the batch has run
		OB_Vector currentSQL = _preparedSQL;
		try {
			for( ; i < size ; i++ ) {
				// loop inside the _listOfCommand and get each command then affect the _preparedSQL
				// with the current value and finally call the parent to perform the action
				_preparedSQL = (OB_Vector) _listOfBatchedCommand.elementAt(i);
				// executeUpdate throws if a batched command returns a result set, and that ends
				// the batch.
				int resultCount = executeUpdate();
				// negative counts are reported as SUCCESS_NO_INFO
				if ( resultCount < 0) {
					resultCount = Statement.SUCCESS_NO_INFO;
				}
				result[i] = resultCount;
			}
			return result;
		} catch ( SQLException sqle ) {
			// setup the update count
			sqle.printStackTrace();
			// i is the index of the failing command, so the exception holds the counts of the
			// commands before it. If the third command fails, it holds two counts.
			int[] exceptionArray = new int[i];
			System.arraycopy(result, 0, exceptionArray, 0, i);
		    throw new BatchUpdateException(sqle.getMessage(), sqle.getSQLState(), sqle.getErrorCode(), exceptionArray, sqle);
		} finally {
			// the batch is empty once it has run, also when a command failed
			_preparedSQL = currentSQL;
			clearBatch();
		}
    }

    /**
     * Set a parameter using a character stream.
     *
     * @param p_parameterIndex the position of the parameter to set, the first parameter is 1.
     * @param p_reader parameter to set.
     * @param p_length the length of the string to be sent.
     * @exception SQLException the index is wrong.
     *
     */
    public void setCharacterStream(int p_parameterIndex, Reader p_reader, int p_length) throws SQLException {
		if ( p_reader == null) {
			setNull(p_parameterIndex, Types.CHAR);
		} else {
			try {
				BufferedReader bufferedReader = new BufferedReader(p_reader);
				// p_length must not be negative, because new char[] throws for a negative size.
				char[] charArray = new char[p_length];
				// A read may return fewer than p_length chars, so reading goes on until p_length
				// chars or the end of the reader. Only realLength chars are sent.
				int realLength = bufferedReader.read(charArray, 0, p_length);
				for (int read = realLength; read > 0 && realLength < p_length; ) {
					read = bufferedReader.read(charArray, realLength, p_length - realLength);
					if (read > 0) realLength += read;
				}
				// An empty reader sets NULL here. The version without a length sends an empty
				// value instead.
				if ( realLength == -1) {
					// nothing read in the reader
					setNull(p_parameterIndex, Types.NULL);
				}
				else {
					checkParameterIndexValidity(p_parameterIndex);
					setAsText(p_parameterIndex, charArray, realLength);
				}
			} catch (IOException anIOException) {
	    		throw new SQLException(anIOException.getMessage(), "22000");
			}
		}
	}


    /**
     * Set a reference on another table or another field.
     * This part is not implemented yet since OPENBASE does not support reference like
     * this.
     *
     * @param p_parameterIndex the position of the parameter to affect.
     * @param p_ref the reference to set.
     * @exception SQLException always, since this is not supported.
     *
     */
    public void setRef(int p_parameterIndex, Ref p_ref) throws SQLException {
		throw new SQLException("This method is not supported yet...", "0A000");
    }

    /**
     * Set a parameter using an object implementing a blob.
     *
     * @param p_parameterIndex the position of the parameter to affect.
     * @param p_blob an object representing the content of the blob.
     * @exception SQLException the object could not be setup as a blob.
     *
     */
    public void setBlob(int p_parameterIndex, Blob p_blob) throws SQLException {
		if ( p_blob == null ) {
			setNull(p_parameterIndex, Types.CHAR);
		} else {
			// The length is cast to int, so values above Integer.MAX_VALUE wrap.
			setBinaryStream(p_parameterIndex, p_blob.getBinaryStream(), (int) p_blob.length());
		}
    }

    /**
     * Set a parameter using an object implementing a clob.
     *
     * @param p_parameterIndex the position of the parameter to affect.
     * @param p_clob an object representing the content of the clob.
     * @exception SQLException the object could not be setup as a clob.
     *
     */
    public void setClob(int p_parameterIndex, Clob p_clob) throws SQLException {
    	if ( p_clob == null ) {
			setNull(p_parameterIndex, Types.CHAR);
		} else {
			// The length is mandatory here. No other choice.
			setCharacterStream(p_parameterIndex, p_clob.getCharacterStream(), (int) p_clob.length());
		}
    }

    /**
     * Set a parameter using an array.
     * This part is not implemented yet since OPENBASE does not support reference like
     * this.
     *
     * @param p_parameterIndex the position of the parameter to affect.
     * @exception SQLException the object could not be setup as an array.
     * This is not implemented yet.
     *
     */
    public void setArray(int p_parameterIndex, Array p_array) throws SQLException {
		throw new SQLException("This method is not supported yet...", "0A000");
    }

    /**
     * Get the metadata for the current result set.
     *
     * @return a ResultSetMetaData object giving information about any result set
     * produced by this statement or its callable statement.
     * @exception SQLException the metadata could not be created.
     *
     */
    public ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData result = null;
		// This returns null until a query has produced a result set.
		if ( _resultSet != null) {
			result = _resultSet.getMetaData();
		}
		return (result);
    }

    /**
     * Set the parameter to SQL NULL.
     *
     * @param p_paramIndex the position of the parameter to set, the first parameter is 1.
     * @param sqlType the java.sql.Types name of the null parameter.
     * @param typeName an object containing the name of the type
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    public void setNull(int p_paramIndex, int sqlType, String typeName) throws SQLException {
		setNull (p_paramIndex, sqlType); // java.sql.Types version
    }

    /**
     * Set a parameter from a URL.
     * Not supported; the call is ignored.
     *
     */
    public void setURL(int parameterIndex, URL x) throws SQLException {
    }

    /**
     * Get an object that describe the parameter meta data.
     *
     * Not implemented.
     *
     * @return always null.
     * @exception SQLException error when accessing the result set.
     *
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
		return null;
    }

    /**
     * Check the validity of the parameter index.
     *
     * @param p_parameterIndex the index of the parameter to send.
     * @exception SQLException the index of the parameter is wrong.
     *
     */
    protected void checkParameterIndexValidity(int p_parameterIndex) throws SQLException {
		// Only indexes above the number of ? markers are rejected here.
		if ( p_parameterIndex > _numberOfParameters) {
			throw new SQLException("The index parameter you try to set is beyond the number of total parameters (index = " + p_parameterIndex + ")" ,
					"07009");
		}
    }

    /**
     * Split the Prepared Statement into parts.
     * splitQuery splits a SQL query into parts, basically delimited by the ? indicator.
     * The parts are loaded into an array
     * where the odd elements are the fixed parts of the query, and the
     * even elements [0, 2, ...] are the places where the client code will have to supply data.
     * The parameter elements are left empty ('null') for runtime inserts.
     * This method tries to figure out when a ? is meant to be delimiter and when it should
     * be considered to be part of the string the user is trying to send.
     */
    protected void splitQuery(String p_sql) {
		int previousPosition = 0;
		int size = p_sql.length();


		// A leading null slot comes before the first fixed part, so parameter n always sits at
		// index 2n, and the fixed text before it sits at 2n - 1. For "a = ? AND b = ?" the vector
		// is [null, "a = ", null, " AND b = ", null].
		_preparedSQL.addElement(null);

		char delimiter = 0, hintCharacter = 0;
		int endIndex = 0, nextIndex = 0;
		for( int i = 0 ; i < size ; i++ ) {

			// Check first for quotes, since these make a difference to the
			// way we should look at a ?
			// We assume that a quoted string is sent as one data item,
			// so a ? inside one really is part of the data.
			char c = p_sql.charAt(i); //get the char...

			switch (c) {
				case '\"':
				case '\'':
					// If we find a quote check for an escaped quote
					// inside.  In fact if we find and escape, skip over it


					if (i == 0 || p_sql.charAt(i - 1) != '\\') {
						if (delimiter == 0) {
							delimiter = c;
						} else if (delimiter == c) {
							// we find a matching quote. Check for an escaped one inside...
							nextIndex = i + 1;
							if ((nextIndex < size) && p_sql.charAt(nextIndex) == delimiter) {
								i = nextIndex; // Skip over the escape quote foo''bar
							} else {
								delimiter = 0; // we're back to not consuming quoted string
							} // end else
						}
					}
					break;
				case '?':
					// if we find a ? and it is not in a quoted string
					// pass the current string to the _preparedSQL
					// and continue parsing
					if (delimiter == 0) {
						// check for an hint
						hintCharacter = p_sql.charAt(i - 1);
						// B, T and @ fall through to the same code. Each of them ends the fixed
						// part one character early, so the hint letter is dropped from the SQL
						// text, and each records the hint. Any B, T or @ written right before a ?
						// is taken as a hint, even when it ends a word.
						switch (hintCharacter) {
							case 'B':
								// end this part of the query before the hint so remove B from it
								endIndex = i - 1;
							case 'T':
								// end this part of the query before the hint so remove T from it
								endIndex = i - 1;
							case '@':
								// end this part of the query before the hint so remove @ from it
								endIndex = i - 1;
									// One hint entry is added per ?, so the hint for parameter n
									// is at index n - 1. This is how setString and setBinaryStream
									// find it.
									_hintExternalDataType.addElement(Character.toString(hintCharacter));
									break;
								default:
									// means simple ?
									endIndex = i;
									// A plain ? records null, and readers of the hint treat null
									// as ' '.
									_hintExternalDataType.addElement(null);
									break;
							}
							_preparedSQL.addElement(p_sql.substring(previousPosition, endIndex));
							// Now add place for the parameterIndex
							_preparedSQL.addElement(null);
							_numberOfParameters++;
							// The next fixed part starts just after the ?, so the ? itself never
							// reaches the SQL text.
							previousPosition = i + 1; // +1 since shifting the index
						}
						break;
					default:
						// we do nothing
						break;
				}
			}
		// Now add the rest
		if ( previousPosition < size ) {
			_preparedSQL.addElement(p_sql.substring(previousPosition));
		}
    }

    // Builds a quoted UNICODE_ASCII literal, escaping single quotes and backslashes.
    private String toQuotedNonLossyASCII(String p_string) throws UnsupportedEncodingException {
		// Quotes and backslashes are appended directly with a backslash in front. Only the runs of
		// text between them go through toNonLossyASCII, so "a'b" becomes ' + conv("a") + \' +
		// conv("b") + '.
		StringBuffer buffer = new StringBuffer(p_string.length() + 2);
		buffer.append('\'');
		int start = 0;
		int length = p_string.length();
		for (int i = 0; i < length; i++) {
			char c = p_string.charAt(i);
			if (c == '\'' || c == '\\') {
				if (i > start) {
					buffer.append(OB_EncodingUtilities.toNonLossyASCII(p_string.substring(start, i)));
				}
				buffer.append('\\').append(c);
				start = i + 1;
			}
		}
		if (start < length) {
			buffer.append(OB_EncodingUtilities.toNonLossyASCII(p_string.substring(start)));
		}
		buffer.append('\'');
		return buffer.toString();
    }

    // Stores a number as a string in the parameter slot.
    // A number written with an exponent (E) is converted through BigDecimal into its plain form.
    private void setNumberAsString(int p_parameterIndex, String p_numberAsString) {
		setNumberAsString(p_parameterIndex, p_numberAsString, null);
    }
	
    private void setNumberAsString(int p_parameterIndex, String p_numberAsString, BigDecimal p_bigDecimal) {
	// if we don't have the capital E in it, don't convert
	if (p_numberAsString.indexOf('E') != -1) {
	    // if the String contains an E then convert it back and forth into BigDecimal
	    if (p_bigDecimal == null) {
		// When the caller already has the BigDecimal, it is used as is and the string is not
		// parsed again.
		p_bigDecimal = new BigDecimal(p_numberAsString);
	    }
	    if ( _toPlainStringMethod != null ) {
		try {
		    // toPlainString expands the exponent. "1.0E10" becomes "10000000000", and "1.0E-4"
		    // becomes "0.00010".
		    p_numberAsString = (String)_toPlainStringMethod.invoke(p_bigDecimal, null);
		}
		catch ( Exception e ) {
		    // If the reflective call fails, the exponent form from toString is sent unchanged.
		    p_numberAsString = p_bigDecimal.toString();
		}
	    } else {
		p_numberAsString = p_bigDecimal.toString();
	    }
	}
	_preparedSQL.setElementAt(p_numberAsString, 2 * p_parameterIndex);
    }

    /**
     * Set the content of the InputStream as a binary inside the parameter at index p_parameterIndex.
     * 
     * @param p_parameterIndex the position of the parameter to set.
     * @param p_inputStream an InputStream with the new data
     * @param p_length the length of the stream 
     * @exception SQLException reading the stream failed or the index is wrong.
     * 
     */
    private void setAsBinary(int p_parameterIndex, InputStream p_inputStream, int p_length) throws SQLException {
		byte bytes[] = getBytesFromInputStream(p_inputStream, p_length);
		// null means the stream was already at its end, so the parameter becomes NULL.
		if ( bytes != null ) {
		    setAsBinary(p_parameterIndex, bytes, bytes.length);
		} else {
	    	setNull(p_parameterIndex, Types.NULL);
		}
    }

    /**
     * Set a parameter as a binary. 
     * 
     * @param p_parameterIndex the position of the parameter to set.
     * @param p_bytes an array with the new data
     * 
     */
    private void setAsBinary(int p_parameterIndex, byte[] p_bytes) throws SQLException {
    	setAsBinary(p_parameterIndex, p_bytes, p_bytes.length); 
    }

    /**
     * Set a parameter as a binary.  
     * 
     * @param p_parameterIndex the position of the parameter to set.
     * @param p_bytes an array with the new data
     * @param p_length the number of bytes to send
     * 
     */
    private void setAsBinary(int p_parameterIndex, byte[] p_bytes, int p_length) throws SQLException {
		checkParameterIndexValidity(p_parameterIndex);
		// The index is checked before ob_insertBinary is called, so an out-of-range index fails
		// before the data reaches the connection.
		String blobIdentifier = "'" + _databaseConnection.ob_insertBinary(p_bytes, p_length) + "'";

		try {
		    // The quoted value returned by ob_insertBinary takes the slot instead of the data
		    // itself. It is stored as bytes, like the default setString path.
		    byte[] iso8859_1Bytes = blobIdentifier.getBytes("ISO8859_1");

		    _preparedSQL.setElementAt(iso8859_1Bytes, 2 * p_parameterIndex);
		} catch ( UnsupportedEncodingException undeEnc ) {
		    throw new SQLException(undeEnc.getMessage(), "22000");
		}
    }

    /**
     * Set a parameter as a binary. 
     * 
     * @param p_parameterIndex the position of the parameter to set.
     * @param p_charArray an array with the new data
     * 
     */
    private void setAsBinary(int p_parameterIndex, char[] p_charArray) throws SQLException {
    	setAsBinary(p_parameterIndex, new String(p_charArray));
    }

    /**
     * Set a parameter as a binary. 
     * 
     * @param p_parameterIndex the position of the parameter to set.
     * @param p_string a string with the new data
     * 
     */
    private void setAsBinary(int p_parameterIndex, String p_string ) throws SQLException {
		try {
			byte[] bytes = p_string.getBytes("ISO8859_1");
			setAsBinary(p_parameterIndex, bytes, bytes.length);
		} catch ( UnsupportedEncodingException undeEnc ) {
		    throw new SQLException(undeEnc.getMessage(), "22000");
		}
    }

    /**
     * Set a parameter as a text. 
     * 
     * @param p_parameterIndex the position of the parameter to set.
     * @param p_charArray an array containing the new content
     * @exception SQLException set as text failed 
     * 
     */
    private void setAsText(int p_parameterIndex, char[] p_charArray) throws SQLException {
    	setAsText(p_parameterIndex, p_charArray, p_charArray.length);
    }

    /**
     * Set a parameter as a text. 
     * 
     * @param p_parameterIndex the position of the parameter to set.
     * @param p_charArray an array containing the new content
     * @param p_length the size of the array.
     * @exception SQLException set as text failed 
     * 
     */
    private void setAsText(int p_parameterIndex, char[] p_charArray, int p_length) throws SQLException {
    	byte[] arrayOfBytes = null;
		// NonLossyASCII converts through toNonLossyASCII. Any other type uses the connection's
		// encoding name.
		switch (_encodingType) {
		case OB_EncodingUtilities.NonLossyASCIIEncoding:
		    // means to send the data as UNICODE_ASCII
		    arrayOfBytes = OB_EncodingUtilities.toNonLossyASCII(p_charArray, p_length);
		    break;
		default:
		    // send as an array of bytes
		    try {
			arrayOfBytes = (new String(p_charArray, 0, p_length)).getBytes(_encodingName);
		    } catch ( UnsupportedEncodingException anUnsupportedEncodingException ) {
			throw new SQLException(anUnsupportedEncodingException.getMessage(), "22000");
		    }
	    }
	    // Text is also passed through setAsBinary, so it is sent like binary data.
	    setAsBinary(p_parameterIndex, arrayOfBytes, arrayOfBytes.length);	
    }

    /**
     * Set a parameter from the whole content of a character stream.
     *
     * @param parameterIndex the position of the parameter.
     * @param reader a stream containing the data for the parameter
     * @exception SQLException reading the stream failed.
     *
     */
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
	CharArrayWriter charArrayWriter = new CharArrayWriter(4096);
	char[] buffer = new char[4096];
	int n = 0;

	try {
	    // The whole reader is read in 4096-char chunks until end of stream.
	    while( -1 != (n = reader.read(buffer) ) ) {
		charArrayWriter.write(buffer, 0, n);
	    }
	    // An empty reader still gives a zero-length text value, not NULL.
	    char[] text = charArrayWriter.toCharArray();
	    setAsText(parameterIndex, text, text.length);
	} catch ( IOException anIOException ) {
	    throw new SQLException(anIOException.getMessage(), "22000");
	}
    }

    /**
     * Sets a parameter from the whole content of an ascii stream, decoded with the connection
     * encoding like setAsciiStream(int, InputStream, int).
     *
     * @param p_parameterIndex the position of the parameter.
     * @param p_inputStream a stream containing the data for the parameter
     * @exception SQLException reading the stream failed or the encoding is not supported.
     *
     */
    public void setAsciiStream(int p_parameterIndex, InputStream p_inputStream) throws SQLException {
	try {
	    setCharacterStream(p_parameterIndex, new InputStreamReader(p_inputStream, _encodingName));
	} catch ( UnsupportedEncodingException anUnsupportedEncodingException ) {
	    throw new SQLException(anUnsupportedEncodingException.getMessage(), "22000");
	}
    }

    /**
     * The length is cast to int, like setBlob does.
     */
    public void setAsciiStream(int p_parameterIndex, InputStream p_inputStream, long p_length) throws SQLException {
	setAsciiStream(p_parameterIndex, p_inputStream, (int) p_length);
    }

    /**
     * Without a length, the bytes available in the stream are read, like setObject does.
     */
    public void setBinaryStream(int p_parameterIndex, InputStream p_inputStream) throws SQLException {
	setBinaryStream(p_parameterIndex, p_inputStream, -1);
    }

    public void setBinaryStream(int p_parameterIndex, InputStream p_inputStream, long p_length) throws SQLException {
	setBinaryStream(p_parameterIndex, p_inputStream, (int) p_length);
    }

    public void setBlob(int p_parameterIndex, InputStream p_inputStream) throws SQLException {
	setBinaryStream(p_parameterIndex, p_inputStream, -1);
    }

    public void setBlob(int p_parameterIndex, InputStream p_inputStream, long p_length) throws SQLException {
	setBinaryStream(p_parameterIndex, p_inputStream, (int) p_length);
    }

    public void setCharacterStream(int p_parameterIndex, Reader p_reader, long p_length) throws SQLException {
	setCharacterStream(p_parameterIndex, p_reader, (int) p_length);
    }

    public void setClob(int p_parameterIndex, Reader p_reader) throws SQLException {
	setCharacterStream(p_parameterIndex, p_reader);
    }

    public void setClob(int p_parameterIndex, Reader p_reader, long p_length) throws SQLException {
	setCharacterStream(p_parameterIndex, p_reader, (int) p_length);
    }

    public void setNCharacterStream(int p_parameterIndex, Reader p_reader) throws SQLException {
	setCharacterStream(p_parameterIndex, p_reader);
    }

    public void setNCharacterStream(int p_parameterIndex, Reader p_reader, long p_length) throws SQLException {
	setCharacterStream(p_parameterIndex, p_reader, (int) p_length);
    }

    public void setNClob(int p_parameterIndex, Reader p_reader) throws SQLException {
	setCharacterStream(p_parameterIndex, p_reader);
    }

    public void setNClob(int p_parameterIndex, Reader p_reader, long p_length) throws SQLException {
	setCharacterStream(p_parameterIndex, p_reader, (int) p_length);
    }

    public void setNClob(int p_parameterIndex, NClob p_nclob) throws SQLException {
	setClob(p_parameterIndex, p_nclob);
    }

    public void setNString(int p_parameterIndex, String p_string) throws SQLException {
	setString(p_parameterIndex, p_string);
    }

    /**
     * Not supported, like setRef.
     *
     * @exception SQLException always, since this is not supported.
     */
    public void setRowId(int p_parameterIndex, RowId p_rowId) throws SQLException {
		throw new SQLException("This method is not supported yet...", "0A000");
    }

    /**
     * Not supported, like setRef.
     *
     * @exception SQLException always, since this is not supported.
     */
    public void setSQLXML(int p_parameterIndex, SQLXML p_xml) throws SQLException {
		throw new SQLException("This method is not supported yet...", "0A000");
    }

    /**
     * A negative length means available() is used instead. Reading goes on until p_length bytes
     * or the end of the stream.
     */
    private byte[] getBytesFromInputStream(InputStream p_inputStream, int p_length) throws SQLException {
	byte[] result = null;
	BufferedInputStream bufferedInputStream = new BufferedInputStream(p_inputStream);
	try {
	    if (p_length < 0) {
		p_length = p_inputStream.available();
	    }
	    result = new byte[p_length];
	    int realLength = bufferedInputStream.read(result, 0, p_length);
	    if (realLength > 0) realLength += bufferedInputStream.readNBytes(result, realLength, p_length - realLength);
	    // A short read is trimmed. If 100 bytes are asked for and 40 are read, the result is a
	    // 40-byte array. A read at end of stream returns null. A length of 0 gives an empty array.
	    if ( realLength != p_length) {
		if ( realLength == -1) {
		    result = null;
		} else {
		    byte[] oldArray = result;
		    result = new byte[realLength];
		    System.arraycopy(oldArray, 0, result, 0, realLength);
		}
	    }
	} catch (IOException anIOException) {
	    throw new SQLException(anIOException.getMessage(), "22000");
	}
	return result;
    }
}
