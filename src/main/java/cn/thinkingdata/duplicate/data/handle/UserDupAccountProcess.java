/*
 * Clears the #account_id column in the Kudu table ta.ta_user_9 for every user whose account_id is
 * null in the MySQL table ta_user_9. getNullAccountList reads those user ids first. main then
 * applies one Update per id through a background-flushing session and fails the run if any error
 * is still pending after the final flush.
 */
package cn.thinkingdata.duplicate.data.handle;

import cn.thinkingdata.util.MysqlUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.client.SessionConfiguration;
import org.apache.kudu.client.Update;

public class UserDupAccountProcess {
    public static void main(String[] args) throws SQLException, ClassNotFoundException, KuduException {
        List<Long> userIdList = getNullAccountList();
        KuduClient kuduClient = new KuduClient.KuduClientBuilder("ta1")
                .defaultSocketReadTimeoutMs(60000)
                .defaultAdminOperationTimeoutMs(60000)
                .defaultOperationTimeoutMs(60000)
                .disableStatistics()
                .build();
        try {
            KuduTable kuduTable = kuduClient.openTable("ta.ta_user_9");
            KuduSession kuduSession = kuduClient.newSession();
            // Applies are buffered and sent in the background, so row errors surface only through
            // the pending-error list, which is read after flush.
            kuduSession.setFlushMode(SessionConfiguration.FlushMode.AUTO_FLUSH_BACKGROUND);
            // A user who is not in Kudu has no row to update and is passed over; any other row error
            // fails the run once everything is flushed.
            kuduSession.setIgnoreAllNotFoundRows(true);

            for (Long userId : userIdList) {
                Update update = kuduTable.newUpdate();
                PartialRow row = update.getRow();
                // #user_id selects the row to update; setting only #account_id leaves the row's
                // other columns unchanged.
                row.addLong("#user_id", userId);
                row.setNull("#account_id");
                kuduSession.apply(update);
            }
            kuduSession.flush();
            if (kuduSession.countPendingErrors() > 0) {
                throw new IllegalStateException("rows not updated: " + kuduSession.getPendingErrors());
            }
        } finally {
            kuduClient.close();
        }
    }

    private static List<Long> getNullAccountList() throws ClassNotFoundException, SQLException {
        MysqlUtil mysqlUtil = new MysqlUtil("ta3", "ta", "ta", "YOUR_PASSWORD");
        List<Map<String, Object>> dataList = mysqlUtil.query("select user_id from ta_user_9 where account_id is null");
        List<Long> resultList = new ArrayList<>();
        for (Map<String, Object> map : dataList) {
            // The cast expects the driver to return user_id as a Long; any other numeric type
            // throws ClassCastException.
            resultList.add((Long) map.get("user_id"));
        }
        return resultList;
    }
}
