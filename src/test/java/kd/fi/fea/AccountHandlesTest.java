/*
 * Checks the account-side structures of plan 1 as written by entry 11 of task 1, which exports the
 * whole file. exportOnly narrows the plan to the chosen structures. Other tests check the CSV
 * account and book entries of task 2. Each test edits the demo data by SQL before exporting and
 * then matches the exported text.
 */
package kd.fi.fea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.fi.fea.opservice.export.builder.ext.AccountAssQueryUtils;

import org.junit.jupiter.api.Test;

/**
 * 科目侧数据结构由所配置的导出扩展处理后写出的结果
 */
class AccountHandlesTest extends ExportTestSupport {

    @Test
    void accountTableOfTheBookOnly() {
        // With structure 1 alone, only the book's account table 0001 may appear.
        String xml = exportOnly("1");
        assertTrue(xml.contains("<科目表编码>0001</科目表编码>"));
        assertFalse(xml.contains("0002"));
    }

    @Test
    void accountsOfTheBookTableInTheVersionAtTheEndPeriod() {
        // Account 9001 belongs to table 2 and is valid over the whole date range, so if it is
        // dropped, that is because of its table and not its dates.
        sql("insert into t_bd_account (fid, fmasterid, fnumber, fname, fdc, faccounttable, fstartdate, fenddate) "
                + "values (9, 9, '9001', '其他科目表科目', '1', 2, '2000-01-01', '2100-01-01')");
        String xml = exportOnly("2");
        // Five accounts are expected, with 6001 present and 5001 absent.
        assertEquals(5, count(xml, "<科目>"));
        assertTrue(xml.contains("<科目编码>6001</科目编码>"));
        assertFalse(xml.contains("5001") || xml.contains("9001"));
    }

    @Test
    void versionFiltersBuiltAtTheSameTimeKeepTheEndDate() {
        // Each call rebuilds the version filter for 202402 and turns it into strings, so results
        // can be compared by value.
        Supplier<Set<String>> filters = () -> AccountAssQueryUtils.getAccountAssVersionFilter(202402L).stream()
                .map(Object::toString).collect(Collectors.toSet());
        Set<String> expected = filters.get();
        CompletableFuture<?>[] exports = new CompletableFuture<?>[2];
        for (int i = 0; i < exports.length; i++) {
            // Two tasks rebuild the filter 500 times each at the same time; a mismatch throws
            // inside a task and makes join fail with a CompletionException.
            exports[i] = CompletableFuture.runAsync(() -> {
                for (int n = 0; n < 500; n++) {
                    assertEquals(expected, filters.get());
                }
            });
        }
        CompletableFuture.allOf(exports).join();
    }

    @Test
    void assistDimensionsOfAccounts() {
        String xml = exportOnly("3");
        assertEquals(6, count(xml, "<辅助核算>"));
        // The expected text includes a newline and six spaces, so it also pins the writer's
        // indentation.
        assertTrue(xml.contains("<辅助项名称>客户</辅助项名称>\n      <辅助项类型>客户</辅助项类型>"));
        assertTrue(xml.contains("<辅助项类型>供应商</辅助项类型>") && xml.contains("<辅助项类型>部门</辅助项类型>"));
        assertTrue(xml.contains("<辅助项名称>项目</辅助项名称>\n      <辅助项类型>项目</辅助项类型>"));
    }

    @Test
    void commonAssistComesFirstForEachAccount() {
        // Turning on the common assist filter raises the assist rows from six to nine.
        sql("update t_fea_exporttask set fcomassistfilter = '1' where fid = 1");
        // Whitespace is stripped so that adjacent elements can be matched as one string.
        String xml = exportOnly("3").replaceAll("\\s+", "");
        assertEquals(9, count(xml, "<辅助核算>"));
        // For account 1122 the common assist 项目 comes first as number 1, ahead of 客户 as number 2.
        assertTrue(xml.contains("<科目编码>1122</科目编码><辅助项名称>项目</辅助项名称><辅助项类型>项目</辅助项类型><辅助项序号>1</辅助项序号>"
                + "</辅助核算><辅助核算><科目编码>1122</科目编码><辅助项名称>客户</辅助项名称><辅助项类型>客户</辅助项类型><辅助项序号>2"), xml);
    }

    @Test
    void departmentsCarryTheirParentsNumber() {
        String xml = exportOnly("4").replaceAll("\\s+", "");
        assertTrue(xml.contains("<部门编码>1000201</部门编码><部门名称>销售一部</部门名称><上级部门>10002</上级部门>"), xml);
    }

    @Test
    void customKeyTableAndValues() {
        String xml = exportOnly("5,6").replaceAll("\\s+", "");
        // Types 0003 and 0004, with value types 1 and 2, end the type list.
        assertTrue(xml.contains("<类型><类型编码>0003</类型编码><类型名称>项目</类型名称><取值类型>1</取值类型></类型>"
                + "<类型><类型编码>0004</类型编码><类型名称>地区</类型名称><取值类型>2</取值类型></类型></核算项目类型>"), xml);
        assertTrue(xml.contains("<项目><类型编码>0003</类型编码><项目编码>P002</项目编码><项目名称>市场项目</项目名称></项目>"), xml);
        assertTrue(xml.contains("<项目><类型编码>0004</类型编码><项目编码>01</项目编码><项目名称>华东</项目名称></项目>"), xml);
        assertEquals(4, count(xml, "<项目>"));
    }

    @Test
    void commonAssistJoinsTheKeyTableOnlyWithTheFilter() {
        // With the check items of assist item 3 gone, type 0003 leaves the full export; turning on
        // the common assist filter brings it back.
        sql("delete from t_bd_accountcheckitem where fasstactitem = 3");
        assertFalse(export(1, 11).contains("<类型编码>0003</类型编码>"));
        sql("update t_fea_exporttask set fcomassistfilter = '1' where fid = 1");
        assertTrue(exportOnly("5").contains("<类型编码>0003</类型编码>"));
    }

    @Test
    void csvAccountsAndBookOncePerYear() {
        // Moving both the book start and the task's begin period to 202312 spans two years, so
        // each account row and the book row appear once per year.
        sql("update t_gl_accountbook set fstartperiod = 202312");
        sql("update t_fea_exporttask set fbeginperiod = 202312 where fid = 2");
        String accounts = export(2, 21);
        assertEquals(2, count(accounts, ",1001,库存现金,1"));
        assertTrue(accounts.contains("2023,1001") && accounts.contains("2024,1001"));
        assertEquals(2, count(export(2, 22), ",BK100,总部"));
    }

    @Test
    void csvAccountsFailWithoutBookAtTheBeginPeriod() {
        // Only the task's begin period moves while the book keeps its later start, so entry 21
        // fails and its first subtask carries the message.
        sql("update t_fea_exporttask set fbeginperiod = 202312 where fid = 2");
        run(2, 21, false);
        assertTrue(taskEntry(2, 21).getDynamicObjectCollection("subtaskentry").get(0).getString("errortext")
                .contains("核算组织:总部，不存在账簿类型为主账簿的会计账簿。"));
    }
}
