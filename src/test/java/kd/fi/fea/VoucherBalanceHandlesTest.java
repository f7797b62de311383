/*
 * Checks voucher structure 8 and balance structure 7 in the XML export of entry 11, both with and
 * without the common assist filter. It also checks CSV voucher entry 23 and opening balance entry
 * 24 of task 2.
 */
package kd.fi.fea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 凭证、余额数据结构由所配置的导出扩展处理后写出的结果
 */
class VoucherBalanceHandlesTest extends ExportTestSupport {

    @BeforeEach
    void voucherInTheWholeFile() {
        // Without entry 13, the voucher structure is written in the whole-file export of entry 11.
        sql("delete from t_fea_exporttaskentry where fentryid = 13");
    }

    private static String records(String xml) {
        // Drops the empty <核算项目N/> elements and all whitespace, so the filled values sit next to
        // each other.
        return xml.replaceAll("\\s*<核算项目\\d+/>", "").replaceAll("\\s+", "");
    }

    @Test
    void vouchersOfTheBookInPeriodOrderWithAssistNodes() {
        String xml = exportOnly("8");
        assertEquals(6, count(xml, "<凭证>"));
        // Each voucher has thirty assist nodes, counting empty ones, which gives 180 for six
        // vouchers.
        assertEquals(30 * 6, count(xml, "<核算项目"));
        assertFalse(xml.contains("2024-04-08") || xml.contains("2024-01-12"), "other periods and orgs");
        String records = records(xml);
        // Vouchers come in date order: 2024-01-10, then 2024-01-20, then 2024-02-15.
        assertTrue(records.indexOf("2024-01-10") < records.indexOf("2024-01-20")
                && records.indexOf("2024-01-20") < records.indexOf("2024-02-15"));
        assertTrue(records.contains("<科目编码>1122</科目编码><核算项目1>C001</核算项目1><核算项目2>01</核算项目2><借方金额>800.00"));
        assertTrue(records.contains("<科目编码>2202</科目编码><核算项目1>S001</核算项目1><核算项目2>P001</核算项目2>"
                + "<核算项目3>质保金</核算项目3><借方金额>"));
    }

    @Test
    void commonAssistFilterKeepsItsEntriesFirstAndRenumbers() {
        sql("update t_fea_exporttask set fcomassistfilter = '1' where fid = 1");
        // Entry 22 is given common assist value 1; the export then keeps five vouchers and none
        // with C001.
        sql("update t_gl_voucherentry set fcomassist1 = 1 where fentryid = 22");
        String records = records(exportOnly("8"));
        assertEquals(5, count(records, "<凭证>"));
        assertFalse(records.contains("C001"));
        // The common assist value P001 now comes first, and the voucher's first entry is numbered
        // 1.
        assertTrue(records.contains("<凭证编号>记-0002</凭证编号><分录序号>1</分录序号><科目编码>5001</科目编码>"
                + "<核算项目1>P001</核算项目1><核算项目2>10001</核算项目2>"), records);
    }

    @Test
    void csvVouchersTakeTheAccountNumberAtTheEndPeriod() {
        String csv = export(2, 23);
        assertFalse(csv.contains("5001"));
        // The voucher line carries 6001, and 5001 appears nowhere.
        assertTrue(csv.contains("2024-01-10,记-0001,2,6001,10001,"));
    }

    @Test
    void balancesPerAccountAndPeriodSignedByDirection() {
        String records = records(exportOnly("7"));
        assertEquals(15, count(records, "<余额>"));
        // The first record is period 1, account 1001, with opening direction 1 and balance
        // 1000.00.
        assertTrue(records.startsWith("<?xmlversion=\"1.0\"encoding=\"UTF-8\"?><root><科目余额><余额><会计年度>2024</会计年度><会计期间>1"
                + "</会计期间><科目编码>1001</科目编码><期初方向>1</期初方向><期初余额>1000.00</期初余额>"), records);
        assertTrue(records.contains("<会计期间>1</会计期间><科目编码>1122</科目编码><核算项目1>C001</核算项目1><核算项目2>01</核算项目2>"
                + "<期初方向>0</期初方向><期初余额>0.00</期初余额><借方发生额>800.00</借方发生额>"));
        // XML writes the balance unsigned, 700.00, and gives the side through direction -1.
        assertTrue(records.contains("<会计期间>3</会计期间><科目编码>2202</科目编码><核算项目1>S001</核算项目1><核算项目2>P001</核算项目2>"
                + "<核算项目3>质保金</核算项目3><期初方向>-1</期初方向><期初余额>700.00</期初余额>"));
    }

    @Test
    void balancesOfTheCommonAssistValuesOnly() {
        sql("update t_fea_exporttask set fcomassistfilter = '1' where fid = 1");
        String records = records(exportOnly("7"));
        // The filter leaves six records, none for 1001 or 1122.
        assertEquals(6, count(records, "<余额>"));
        assertFalse(records.contains("1001") || records.contains("1122"));
        assertTrue(records.contains("<科目编码>2202</科目编码><核算项目1>P001</核算项目1><核算项目2>S001</核算项目2>"), records);
    }

    @Test
    void csvOpeningBalancesAtTheBookStartAndLater() {
        // CSV signs the opening balance by direction, so 2202 gives -1000.00; at the book start
        // only three accounts appear.
        assertEquals("会计年度,期初期间,科目编码,余额方向,期初余额\r\n2024,1,2202,-1,-1000.00\r\n2024,1,1001,1,1000.00\r\n"
                + "2024,1,1002,1,2000.00\r\n", export(2, 24));
        // With the begin period moved to 202403, opening balances are taken at period 3 and five
        // accounts appear.
        sql("update t_fea_exporttask set fbeginperiod = 202403 where fid = 2");
        String csv = export(2, 24);
        for (String line : new String[]{"2024,3,1001,1,1500.00", "2024,3,1002,1,1700.00", "2024,3,1122,1,800.00",
                "2024,3,2202,-1,-700.00", "2024,3,6001,-1,-1300.00"}) {
            assertTrue(csv.contains(line + "\r\n"), csv);
        }
    }
}
