/*
 * Runs SqlHelper against live PostgreSQL and MariaDB databases. Both share one round trip of
 * create, insert, update, insert-or-update, count and select. A third test checks connection error
 * messages, JDBC url building and connecting from profile text. The helper's reports are collected
 * in messages for the assertions.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding
import org.junit.Test

// Needs the PostgreSQL and MariaDB servers that .ci/run starts (user, password and database gint)
class SqlHelperTest {
    List messages = []
    SqlHelper sqlHelper = new SqlHelper(new GantBinding(), [message: { tag, text -> messages << "${tag}: ${text}".toString() }])

    void writeAndReadRows(String databaseType) {
        def connection = sqlHelper.getConnection(databaseType: databaseType, database: 'gint', user: 'gint', password: 'gint')
        // Dropping first lets a run start clean if an earlier run left the table behind.
        sqlHelper.run(connection, 'drop table if exists gint_test')
        sqlHelper.run(connection, 'create table gint_test (name varchar(20) primary key, amount int, note varchar(40))')
        // The apostrophe in it's must survive the insert. The select below finds it again with the
        // SQL doubled quote 'it''s'.
        assert sqlHelper.runInsert(connection: connection, table: 'gint_test', valueMap: [name: 'one', amount: 1, note: "it's"]) == 1
        assert sqlHelper.runInsert(connection: connection, table: 'gint_test', valueMap: [name: 'two', amount: 2, note: null]) == 1
        assert sqlHelper.runUpdate(connection: connection, table: 'gint_test', valueMap: [amount: 20], where: "where name = 'two'") == 1
        // A new key inserts and an existing key updates, and each reports 1 row.
        assert sqlHelper.runInsertOrUpdate(connection: connection, table: 'gint_test', primaryKey: 'name', valueMap: [name: 'three', amount: 3]) == 1
        assert sqlHelper.runInsertOrUpdate(connection: connection, table: 'gint_test', primaryKey: 'name', valueMap: [name: 'one', amount: 10]) == 1
        assert sqlHelper.countRows(connection, 'gint_test') == 3
        // The rows are now one=10, two=20 and three=3: 3 in all, and 2 with amount >= 10.
        assert sqlHelper.countRows(connection: connection, table: 'gint_test', where: 'amount >= 10') == 2
        assert sqlHelper.runSelect(connection, "select * from gint_test where note = 'it''s'") == 1
        assert connection.rows('select name, amount from gint_test order by name').collect { "${it.name}=${it.amount}".toString() } == ['one=10', 'three=3', 'two=20']
        sqlHelper.run(connection, 'drop table gint_test')
        connection.close()
    }

    @Test
    void tableWorkOnPostgresql() {
        writeAndReadRows('postgresql')
    }

    @Test
    void tableWorkOnMariadb() {
        // MariaDB is reached through the mysql type.
        writeAndReadRows('mysql')
    }

    @Test
    void connectionErrorsAndUrlFromProfile() {
        def unknown = null
        try { sqlHelper.getConnection(databaseType: 'sybase', database: 'gint') } catch (Exception e) { unknown = e.message }
        assert unknown == "Database type 'sybase' not known. A JDBC url could not be generated."
        def missing = null
        try { sqlHelper.getConnection(databaseType: 'mysql', user: 'gint') } catch (Exception e) { missing = e.message }
        assert missing == 'Parameters are missing for determining a JDBC url.'
        // With no databaseType given, postgresql is used, as the url in the expected error shows.
        try { sqlHelper.getConnection(database: 'gint', user: 'gint', password: 'wrong') } catch (Exception ignore) {}
        assert messages.contains('error: Connection to a database of type postgresql failed using url jdbc:postgresql://localhost:5432/gint.')
        assert sqlHelper.getDriverFromUrl(sqlHelper.getJdbcUrl(databaseType: 'mssql', database: 'gint')) == sqlHelper.jdbcDrivers.mssql
        assert sqlHelper.getJdbcUrl(databaseType: 'db2', database: 'gint', port: 50000) == 'jdbc:db2://localhost:50000/gint'
        // Profile settings may be separated by newlines or by spaces.
        def connection = sqlHelper.getConnectionFromProfile('dbUrl=jdbc:mysql://localhost:3306/gint\ndbUser=gint dbPassword=gint')
        assert sqlHelper.runSelect(connection: connection, sql: 'select no_such_column from dual') == -1
        // ignoreExceptions makes the failing statement give -1 instead of throwing.
        assert sqlHelper.run(connection: connection, sql: 'drop table no_such_table', ignoreExceptions: true) == -1
        connection.close()
    }
}
