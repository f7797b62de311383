/*
 * Stand-in of the general-ledger account version utility (services of another product): the versions of an
 * account share its masterid, and each holds from its start date until its end date.
 */
package kd.fi.bd.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountVersionUtil {

    /** Maps the id of each account version of the table that does not hold at the end period's end date to the
     * id of the version that holds then. */
    public static Map<Long, Long> getAccountVersionIdMap(long orgId, Long accountTableId, Long endPeriodId) {
        Map<Long, Long> versionIdMap = new HashMap<>();
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "enddate",
                new QFilter[] {new QFilter("id", "=", endPeriodId)});
        if (periods.isEmpty()) {
            return versionIdMap;
        }
        Date date = periods.get(0).getDate("enddate");
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id, masterid, startdate, enddate",
                new QFilter[] {new QFilter("accounttable", "=", accountTableId)});
        Map<Long, Long> holding = new HashMap<>();
        for (DynamicObject account : accounts) {
            Date start = account.getDate("startdate");
            Date end = account.getDate("enddate");
            if ((start == null || !start.after(date)) && (end == null || date.before(end))) {
                holding.put(account.getLong("masterid"), account.getLong("id"));
            }
        }
        for (DynamicObject account : accounts) {
            Long id = account.getLong("id");
            Long current = holding.get(account.getLong("masterid"));
            if (current != null && !current.equals(id)) {
                versionIdMap.put(id, current);
            }
        }
        return versionIdMap;
    }
}
