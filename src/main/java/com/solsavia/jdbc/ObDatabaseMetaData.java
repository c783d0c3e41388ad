/*
 * Answers DatabaseMetaData queries for one ObConnection. A few answers are read from it each time:
 * the connection itself, its URL, its login and its read-only flag. The product name comes from
 * the URL, and version numbers come from constants on OB_Database and ObDriver. The remaining
 * capability and limit queries return fixed values, so their answers do not depend on the server.
 * Catalog queries return null rather than an empty ResultSet, so callers must test for null before
 * iterating.
 */
package com.solsavia.jdbc;

import com.solsavia.net.OB_Database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 *  This class is the DatabaseMetaData object class. It answers from what
 *  the driver itself does; the catalog queries are not supported and
 *  return null.
 *
 *  @see ObConnection
 */
public class ObDatabaseMetaData implements DatabaseMetaData
{
   /**
    * The connection described.
    */
   protected ObConnection _connection;

   /**
    * @param p_connection the connection described.
    */
   ObDatabaseMetaData(ObConnection p_connection)
   {
      // The reference is kept as given and not checked for null. Any method that reads the
      // connection would then fail with a NullPointerException.
      _connection = p_connection;
   }

   // ----------------------------------
   // the connection, product and driver
   // ----------------------------------

   public Connection getConnection() throws SQLException
   {
      // This returns the same connection object that created the metadata, not a new one, so
      // closing it closes the caller's connection.
      return _connection;
   }

   public String getURL() throws SQLException
   {
      // The URL is read from the connection at each call. Its text decides the product and driver
      // names below.
      return _connection.getURL();
   }

   public String getUserName() throws SQLException
   {
      // The name comes from the login held by the connection's database connection object, read
      // anew at each call rather than stored here.
      return _connection.getDatabaseConnection().getDatabaseLogin();
   }

   /*
    * @return the subprotocol of the connection's URL, jdbc:<name>://..., which names the product.
    */
   public String getDatabaseProductName() throws SQLException
   {
      // The product name is the subprotocol between the first two colons of the URL.
      String url = getURL();
      return url.substring(5, url.indexOf(':', 5));
   }

   /*
    * @return the version sent by the database server at login.
    */
   public String getDatabaseProductVersion() throws SQLException
   {
      // The version string is a constant from OB_Database, so it does not change with the server
      // this connection reached.
      return OB_Database.DATABASE_VERSION;
   }

   /**
    * The major and minor versions also come from OB_Database constants, not from the connection.
    */
   public int getDatabaseMajorVersion() throws SQLException
   {
      return OB_Database.DATABASE_MAJOR_VERSION;
   }

   public int getDatabaseMinorVersion() throws SQLException
   {
      return OB_Database.DATABASE_MINOR_VERSION;
   }

   public String getDriverName() throws SQLException
   {
      return getDatabaseProductName() + " JDBC driver";
   }

   public String getDriverVersion() throws SQLException
   {
      // Evaluation runs left to right, so the int meets "." first and turns into text. Majors 1
      // and 2 give "1.2" rather than a numeric sum.
      return ObDriver.MAJOR_VERSION + "." + ObDriver.MINOR_VERSION;
   }

   public int getDriverMajorVersion()
   {
      return ObDriver.MAJOR_VERSION;
   }

   public int getDriverMinorVersion()
   {
      return ObDriver.MINOR_VERSION;
   }

   /**
    * The JDBC version reported is ObDriver's constant pair, which is separate from the driver's
    * own version numbers.
    */
   public int getJDBCMajorVersion() throws SQLException
   {
      return ObDriver.JDBC_MAJOR_VERSION;
   }

   public int getJDBCMinorVersion() throws SQLException
   {
      return ObDriver.JDBC_MINOR_VERSION;
   }

   public boolean isReadOnly() throws SQLException
   {
      // This delegates to the connection, so it reflects the current setReadOnly state rather than
      // a value fixed at creation.
      return _connection.isReadOnly();
   }

   public boolean usesLocalFiles() throws SQLException { return false; }
   public boolean usesLocalFilePerTable() throws SQLException { return false; }
   /**
    * sqlStateSQL states that SQLStates follow the SQL standard, as the "0A000" code used by
    * ObCallableStatement does.
    */
   public int getSQLStateType() throws SQLException { return DatabaseMetaData.sqlStateSQL; }
   public boolean locatorsUpdateCopy() throws SQLException { return false; }
   /**
    * Row ids are reported as unsupported, matching the RowId getters of ObCallableStatement, which
    * throw.
    */
   public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
   public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }

   // ----------------------------------
   // transactions
   // ----------------------------------

   public boolean supportsTransactions() throws SQLException
   {
      // This answer is fixed, whatever the state of the connection.
      return true;
   }

   /*
    * @return the isolation a new connection has.
    */
   public int getDefaultTransactionIsolation() throws SQLException
   {
      return Connection.TRANSACTION_REPEATABLE_READ;
   }

   /*
    * @return true for the default isolation and the two that
    * setTransactionIsolation keeps.
    */
   public boolean supportsTransactionIsolationLevel(int p_level) throws SQLException
   {
      // These are the only levels accepted. TRANSACTION_SERIALIZABLE and TRANSACTION_NONE both
      // give false.
      return p_level == Connection.TRANSACTION_REPEATABLE_READ
         || p_level == Connection.TRANSACTION_READ_UNCOMMITTED
         || p_level == Connection.TRANSACTION_READ_COMMITTED;
   }

   /**
    * These fixed answers say that DDL and DML may share a transaction, and that DDL neither
    * commits it nor is ignored inside it.
    */
   public boolean supportsMultipleTransactions() throws SQLException { return true; }
   public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return true; }
   public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
   public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
   public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
   /**
    * Savepoints are reported as absent, so portable callers should not call setSavepoint on this
    * connection.
    */
   public boolean supportsSavepoints() throws SQLException { return false; }
   public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }

   // ----------------------------------
   // statements and result sets
   // ----------------------------------

   public boolean supportsBatchUpdates() throws SQLException
   {
      // This answer is fixed and does not consult the connection or its statements.
      return true;
   }

   /*
    * @return true for forward-only and scroll-insensitive result sets.
    */
   public boolean supportsResultSetType(int p_type) throws SQLException
   {
      // TYPE_SCROLL_SENSITIVE, and any other value, gives false.
      return p_type == ResultSet.TYPE_FORWARD_ONLY || p_type == ResultSet.TYPE_SCROLL_INSENSITIVE;
   }

   /*
    * @return true for the supported types when read-only.
    */
   public boolean supportsResultSetConcurrency(int p_type, int p_concurrency) throws SQLException
   {
      // This combines the type check with read-only concurrency. For example,
      // (TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY) gives true, but (TYPE_FORWARD_ONLY,
      // CONCUR_UPDATABLE) gives false because of the concurrency.
      return supportsResultSetType(p_type) && p_concurrency == ResultSet.CONCUR_READ_ONLY;
   }

   /**
    * This answers false for every holdability value passed in.
    */
   public boolean supportsResultSetHoldability(int p_holdability) throws SQLException { return false; }
   public int getResultSetHoldability() throws SQLException { return 0; }
   /**
    * Stored procedures are reported as absent. This agrees with ObCallableStatement refusing OUT
    * parameters.
    */
   public boolean supportsStoredProcedures() throws SQLException { return false; }
   public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
   public boolean allProceduresAreCallable() throws SQLException { return false; }
   public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
   /**
    * This is false to match the named setters of ObCallableStatement, which all throw.
    */
   public boolean supportsNamedParameters() throws SQLException { return false; }
   /**
    * Only one result set per execution is reported, and multiple open results are also denied.
    */
   public boolean supportsMultipleResultSets() throws SQLException { return false; }
   public boolean supportsMultipleOpenResults() throws SQLException { return false; }
   public boolean supportsStatementPooling() throws SQLException { return false; }
   /**
    * Positioned updates and deletes, and SELECT FOR UPDATE, are reported as absent. This fits the
    * read-only concurrency, the only one accepted above.
    */
   public boolean supportsPositionedDelete() throws SQLException { return false; }
   public boolean supportsPositionedUpdate() throws SQLException { return false; }
   public boolean supportsSelectForUpdate() throws SQLException { return false; }
   /**
    * Cursors are reported as closed by a commit or rollback, while the statements themselves stay
    * usable, per the next two answers.
    */
   public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
   public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
   public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
   public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
   /**
    * All nine visibility and detection answers below give false for any result set type passed in.
    */
   public boolean ownUpdatesAreVisible(int p_type) throws SQLException { return false; }
   public boolean ownDeletesAreVisible(int p_type) throws SQLException { return false; }
   public boolean ownInsertsAreVisible(int p_type) throws SQLException { return false; }
   public boolean othersUpdatesAreVisible(int p_type) throws SQLException { return false; }
   public boolean othersDeletesAreVisible(int p_type) throws SQLException { return false; }
   public boolean othersInsertsAreVisible(int p_type) throws SQLException { return false; }
   public boolean updatesAreDetected(int p_type) throws SQLException { return false; }
   public boolean deletesAreDetected(int p_type) throws SQLException { return false; }
   public boolean insertsAreDetected(int p_type) throws SQLException { return false; }

   // ----------------------------------
   // SQL and names
   // ----------------------------------

   public boolean allTablesAreSelectable() throws SQLException { return true; }
   /**
    * All four null-ordering questions answer false, so callers learn nothing about where nulls
    * sort.
    */
   public boolean nullsAreSortedHigh() throws SQLException { return false; }
   public boolean nullsAreSortedLow() throws SQLException { return false; }
   public boolean nullsAreSortedAtStart() throws SQLException { return false; }
   public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
   /**
    * Unquoted and quoted identifiers are both reported as stored in mixed case, and neither form
    * is reported as case-sensitive.
    */
   public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
   public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
   public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
   public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
   public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
   public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
   public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
   public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
   /**
    * A single space is the JDBC way of saying that identifier quoting is not supported.
    */
   public String getIdentifierQuoteString() throws SQLException { return " "; }
   public String getSQLKeywords() throws SQLException { return "TAIL"; }
   public String getNumericFunctions() throws SQLException { return ""; }
   public String getStringFunctions() throws SQLException { return ""; }
   public String getSystemFunctions() throws SQLException { return ""; }
   public String getTimeDateFunctions() throws SQLException { return ""; }
   /**
    * Callers use this backslash to escape "_" and "%" in the pattern arguments of the catalog
    * methods below.
    */
   public String getSearchStringEscape() throws SQLException { return "\\"; }
   public String getExtraNameCharacters() throws SQLException { return ""; }
   /**
    * Empty schema, procedure and catalog terms go with the false answers below for schemas and
    * catalogs in every kind of statement.
    */
   public String getSchemaTerm() throws SQLException { return ""; }
   public String getProcedureTerm() throws SQLException { return ""; }
   public String getCatalogTerm() throws SQLException { return ""; }
   public boolean isCatalogAtStart() throws SQLException { return false; }
   public String getCatalogSeparator() throws SQLException { return ""; }
   public boolean supportsAlterTableWithAddColumn() throws SQLException { return true; }
   public boolean supportsAlterTableWithDropColumn() throws SQLException { return true; }
   public boolean supportsColumnAliasing() throws SQLException { return true; }
   /**
    * This reports that adding a non-null value to a null yields null.
    */
   public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
   public boolean supportsConvert() throws SQLException { return false; }
   public boolean supportsConvert(int p_fromType, int p_toType) throws SQLException { return false; }
   public boolean supportsTableCorrelationNames() throws SQLException { return true; }
   /**
    * Table correlation names are supported, but they are not required to differ from the table
    * names.
    */
   public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
   public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
   public boolean supportsOrderByUnrelated() throws SQLException { return true; }
   public boolean supportsGroupBy() throws SQLException { return true; }
   public boolean supportsGroupByUnrelated() throws SQLException { return true; }
   public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
   /**
    * The LIKE ESCAPE clause is reported as absent, even though a search-string escape is returned
    * above.
    */
   public boolean supportsLikeEscapeClause() throws SQLException { return false; }
   public boolean supportsNonNullableColumns() throws SQLException { return true; }
   /**
    * Only the minimum SQL grammar and the ANSI92 entry level are claimed; core, extended,
    * intermediate and full are denied.
    */
   public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
   public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
   public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
   public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
   public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
   public boolean supportsANSI92FullSQL() throws SQLException { return false; }
   public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
   /**
    * Outer joins are claimed only in the limited form; full outer joins give false.
    */
   public boolean supportsOuterJoins() throws SQLException { return true; }
   public boolean supportsFullOuterJoins() throws SQLException { return false; }
   public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
   /**
    * Schemas are reported as unusable in every statement kind, in line with the empty schema term
    * above.
    */
   public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
   public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
   public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
   public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
   public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
   /**
    * Catalogs, like schemas, are reported as unusable in every statement kind.
    */
   public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
   public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
   public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
   public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
   public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
   /**
    * Subqueries are reported for comparisons, EXISTS and IN, but not for quantified or correlated
    * forms.
    */
   public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
   public boolean supportsSubqueriesInExists() throws SQLException { return true; }
   public boolean supportsSubqueriesInIns() throws SQLException { return true; }
   public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
   public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
   /**
    * UNION and UNION ALL are both reported as supported.
    */
   public boolean supportsUnion() throws SQLException { return true; }
   public boolean supportsUnionAll() throws SQLException { return true; }

   // ----------------------------------
   // limits: 0 means no limit or unknown
   // ----------------------------------

   public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
   /**
    * Every limit from here on answers 0 and does not ask the server.
    */
   public int getMaxCharLiteralLength() throws SQLException { return 0; }
   public int getMaxColumnNameLength() throws SQLException { return 0; }
   public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
   public int getMaxColumnsInIndex() throws SQLException { return 0; }
   public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
   public int getMaxColumnsInSelect() throws SQLException { return 0; }
   public int getMaxColumnsInTable() throws SQLException { return 0; }
   public int getMaxConnections() throws SQLException { return 0; }
   public int getMaxCursorNameLength() throws SQLException { return 0; }
   public int getMaxIndexLength() throws SQLException { return 0; }
   public int getMaxSchemaNameLength() throws SQLException { return 0; }
   public int getMaxProcedureNameLength() throws SQLException { return 0; }
   public int getMaxCatalogNameLength() throws SQLException { return 0; }
   public int getMaxRowSize() throws SQLException { return 0; }
   /**
    * This is false, but with a maximum row size of 0 the question has no practical effect.
    */
   public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
   public int getMaxStatementLength() throws SQLException { return 0; }
   public int getMaxStatements() throws SQLException { return 0; }
   public int getMaxTableNameLength() throws SQLException { return 0; }
   public int getMaxTablesInSelect() throws SQLException { return 0; }
   public int getMaxUserNameLength() throws SQLException { return 0; }

   // ----------------------------------
   // catalog queries: NOT SUPPORTED, they return null
   // ----------------------------------

   public ResultSet getProcedures(String p_catalog, String p_schemaPattern, String p_procedureNamePattern) throws SQLException
   { return null; }
   /**
    * Each catalog query from here down returns null whatever its arguments. A caller that calls
    * next() on the result without a null check gets a NullPointerException.
    */
   public ResultSet getProcedureColumns(String p_catalog, String p_schemaPattern, String p_procedureNamePattern, String p_columnNamePattern) throws SQLException
   { return null; }
   /**
    * Table listings return null even though tables exist and allTablesAreSelectable reports true.
    */
   public ResultSet getTables(String p_catalog, String p_schemaPattern, String p_tableNamePattern, String[] p_types) throws SQLException
   { return null; }
   public ResultSet getSchemas() throws SQLException
   { return null; }
   public ResultSet getSchemas(String p_catalog, String p_schemaPattern) throws SQLException
   { return null; }
   public ResultSet getCatalogs() throws SQLException
   { return null; }
   public ResultSet getTableTypes() throws SQLException
   { return null; }
   /**
    * Column descriptions are not available this way, so callers must take column details from a
    * query's ResultSetMetaData instead.
    */
   public ResultSet getColumns(String p_catalog, String p_schemaPattern, String p_tableNamePattern, String p_columnNamePattern) throws SQLException
   { return null; }
   public ResultSet getColumnPrivileges(String p_catalog, String p_schema, String p_table, String p_columnNamePattern) throws SQLException
   { return null; }
   public ResultSet getTablePrivileges(String p_catalog, String p_schemaPattern, String p_tableNamePattern) throws SQLException
   { return null; }
   public ResultSet getBestRowIdentifier(String p_catalog, String p_schema, String p_table, int p_scope, boolean p_nullable) throws SQLException
   { return null; }
   public ResultSet getVersionColumns(String p_catalog, String p_schema, String p_table) throws SQLException
   { return null; }
   /**
    * Primary and foreign key queries all return null, as do index queries below.
    */
   public ResultSet getPrimaryKeys(String p_catalog, String p_schema, String p_table) throws SQLException
   { return null; }
   public ResultSet getImportedKeys(String p_catalog, String p_schema, String p_table) throws SQLException
   { return null; }
   public ResultSet getExportedKeys(String p_catalog, String p_schema, String p_table) throws SQLException
   { return null; }
   public ResultSet getCrossReference(String p_parentCatalog, String p_parentSchema, String p_parentTable, String p_foreignCatalog, String p_foreignSchema, String p_foreignTable) throws SQLException
   { return null; }
   /**
    * No type list is returned, so tools that build their type mapping from getTypeInfo get null
    * instead.
    */
   public ResultSet getTypeInfo() throws SQLException
   { return null; }
   public ResultSet getIndexInfo(String p_catalog, String p_schema, String p_table, boolean p_unique, boolean p_approximate) throws SQLException
   { return null; }
   public ResultSet getUDTs(String p_catalog, String p_schemaPattern, String p_typeNamePattern, int[] p_types) throws SQLException
   { return null; }
   public ResultSet getSuperTypes(String p_catalog, String p_schemaPattern, String p_typeNamePattern) throws SQLException
   { return null; }
   public ResultSet getSuperTables(String p_catalog, String p_schemaPattern, String p_tableNamePattern) throws SQLException
   { return null; }
   public ResultSet getAttributes(String p_catalog, String p_schemaPattern, String p_typeNamePattern, String p_attributeNamePattern) throws SQLException
   { return null; }
   /**
    * Client info properties return null like the catalog queries, not an empty list.
    */
   public ResultSet getClientInfoProperties() throws SQLException
   { return null; }
   public ResultSet getFunctions(String p_catalog, String p_schemaPattern, String p_functionNamePattern) throws SQLException
   { return null; }
   public ResultSet getFunctionColumns(String p_catalog, String p_schemaPattern, String p_functionNamePattern, String p_columnNamePattern) throws SQLException
   { return null; }
   /**
    * The last catalog query behaves like the others: null for any pattern.
    */
   public ResultSet getPseudoColumns(String p_catalog, String p_schemaPattern, String p_tableNamePattern, String p_columnNamePattern) throws SQLException
   { return null; }

   /**
    * This answers false for any interface, so generic code that checks isWrapperFor first will not
    * go on to call unwrap.
    */
   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      return false;
   }

   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      return null;
   }
}
