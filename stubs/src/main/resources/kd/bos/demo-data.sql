-- Stand-in demo data (not product data): two accounting organisations with account books, periods, accounts with
-- assist dimensions, vouchers and balances, an XML and a CSV audit standard with their plans and data structures,
-- and two pending export tasks. The start runs on it by default; the tests load it.

insert into t_org (fid, fnumber, fname) values (100, '100', '总部'), (200, '200', '分公司'),
    (101, '10001', '财务部'), (102, '10002', '销售部'), (103, '1000201', '销售一部');
insert into t_org_viewschema (fid, fnumber, fname) values (1, '01', '行政组织视图'), (2, '02', '核算组织视图');
insert into t_org_structure (fid, fview, forg, fparent) values (1, 1, 100, 0), (2, 1, 101, 100), (3, 1, 102, 100),
    (4, 1, 103, 102), (5, 1, 200, 0), (6, 2, 103, 100);
insert into t_meta_entity (fid, fnumber, fname) values ('bd_customer', 'bd_customer', '客户'),
    ('bd_supplier', 'bd_supplier', '供应商'), ('bd_project', 'bd_project', '项目'), ('bos_adminorg', 'bos_adminorg', '行政组织'),
    ('bos_user', 'bos_user', '人员'), ('bos_assistantdata_detail', 'bos_assistantdata_detail', '辅助资料'),
    ('gl_voucher', 'gl_voucher', '凭证'), ('bd_accountview', 'bd_accountview', '会计科目');

insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', '自然年度');
insert into t_bd_period (fid, fnumber, fname, fperiodtype, fperiodyear, fperiodnumber, fbegindate, fenddate) values
    (202312, '202312', '2023年第12期', 1, 2023, 12, '2023-12-01', '2023-12-31'),
    (202401, '202401', '2024年第1期', 1, 2024, 1, '2024-01-01', '2024-01-31'),
    (202402, '202402', '2024年第2期', 1, 2024, 2, '2024-02-01', '2024-02-29'),
    (202403, '202403', '2024年第3期', 1, 2024, 3, '2024-03-01', '2024-03-31'),
    (202404, '202404', '2024年第4期', 1, 2024, 4, '2024-04-01', '2024-04-30');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, '01', '主账簿'), (2, '02', '副账簿');
insert into t_bd_accounttable (fid, fnumber, fname) values (1, '0001', '企业会计准则科目表'), (2, '0002', '小企业会计准则科目表');
insert into t_bd_vouchertype (fid, fnumber, fname) values (1, '01', '记');

insert into t_bas_assistantdatagroup (fid, fnumber, fname) values (1, '01', '地区');
insert into t_bas_assistantdata (fid, fnumber, fname, fgroup, fcreateorg) values (1, '01', '华东', 1, 100), (2, '02', '华南', 1, 100);
insert into t_bd_asstacttype (fid, fnumber, fname, fvaluetype, fvaluesource, fassistanttype, fflexfield) values
    (1, '0001', '客户', '1', 'bd_customer', 0, 'f0001'), (2, '0002', '供应商', '1', 'bd_supplier', 0, 'f0002'),
    (3, '0003', '项目', '1', 'bd_project', 0, 'f0003'), (4, '0004', '地区', '2', 'bos_assistantdata_detail', 1, 'f0004'),
    (5, '0005', '部门', '1', 'bos_adminorg', 0, 'f0005'), (6, '0006', '备注', '3', null, 0, 'f0006');
insert into t_bd_customer (fid, fmasterid, fnumber, fname, fcreateorg) values (1, 1, 'C001', '华海贸易', 100);
insert into t_bd_supplier (fid, fmasterid, fnumber, fname, fcreateorg) values (1, 1, 'S001', '东方物料', 100);
insert into t_bd_project (fid, fmasterid, fnumber, fname, fcreateorg) values (1, 1, 'P001', '研发项目', 100),
    (2, 2, 'P002', '市场项目', 100);

-- account 4 (5001) is the older version of account 6001 (same masterid), renumbered from 2024-02-01
insert into t_bd_account (fid, fmasterid, fnumber, fname, fdc, faccounttable, fisleaf, fisassist, fstartdate, fenddate,
    fcreateorg) values
    (1, 1, '1001', '库存现金', '1', 1, true, false, '2000-01-01', '2100-01-01', 100),
    (2, 2, '1122', '应收账款', '1', 1, true, true, '2000-01-01', '2100-01-01', 100),
    (3, 3, '2202', '应付账款', '-1', 1, true, true, '2000-01-01', '2100-01-01', 100),
    (4, 4, '5001', '营业收入', '-1', 1, true, true, '2000-01-01', '2024-02-01', 100),
    (5, 4, '6001', '主营业务收入', '-1', 1, true, true, '2024-02-01', '2100-01-01', 100),
    (6, 6, '1002', '银行存款', '1', 1, true, false, '2000-01-01', '2100-01-01', 100);
insert into t_bd_accountcheckitem (fentryid, fid, fseq, fasstactitem) values (1, 2, 1, 1), (2, 2, 2, 4), (3, 3, 1, 2),
    (4, 3, 2, 3), (5, 3, 3, 6), (6, 4, 1, 5), (7, 5, 1, 5);

insert into t_gl_accountbook (fid, fnumber, forg, fbooktype, faccounttable, fstartperiod, fcomassist,
    fcomassistfield) values (1, 'BK100', 100, 1, 1, 202401, 3, 'comassist1'), (2, 'BK200', 200, 1, 1, 202401, 0, null);

insert into t_gl_voucher (fid, forg, fbooktype, fperiod, fvouchertype, fbillno, fbookeddate) values
    (1, 100, 1, 202401, 1, '记-0001', '2024-01-10'), (2, 100, 1, 202401, 1, '记-0002', '2024-01-20'),
    (3, 100, 1, 202402, 1, '记-0001', '2024-02-15'), (4, 100, 1, 202404, 1, '记-0001', '2024-04-08'),
    (5, 200, 1, 202401, 1, '记-0001', '2024-01-12');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccount, fassgrp, fdescription, fdebitlocal, fcreditlocal, fcomassist1)
    values (11, 1, 1, 1, 0, '收取现金', 500, 0, 1), (12, 1, 2, 4, 503, '确认收入', 0, 500, 1),
    (21, 2, 1, 2, 501, '确认应收', 800, 0, 2), (22, 2, 2, 4, 503, '确认收入', 0, 800, 2),
    (31, 3, 1, 6, 0, '支付货款', 0, 300, 1), (32, 3, 2, 3, 502, '冲减应付', 300, 0, 1),
    (41, 4, 1, 1, 0, '收取现金', 100, 0, 1), (42, 4, 2, 5, 503, '确认收入', 0, 100, 1),
    (51, 5, 1, 1, 0, '收取现金', 50, 0, 0), (52, 5, 2, 5, 503, '确认收入', 0, 50, 0);
insert into t_gl_assist_bd (fid, fhg, fasstype, fassval) values (1, 501, 'f0001', 1), (2, 501, 'f0004', 1),
    (3, 502, 'f0002', 1), (4, 502, 'f0003', 1), (5, 503, 'f0005', 101);
insert into t_gl_assist_txt (fid, fhg, fasstype, fassval) values (1, 502, 'f0006', '质保金');

-- balances keep the account's masterid; amounts are debit-positive; a row holds until its endperiod
insert into t_gl_balance (fid, forg, fbooktype, faccounttable, faccount, fassgrp, fperiod, fendperiod, fbeginlocal,
    fdebitlocal, fcreditlocal, fyeardebitlocal, fyearcreditlocal, fendlocal, fcomassist1) values
    (1, 100, 1, 1, 1, 0, 202401, 999999, 1000, 500, 0, 500, 0, 1500, 0),
    (2, 100, 1, 1, 2, 501, 202401, 999999, 0, 800, 0, 800, 0, 800, 2),
    (3, 100, 1, 1, 4, 503, 202401, 999999, 0, 0, 1300, 0, 1300, -1300, 1),
    (4, 100, 1, 1, 6, 0, 202312, 202402, 2000, 0, 0, 0, 0, 2000, 0),
    (5, 100, 1, 1, 6, 0, 202402, 999999, 2000, 0, 300, 0, 300, 1700, 0),
    (6, 100, 1, 1, 3, 502, 202312, 202402, -1000, 0, 0, 0, 0, -1000, 1),
    (7, 100, 1, 1, 3, 502, 202402, 999999, -1000, 300, 0, 300, 0, -700, 1);

-- the audit standards, their data structures and the plans
insert into t_fea_standard (fid, fnumber, fname, ffiletype) values (1, 'GB-XML', '审计数据标准（XML）', '1'),
    (2, 'GB-CSV', '审计数据标准（CSV）', '2');
insert into t_fea_datastructure (fid, fnumber, fname, fentity, fbillname) values
    (1, '01', '总账基础信息', 'bd_accounttable', '科目表'), (2, '0201', '会计科目', 'bd_accountview', '科目'),
    (3, '0203', '科目辅助核算', 'bd_accountview', '辅助核算'), (4, '0301', '部门', 'bos_adminorg', '部门信息'),
    (5, '0401', '核算项目类型', 'bd_asstacttype', '类型'), (6, '0402', '核算项目', 'fea_custom_value', '项目'),
    (7, '0501', '科目余额', 'gl_balance', '余额'), (8, '0601', '记账凭证', 'gl_voucher', '凭证'),
    (9, '1001', '科目', 'bd_accountview', '科目'), (10, '1002', '账簿', 'gl_accountbook', '账簿'),
    (11, '1003', '凭证', 'gl_voucher', '凭证'), (12, '1004', '期初余额', 'gl_balance', '余额');
insert into t_fea_datastructureentry (fentryid, fid, fseq, fnumber, fnodename, fvaluedesc, fsourcetype, fvalue,
    fisassistitem) values
    (101, 1, 1, '0101', '科目表编码', '科目表编码', '2', 'number', false),
    (102, 1, 2, '0102', '科目表名称', '科目表名称', '2', 'name', false),
    (103, 1, 3, '0103', '标准版本', '标准版本号', '1', 'GB/T 24589-2010', false),
    (201, 2, 1, '020101', '科目编码', '科目编码', '2', 'number', false),
    (202, 2, 2, '020102', '科目名称', '科目名称', '2', 'name', false),
    (203, 2, 3, '020103', '余额方向', '余额方向', '2', 'dc', false),
    (204, 2, 4, '020104', '科目级次', '科目级次', '2', 'level', false),
    (301, 3, 1, '020301', '科目编码', '科目编码', '2', 'number', false),
    (302, 3, 2, '020302', '辅助项名称', '辅助项名称', '2', 'checkitementry.asstactitem.name', false),
    (303, 3, 3, '020303', '辅助项类型', '辅助项类型', '2', 'checkitementry.asstactitem.valuesource.name', false),
    (304, 3, 4, '020304', '辅助项序号', '辅助项序号', '2', 'checkitementry.seq', false),
    (401, 4, 1, '030101', '部门编码', '部门编码', '2', 'number', false),
    (402, 4, 2, '030102', '部门名称', '部门名称', '2', 'name', false),
    (403, 4, 3, '030103', '上级部门', '上级部门编码', '2', 'parent.number', false),
    (501, 5, 1, '040101', '类型编码', '核算项目类型编码', '2', 'number', false),
    (502, 5, 2, '040102', '类型名称', '核算项目类型名称', '2', 'name', false),
    (503, 5, 3, '040103', '取值类型', '取值类型', '2', 'valuetype', false),
    (601, 6, 1, '011101', '类型编码', '核算项目类型编码', '2', 'typenumber', false),
    (602, 6, 2, '011201', '项目编码', '核算项目编码', '2', 'number', false),
    (603, 6, 3, '011202', '项目名称', '核算项目名称', '2', 'name', false),
    (701, 7, 1, '050101', '会计年度', '会计年度', '2', 'period.periodyear', false),
    (702, 7, 2, '050102', '会计期间', '会计期间', '2', 'period.periodnumber', false),
    (703, 7, 3, '050103', '科目编码', '科目编码', '2', 'account.number', false),
    (704, 7, 4, '050104', '核算项目', '核算项目', '2', 'assgrp.id', true),
    (705, 7, 5, '050105', '期初方向', '期初余额方向', '2', 'begindc', false),
    (706, 7, 6, '050106', '期初余额', '期初余额', '2', 'beginlocal', false),
    (707, 7, 7, '050107', '借方发生额', '借方发生额', '2', 'debitlocal', false),
    (708, 7, 8, '050108', '贷方发生额', '贷方发生额', '2', 'creditlocal', false),
    (709, 7, 9, '050109', '期末方向', '期末余额方向', '2', 'enddc', false),
    (710, 7, 10, '050110', '期末余额', '期末余额', '2', 'endlocal', false),
    (801, 8, 1, '060101', '凭证日期', '凭证日期', '2', 'bookeddate', false),
    (802, 8, 2, '060102', '凭证编号', '凭证编号', '2', 'billno', false),
    (803, 8, 3, '060103', '分录序号', '分录序号', '2', 'seq', false),
    (804, 8, 4, '060104', '科目编码', '科目编码', '2', 'account.number', false),
    (805, 8, 5, '060105', '核算项目', '核算项目', '2', 'assgrp', true),
    (806, 8, 6, '060106', '借方金额', '借方金额', '2', 'debitlocal', false),
    (807, 8, 7, '060107', '贷方金额', '贷方金额', '2', 'creditlocal', false),
    (808, 8, 8, '060108', '币种', '币种', '1', 'CNY', false),
    (901, 9, 1, '100101', '会计年度', '会计年度', '2', 'exportyear', false),
    (902, 9, 2, '100102', '科目编码', '科目编码', '2', 'number', false),
    (903, 9, 3, '100103', '科目名称', '科目名称', '2', 'name', false),
    (904, 9, 4, '100104', '余额方向', '余额方向', '2', 'dc', false),
    (1001, 10, 1, '100201', '会计年度', '会计年度', '2', 'exportyear', false),
    (1002, 10, 2, '100202', '账簿编码', '账簿编码', '2', 'number', false),
    (1003, 10, 3, '100203', '核算组织', '核算组织', '2', 'org.name', false),
    (1101, 11, 1, '100301', '凭证日期', '凭证日期', '2', 'bookeddate', false),
    (1102, 11, 2, '100302', '凭证编号', '凭证编号', '2', 'billno', false),
    (1103, 11, 3, '100303', '分录序号', '分录序号', '2', 'seq', false),
    (1104, 11, 4, '100304', '科目编码', '科目编码', '2', 'account.number', false),
    (1105, 11, 5, '100305', '核算项目', '核算项目', '2', 'assgrp', true),
    (1106, 11, 6, '100306', '借方金额', '借方金额', '2', 'debitlocal', false),
    (1107, 11, 7, '100307', '贷方金额', '贷方金额', '2', 'creditlocal', false),
    (1201, 12, 1, '100401', '会计年度', '会计年度', '2', 'exportyear', false),
    (1202, 12, 2, '100402', '期初期间', '期初期间', '2', 'firstperiod', false),
    (1203, 12, 3, '100403', '科目编码', '科目编码', '2', 'account.number', false),
    (1204, 12, 4, '100404', '余额方向', '余额方向', '2', 'account.dc', false),
    (1205, 12, 5, '100405', '期初余额', '期初余额', '2', 'beginlocal', false);
insert into t_fea_plan (fid, fnumber, fname, fgroup) values (1, 'PLAN-XML', '年度审计（XML）', 1), (2, 'PLAN-CSV', '年度审计（CSV）', 2);
insert into t_fea_planstruct (fentryid, fid, fseq, fstandardentry, fstruct) values (1, 1, 1, 1, 1), (2, 1, 2, 1, 2),
    (3, 1, 3, 1, 3), (4, 1, 4, 1, 4), (5, 1, 5, 1, 5), (6, 1, 6, 1, 6), (7, 1, 7, 1, 7), (8, 1, 8, 1, 8),
    (9, 2, 1, 2, 9), (10, 2, 2, 3, 10), (11, 2, 3, 4, 11), (12, 2, 4, 5, 12);
insert into t_fea_exportpageconfig (fid, fbizobj, ffiletype, fisperiod, fpagesize) values (1, 'gl_voucher', '1', true, 2),
    (2, 'bd_accountview', '1', false, 1000);

-- pending export tasks: entries with struct 0 export the whole data file, one with a struct exports it in pages
insert into t_fea_exporttask (fid, fnumber, fplan, fbooktype, fbeginperiod, fendperiod, ftaskstatus) values
    (1, 'EXP-0001', 1, 1, 202401, 202403, 'A'), (2, 'EXP-0002', 2, 1, 202401, 202403, 'A');
insert into t_fea_exporttaskentry (fentryid, fid, fseq, forg, fstandardentry, fstruct, fzipname) values
    (11, 1, 1, 100, 1, 0, '总账数据'), (12, 1, 2, 200, 1, 0, '总账数据'), (13, 1, 3, 100, 1, 8, '记账凭证'),
    (21, 2, 1, 100, 2, 0, '科目'), (22, 2, 2, 100, 3, 0, '账簿'), (23, 2, 3, 100, 4, 0, '凭证'),
    (24, 2, 4, 100, 5, 0, '期初余额'), (25, 2, 5, 200, 2, 0, '科目');
