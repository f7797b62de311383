/*
 * Stand-in of the general-ledger balance query parameters (services of another product): the extra filters
 * on the balance rows.
 */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QueryParam {

    private boolean specialAccount;

    private final List<QFilter> customFilter = new ArrayList<>();

    public void setSpecialAccount(boolean specialAccount) {
        this.specialAccount = specialAccount;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }
}
