package com.solsavia.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class implements java.sql.ResultSetMetaData.
 *
 * It describes the columns of the last result of a statement, from the
 * titles, tables, column types and precisions sent by the server.
 *
 * @see ObResultSet
 */
public class ObResultSetMetaData implements ResultSetMetaData
{
    // The statement that holds the result.
    protected ObStatement _statement;

    /**
     * @param p_statement the statement holding the result.
     */
    ObResultSetMetaData(ObStatement p_statement)
    {
        _statement = p_statement;
    }

    public int getColumnCount() throws SQLException
    {
        return _statement.getColumnsReturned();
    }

    public String getColumnName(int p_column) throws SQLException
    {
        return _statement.getColumnName(checkColumn(p_column));
    }

    public String getColumnLabel(int p_column) throws SQLException
    {
        return getColumnName(p_column);
    }

    public String getTableName(int p_column) throws SQLException
    {
        return _statement.getTableName(checkColumn(p_column));
    }

    public String getSchemaName(int p_column) throws SQLException
    {
        return "";
    }

    public String getCatalogName(int p_column) throws SQLException
    {
        return "";
    }

    /**
     * @return the java.sql.Types value of the column type.
     */
    public int getColumnType(int p_column) throws SQLException
    {
        switch (getTypeLetter(p_column))
        {
            case 'I': return Types.INTEGER;
            case 'L': return Types.BIGINT;
            case 'F': return Types.DOUBLE;
            case 'M': return Types.DECIMAL;
            case 'D': return Types.DATE;
            case 'T': return Types.TIME;
            case 'S': return Types.TIMESTAMP;
            case 'B': return Types.BLOB;
            default:  return Types.VARCHAR;
        }
    }

    /**
     * @return the server's name of the column type.
     */
    public String getColumnTypeName(int p_column) throws SQLException
    {
        switch (getTypeLetter(p_column))
        {
            case 'I': return "int";
            case 'L': return "long";
            case 'F': return "float";
            case 'M': return "money";
            case 'D': return "date";
            case 'T': return "time";
            case 'S': return "datetime";
            case 'B': return "object";
            default:  return "char";
        }
    }

    /**
     * @return the name of the class that ResultSet.getObject returns for the column.
     */
    public String getColumnClassName(int p_column) throws SQLException
    {
        switch (getTypeLetter(p_column))
        {
            case 'I': return Integer.class.getName();
            case 'L': return Long.class.getName();
            case 'F': return Double.class.getName();
            case 'M': return java.math.BigDecimal.class.getName();
            case 'D': return java.sql.Date.class.getName();
            case 'T': return java.sql.Time.class.getName();
            case 'S': return java.sql.Timestamp.class.getName();
            case 'B': return ObBlob.class.getName();
            default:  return String.class.getName();
        }
    }

    /**
     * @return the widest value of the column in the chunk being read.
     */
    public int getColumnDisplaySize(int p_column) throws SQLException
    {
        int column = checkColumn(p_column);
        _statement._ob_estimateColumnWidths();
        return _statement.getColumnWidth(column);
    }

    /**
     * @return the precision sent by the server, 0 when it sent none.
     */
    public int getPrecision(int p_column) throws SQLException
    {
        int column = checkColumn(p_column);
        int result = 0;
        if (_statement.getColumnPrecisions() != null && column < _statement.getColumnPrecisions().size())
        {
            try
            {
                result = Integer.parseInt(((String) _statement.getColumnPrecisions().elementAt(column)).trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return result;
    }

    public int getScale(int p_column) throws SQLException
    {
        return 0;
    }

    public boolean isCurrency(int p_column) throws SQLException
    {
        return getTypeLetter(p_column) == 'M';
    }

    public boolean isSigned(int p_column) throws SQLException
    {
        return "ILFM".indexOf(getTypeLetter(p_column)) != -1;
    }

    public boolean isCaseSensitive(int p_column) throws SQLException
    {
        return getColumnType(p_column) == Types.VARCHAR;
    }

    public boolean isAutoIncrement(int p_column) throws SQLException
    {
        return false;
    }

    public boolean isSearchable(int p_column) throws SQLException
    {
        return true;
    }

    public int isNullable(int p_column) throws SQLException
    {
        return ResultSetMetaData.columnNullableUnknown;
    }

    public boolean isReadOnly(int p_column) throws SQLException
    {
        return false;
    }

    public boolean isWritable(int p_column) throws SQLException
    {
        return true;
    }

    public boolean isDefinitelyWritable(int p_column) throws SQLException
    {
        return false;
    }

    public boolean isWrapperFor(Class<?> p_interface) throws SQLException
    {
        return false;
    }

    public <T> T unwrap(Class<T> p_interface) throws SQLException
    {
        return null;
    }

    // Returns the 0-based index of a column, the first column is 1.
    protected int checkColumn(int p_column) throws SQLException
    {
        return checkColumn(_statement, p_column);
    }

    // Returns the 0-based index of a column of the statement's result, the first column is 1.
    static int checkColumn(ObStatement p_statement, int p_column) throws SQLException
    {
        if (p_column < 1 || p_column > p_statement.getColumnsReturned())
        {
            throw new SQLException("The column index is out of range (index = " + p_column + ")", "07009");
        }
        return p_column - 1;
    }

    // Returns the column type letter sent by the server.
    protected char getTypeLetter(int p_column) throws SQLException
    {
        return _statement.getTargetType(checkColumn(p_column));
    }
}
