/*
 * Restricts general-ledger basic-information exports to the account table of the current book.
 * Other structures get their filters back unchanged.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

public class AccountTableExportExtHandle extends AbstractExportExtHandle {

    @Override
    public Set<QFilter> getFilters(StructureSingleExportContext context, Set<QFilter> entryQFilters) {
        String elementName = context.getStructure().getName();
        // 只是针对总账基础信息导出 追加过滤账簿条件
        if (elementName.contains(ResManager.loadKDString("总账基础信息", "AccountTableExportExtHandle_0", "fi-fea-business"))) {
            AccountBookInfo accountBook = context.getSingleExportContext().getAcctBookInfo();
            entryQFilters.add(new QFilter("id", "=", accountBook.getAccountTableId()));
        }
        return entryQFilters;
    }
}
