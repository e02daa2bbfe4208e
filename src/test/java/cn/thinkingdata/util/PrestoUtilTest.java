/*
 * Tests PrestoUtil against a live Presto: execute runs a semicolon-separated batch of statements,
 * querySql returns rows as column-name maps, and isTableExisted answers for a table name.
 */
package cn.thinkingdata.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Against the local Presto's hive catalog. */
class PrestoUtilTest {

    @Test
    void executeRunsTheBatchInOrderAndStopsAtTheFirstFailure() throws Exception {
        PrestoUtil presto = new PrestoUtil("ta1", "hive", "ta", "ta");
        presto.execute("drop table if exists presto_util_t;create table presto_util_t (n bigint)");
        // The failing select sits between two inserts, so the first insert runs and the second
        // never does.
        assertThrows(SQLException.class, () -> presto.execute("insert into presto_util_t values (1);"
                + "select * from presto_util_missing;insert into presto_util_t values (2)"));
        // Only the row from before the failure remains, as a map from column name to value.
        assertEquals(List.of(Map.of("n", 1L)), presto.querySql("select n from presto_util_t"));
    }

    @Test
    void isTableExistedIsFalseOnlyForAMissingTable() throws Exception {
        PrestoUtil presto = new PrestoUtil("ta1", "hive", "ta", "ta");
        presto.execute("create table if not exists presto_util_t (n bigint)");
        assertTrue(presto.isTableExisted("presto_util_t"));
        assertFalse(presto.isTableExisted("presto_util_missing"));
        // A name that breaks the SQL gives an SQLException instead of false.
        assertThrows(SQLException.class, () -> presto.isTableExisted("presto_util_t where"));
    }
}
