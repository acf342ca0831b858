package org.ellaria.tools

import groovy.sql.Sql
import java.sql.ResultSetMetaData
import java.sql.Timestamp
import org.codehaus.gant.GantBinding

/**
 * A class that provides helper methods for working with JDBC connections.
 *
 * @see Helper
 *
 */
class SqlHelper {

    protected GantBinding binding = null
    protected groovy.lang.Closure message
    protected Helper helper

    protected def jdbcDrivers = [
        'postgres': 'org.postgresql.Driver', // use postgresql as databaseType
        'postgresql': 'org.postgresql.Driver',
        'mysql': 'com.mysql.jdbc.Driver',
        'jtds': 'net.sourceforge.jtds.jdbc.Driver',
        'mssql': 'com.microsoft.sqlserver.jdbc.SQLServerDriver', // databaseType -> mssql
        'oracle': 'oracle.jdbc.driver.OracleDriver',
        'db2': 'com.ibm.db2.jdbc.app.DB2Driver',
        'db2400': 'com.ibm.as400.access.AS400JDBCDriver'
    ]

    /**
     * Constructs a helper for working with SQL statements. Parameters can set the message closure.
     *
     * @param binding A Gant binding used for resolving variables
     */
    SqlHelper(GantBinding binding, Map parameters = null) {
        this.binding = binding
        def message = parameters?.message ?: binding?.variables?.message
        this.message = message instanceof groovy.lang.Closure ? message : Helper.getStandardMessageClosure()
        def helper = parameters?.helper ?: binding?.variables?.helper
        this.helper = helper instanceof Helper ? helper : new Helper(binding)
    }

    Map<String, String> getJdbcDrivers() {
        jdbcDrivers
    }

    /**
     * Builds a SQL object to access a database using JDBC.
     *
     * @param parameters - url, user, password and driver, or the parameters of getJdbcUrl to build the url
     * @return a connection to a SQL database
     */
    Sql getConnection(Map parameters) {
        def url = null
        def driver = null
        def databaseType = null
        if (parameters.url == null) {
            databaseType = parameters.databaseType ?: 'postgresql'
            driver = parameters.driver ?: jdbcDrivers[databaseType]
            url = getJdbcUrl(parameters)
        } else {
            // url is specified directly
            url = parameters.url
            if (parameters.driver == null) {
                //try to find driver to url
                driver = getDriverFromUrl(url)
            } else {
                driver = parameters.driver
            }
        }
        if (helper.isDebug()) {
            message('debug', "SQL url: ${url}")
        }
        try {
            // With no known driver class, DriverManager picks a driver on the class path for the url.
            return driver ? Sql.newInstance(url, parameters.user, parameters.password, driver) : Sql.newInstance(url, parameters.user, parameters.password)
        } catch (Exception e) {
            message('error', "Connection to a database of type ${databaseType ?: driver} failed using url ${url}.")
            throw e
        }
    }

    /**
    * Connects to SQL using a profile with dbUrl, dbUser, dbPassword and optionally a dbDriver. Uses java.sql
    *
    * @param String profile A text (a property file or Groovy config file) containing dbUrl, dbUser and dbPassword lines
    * @return an active SQL connection
    */
    Sql getConnectionFromProfile(String profile) {
        def parameters = [:]
        def matcher = profile =~ /(?im)dbUrl *= *(\S*?)(?:(?:[ ,|])|(?:$))/
        if (matcher.find()) {
            parameters.url = matcher.group(1)
        }
        matcher = profile =~ /(?im)dbUser *= *(\S*?)(?:(?:[ ,|])|(?:$))/
        if (matcher.find()) {
            parameters.user = matcher.group(1)
        }
        matcher = profile =~ /(?im)dbPassword *= *(\S*?)(?:(?:[ ,|])|(?:$))/
        if (matcher.find()) {
            parameters.password = matcher.group(1)
        }
        matcher = profile =~ /(?im)driver *= *(\S*?)(?:(?:[ ,|])|(?:$))/
        if (matcher.find()) {
            parameters.driver = matcher.group(1)
        }
        getConnection(parameters)
    }

    String getDriverFromUrl(String url) {
        if (url.contains('postgresql:')) {
            jdbcDrivers.postgresql
        } else if (url.contains('mysql:')) {
            jdbcDrivers.mysql
        } else if (url.contains('jtds:')) {
            jdbcDrivers.jtds
        } else if (url.contains('sqlserver:')) {
            jdbcDrivers.mssql
        } else if (url.contains('oracle:')) {
            jdbcDrivers.oracle
        } else if (url.contains('as400:')) {
            jdbcDrivers.db2400
        } else {
            ''
        }
    }

    String getJdbcUrl(Map parameters) {
        if (parameters == null || (parameters.databaseType != 'db2400' && !helper.isNotBlank(parameters.database) && !helper.isNotBlank(parameters.name))) {
            throw new Exception('Parameters are missing for determining a JDBC url.')
        }
        def dbName = parameters.database ?: parameters.name
        def databaseType = parameters.databaseType ?: 'postgresql'
        def host = parameters.host ?: 'localhost'
        switch (databaseType) {
            case ['postgres', 'postgresql']:
                def postgresPort = parameters.port ?: '5432'
                return "jdbc:postgresql://${host}:${postgresPort}/${dbName}"
            case 'mysql':
                def mysqlPort = parameters.port ?: '3306'
                def options = parameters.options ?: '?autoReconnect=true'
                return "jdbc:mysql://${host}:${mysqlPort}/${dbName}${options}"
            case 'mssql':
                def mssqlPort = parameters.port ?: '1433'
                return "jdbc:sqlserver://${host}:${mssqlPort};databaseName=${dbName}"
            case 'oracle':
                def oraclePort = parameters.port ?: '1521'
                return "jdbc:oracle:thin:@${host}:${oraclePort}:${dbName}"
            case 'db2':
                def db2Port = parameters.port ? ":${parameters.port}" : ''
                return "jdbc:db2://${host}${db2Port}/${dbName}"
            case 'db2400':
                def databaseName = parameters.database ? "database name=${parameters.database}" : ''
                def as400Options = parameters.options ?: "prompt=false;translate binary=true; extended metadata=true;${databaseName}"
                return "jdbc:as400://${host};${as400Options}"
            default:
                throw new Exception("Database type '${databaseType}' not known. A JDBC url could not be generated.")
        }
    }

    /**
     * Executes an SQL statement on a connection.
     *
     * @param parameters
     * Possible keys are: <ul>
     *   <li>connection - an Sql object to use for running the sql</li>
     *   <li>virtual - a boolean that if true displays the SQL but does not execute it (Default: false)</li>
     *   <li>errorMessage - String or GString to output to the console when an exception occurs</li>
     *   <li>verbose - a boolean that if true displays sql before it executes (Default: false)</li>
     *   <li>ignoreExceptions - a boolean that if true ignores exceptions (Default: false)</li>
     *   <li>sql - the sql String object or string to run</li></ul>
     * @return the number of records updated
     */
    int run(Map parameters) {
        // This method returns the number of updates/changes made
        def updateCount = 0
        if (parameters.virtual == true) {
            message('virtual', parameters.sql)
        } else {
            if (parameters.verbose == true) {
                message('info', parameters.sql)
            }
            if (parameters.connection != null) {
                try {
                    parameters.connection.executeUpdate(parameters.sql.toString())
                    updateCount = parameters.connection.getUpdateCount()
                } catch (Exception e) {
                    if (parameters.logExceptions != false) {
                        if (parameters.verbose != true) {
                            message('error', parameters.sql)
                        }
                        message('error', e.toString())
                        parameters.exception = e.toString()
                        if (parameters.errorMessage) {
                            message('error', parameters.errorMessage)
                        }
                    }
                    if (parameters.ignoreExceptions != true) {
                        throw e
                    } else {
                        updateCount = -1 // exception encountered
                    }
                }
            } else {
                if (parameters.logExceptions) {
                    message 'error', 'Connection is null for an SQL run request.'
                }
                updateCount = -1 // exception encountered
            }
        }
        updateCount
    }

    int run(Sql connection, sql) {
        return run(connection: connection, sql: sql)
    }

    /**
     * Inserts or updates a record depending on if the primary key find returns a record.
     * All fields in the insert/update must be in the valueMap.
     * Uses prepareField to format values in the insert (strings are single quoted, etc.).
     *
     * @param connection
     * @param table - name of the table to insert or update
     * @param primaryKey - a text field that is the primary key in the table
     * @param columnList - (optional) a string list with column names to be updated. When null then all valueMap keys are used
     * @param valueMap - A map with key being the column names and value being the values for the insert/update
     * @param columnMap - (optional) A map with key being the column name in the valueMap and value used for the table.
     * @param ignoreNull - Boolean value that determines if a field that is null is updated or not. True means it is not updated for null value.)
     * @param verbose - Boolean value that determines if the sql update value is displayed (which occurs before an exception). An error occurs regardless if the logExceptions is not set to false.
     * @param logExceptions - Boolean value that determines if an exception is logged as an error before throwing it.
     * @return the number of records inserted or updated
     */
    int runInsertOrUpdate(Map parameters) {
        assert parameters.connection != null
        assert parameters.table != null
        assert parameters.primaryKey != null
        assert parameters.valueMap != null
        def originalKey = helper.findFirstKeyWithValue(parameters.columnMap ?: parameters.valueMap, parameters.primaryKey)
        if (originalKey == null) {
            if (helper.isDebug()) {
                helper.logWithFormat('columnMap', parameters.columnMap)
                message('debug', 'Did not find first key: ' + parameters.primaryKey)
            }
            originalKey = parameters.primaryKey
        }
        def where = "where ${parameters.primaryKey}=${prepareField(parameters.valueMap[originalKey])}"
        String sql = "select ${parameters.primaryKey} from ${parameters.table} ${where}"
        int result = runSelect(connection: parameters.connection, sql: sql, verbose: parameters.verbose)
        if (result == 0) {
            //Record not found
            result = runInsert(parameters)
        } else {
            result = runUpdate(parameters + [where: where])
        }
        result
    }

    /**
     * Inserts a table record using a valueMap with entries for each field as column-value.
     * All fields in the insert must be in the valueMap.
     * Uses prepareField to format values (strings are single quoted, etc.).
     *
     * @param parameters - Parameters are table, columnList, valueMap, columnMap, ignoreNull, verbose, logExceptions
     * @return the number of records inserted
     */
    int runInsert(Map parameters) {
        def columnList = parameters.columnList ?: parameters.valueMap.keySet()
        if (columnList.size() > 0) {
            def columnString = ''
            def valueString = ''
            columnList.each {
                if (parameters.ignoreNull != true || parameters.valueMap[it] != null) {
                    columnString += ', ' + (parameters.columnMap?.get(it) ?: it)
                    valueString += ', ' + prepareField(parameters.valueMap[it])
                }
            }
            if (columnString == '') {
                return 0 // all values null and ignored: nothing to insert
            }
            parameters.sql  = "insert into ${parameters.table} (${columnString.substring(1)}) values(${valueString.substring(1)})"
            run(parameters)
        } else {
            if (parameters.verbose == true) {
                message('warning', 'No columns specified for insert.')
            }
            0
        }
    }

    /**
     * Updates a table using a valueMap and a where clause.
     *
     * @param parameters - Parameters are table, where, columnList, valueMap, columnMap, ignoreNull, verbose, logExceptions
     * @return the number of records/rows that were updated in the table
     */
    int runUpdate(Map parameters) {
        assert parameters.connection != null
        assert parameters.table != null
        def rowsUpdated = 0
        def columnList = parameters.columnList ?: parameters.valueMap.keySet()
        if (columnList.size() > 0) {
            def setList = []
            columnList.each {
                if (parameters.ignoreNull != true || parameters.valueMap[it] != null) {
                    setList << "${parameters.columnMap?.get(it) ?: it}=${prepareField(parameters.valueMap[it], 'NULL')}"
                }
            }
            if (setList.isEmpty()) {
                return 0 // all values null and ignored: nothing to update
            }
            parameters.sql  = "update ${parameters.table} set ${helper.listToSeparatedString(setList)} ${parameters.where ?: ''}"
            rowsUpdated = run(parameters)
        }
        rowsUpdated
    }

    /**
     * Executes a select sql statement and returns the number of rows.
     *
     * @param parameters A map with the following keys <ul>
     *  <li>connection - an Sql object to use for the select statement</li>
     *  <li>sql - the sql text (a String or GString) to pass to the connection's eachRow method</li>
     *  <li>log (default: true) - a boolean that decides whether or not to log each row</li></ul>
     * @return number of rows (records) for the select, this only returns the number of rows with a max value of Integer
     *
     * If there is a problem generated from the select statement, an error is logged and the defaultValue
     * (when it is an Integer) or -1 is returned.
     */
    int runSelect(Map parameters) {
        assert parameters.connection != null
        if (parameters.verbose == true) {
            message('info', parameters.sql)
        }
        Integer rowCount = 0
        try {
            parameters.connection.eachRow(parameters.sql.toString()) {
                if (parameters.log != false) {
                    helper.logWithFormat('row', it)
                }
                rowCount++
            }
        } catch (Exception e) {
            message('error', "Error running select: ${parameters.sql}")
            message('error', e.toString())
            // a negative value indicates the select failed (returning a zero indicates no rows but does not
            // indicate the select statement failed)
            return parameters.defaultValue instanceof Integer ? parameters.defaultValue : -1
        }
        return rowCount
    }

    int runSelect(Sql connection, sql) {
        runSelect(connection: connection, sql: sql)
    }

    /**
     * Counts the number of records in a table.
     * @param parameters are connection, table and optionally where, column and defaultValue
     * @return the number or records or row count in the table
     */
    int countRows(Map parameters) {
        assert parameters.connection != null
        assert parameters.table != null
        def where = (parameters.where && parameters.where != '') ? (parameters.where.startsWith('where') ? '' : 'where ') + parameters.where : ''
        def newParameters = parameters.clone()
        def column = parameters.column ?: '*'
        newParameters.sql = "select count(${column}) as \"count\" from ${parameters.table.replace('/', '.')} ${where}"
        newParameters.defaultValue = parameters.defaultValue instanceof Integer ? parameters.defaultValue : 0
        if (parameters.table == null) {
            message('error', 'countRows requires a table name.')
            return newParameters.defaultValue
        }

        getFirstColumn(newParameters)
    }

    int countRows(Sql connection, Object table, Object whereClause = null, Object defaultValue = 0) {
        countRows(connection: connection, table: table, where: whereClause, defaultValue: defaultValue)
    }

    /**
     * Selects the first column of the first row from a select.
     *
     * @param parameters A map that must have the following keys: connection, sql. Optional keys include: verbose, defaultValue
     * @return the object of the first column of the first row of the select if it exists otherwise the defaultValue
     */
    def getFirstColumn(Map parameters) {
        def result = null
        def row = null
        try {
            row = parameters.connection?.firstRow(parameters.sql.toString())
            if (parameters.verbose == true) {
                message('info', "Sql: ${parameters.sql}")
            }
        } catch (Exception e) {
            message('error', "Exception: ${e.toString()} with sql:\n ${parameters.sql}")
        }
        if (row) {
            result = row[0]
        }
        result != null ? result : parameters.defaultValue // provides a default value (avoids a null result)
    }

    def getFirstColumn(Sql connection, Object sql, Object defaultValue = null, boolean verbose = false) {
        getFirstColumn(connection: connection, sql: sql, defaultValue: defaultValue, verbose: verbose)
    }

    /**
     * Return the current date and time in the database as a string.
     * @param connection
     * @return String with current date and time.
     */
    String getNow(Sql connection) {
        getFirstColumn(connection, 'select now()').toString()
    }

    /**
     * Prepares a field value to be used to construct a SQL statement.
     *
     * @param value - an object with null, a List/ArrayList/Set, Map, String (or GString) or generally any other type of object
     * @param ifNullValue (default: null) - value to return when value is null (e.g., it is useful to provide "NULL" for update statement)
     * @return a string or an object representing the field value
     * - null types returns ifNullValue which by default is null
     * - String and GString types return the value quoted and with backslashes escaped
     * - A java.sql.Timestamp or java.util.Date is returned as a single quoted string
     * - A List, ArrayList or Set is converted to a { aaa, bbb, ccc } format string which is then prepared as a string
     * - A String array is trimmed entry by entry and prepared as a List
     * - A Map is converted to a string using its toString method and prepared as a string
     * - Any other type of object is returned as is without quotes (e.g., numbers are not quoted)
     */
    def prepareField(value, ifNullValue = null) {
        def result = ifNullValue
        if (value != null) {
            if (value instanceof String || value instanceof GString) {
                result = helper.quoteString(value.replace('\\', '\\\\'))
            } else if (value instanceof Timestamp || value instanceof Date) {
                result = "'${value}'"
            } else if (value instanceof List || value instanceof Set) {
                result = prepareField('{ ' + helper.listToSeparatedString(value, ', ', '', '\\') + ' }')
            } else if (value instanceof String[]) {
                List list = []
                value.each { list << it.trim() }
                result = prepareField(list) // convert to a List
            } else if (value instanceof Map) {
                // todo: revise to support hstore syntax (e.g., 'key' => 'value', ...)
                result = prepareField(value.toString())
            } else {
                // this is done for numeric types (e.g., integer fields)
                result = value
            }

        }
        result
    }

    List<String> getColumns(ResultSetMetaData metadata) {
        def result = []
        def columnCount = metadata.getColumnCount()
        for (int i = 1; i <= columnCount; i++) {
            result << metadata.getColumnName(i)
        }
        result
    }

}
