/*
 * Immutable holder for what getBookInfo returns: the account table id, the start period id and the
 * common assist dimension, which is null when the book's common assist type was not found.
 */
package kd.fi.fea.accsys;

import kd.fi.fea.model.DSField;

/**
 * 会计账簿：科目表、启用期间及公共辅助核算维度
 */
public class AccountBookInfo {

    private final Long accountTableId;

    private final Long startPeriodId;

    private final DSField comAssist;

    public AccountBookInfo(Long accountTableId, Long startPeriodId, DSField comAssist) {
        this.accountTableId = accountTableId;
        this.startPeriodId = startPeriodId;
        this.comAssist = comAssist;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public DSField getComAssist() {
        return comAssist;
    }
}
