-- Stand-in of the platform's tables (the base data, the general ledger and the organisations), on H2.
-- Each entity is declared for the stand-in's queries: "--@entity name table key", "--@entry entity.path
-- table key parentkey", "--@ref entity[.entry].property entity". A property's column is f + its name.

create sequence seq_kd_id start with 100000;

--@entity bos_org t_org fid
--@entity bos_adminorg t_org fid
create table t_org (fid bigint primary key, fnumber varchar(50), fname varchar(100));

--@entity bos_org_viewschema t_org_viewschema fid
create table t_org_viewschema (fid bigint primary key, fnumber varchar(50), fname varchar(100));

--@entity bos_adminorg_structure t_org_structure fid
--@ref bos_adminorg_structure.view bos_org_viewschema
--@ref bos_adminorg_structure.org bos_adminorg
--@ref bos_adminorg_structure.parent bos_adminorg
create table t_org_structure (fid bigint primary key, fview bigint, forg bigint, fparent bigint);

--@entity bos_entityobject t_meta_entity fid
create table t_meta_entity (fid varchar(50) primary key, fnumber varchar(50), fname varchar(100));

--@entity bd_periodtype t_bd_periodtype fid
create table t_bd_periodtype (fid bigint primary key, fnumber varchar(50), fname varchar(100));

--@entity bd_period t_bd_period fid
--@ref bd_period.periodtype bd_periodtype
create table t_bd_period (fid bigint primary key, fnumber varchar(50), fname varchar(100), fperiodtype bigint,
    fperiodyear int, fperiodnumber int, fbegindate timestamp, fenddate timestamp);

--@entity bd_accountbookstype t_bd_accountbookstype fid
create table t_bd_accountbookstype (fid bigint primary key, fnumber varchar(50), fname varchar(100));

--@entity bd_accounttable t_bd_accounttable fid
create table t_bd_accounttable (fid bigint primary key, fnumber varchar(50), fname varchar(100));

--@entity bos_assistantdatagroup t_bas_assistantdatagroup fid
create table t_bas_assistantdatagroup (fid bigint primary key, fnumber varchar(50), fname varchar(100));

--@entity bos_assistantdata_detail t_bas_assistantdata fid
--@ref bos_assistantdata_detail.group bos_assistantdatagroup
--@ref bos_assistantdata_detail.createorg bos_org
create table t_bas_assistantdata (fid bigint primary key, fnumber varchar(50), fname varchar(100), fgroup bigint,
    fcreateorg bigint);

--@entity bd_asstacttype t_bd_asstacttype fid
--@ref bd_asstacttype.valuesource bos_entityobject
--@ref bd_asstacttype.assistanttype bos_assistantdatagroup
create table t_bd_asstacttype (fid bigint primary key, fnumber varchar(50), fname varchar(100), fvaluetype varchar(10),
    fvaluesource varchar(50), fassistanttype bigint default 0, fflexfield varchar(50), findex int default 0);

--@entity bd_accountview t_bd_account fid
--@ref bd_accountview.accounttable bd_accounttable
--@ref bd_accountview.parent bd_accountview
--@ref bd_accountview.createorg bos_org
create table t_bd_account (fid bigint primary key, fmasterid bigint, fnumber varchar(50), fname varchar(100),
    fdc varchar(10), faccounttable bigint, fparent bigint default 0, flevel int default 1, fisleaf boolean default true,
    fisassist boolean default false, fenable boolean default true, fstartdate timestamp, fenddate timestamp,
    fcreateorg bigint);

--@entry bd_accountview.checkitementry t_bd_accountcheckitem fentryid fid
--@ref bd_accountview.checkitementry.asstactitem bd_asstacttype
create table t_bd_accountcheckitem (fentryid bigint primary key, fid bigint, fseq int default 0, fasstactitem bigint);

--@entity bd_supplier t_bd_supplier fid
--@ref bd_supplier.createorg bos_org
create table t_bd_supplier (fid bigint primary key, fmasterid bigint, fnumber varchar(50), fname varchar(100),
    fcreateorg bigint);

--@entity bd_customer t_bd_customer fid
--@ref bd_customer.createorg bos_org
create table t_bd_customer (fid bigint primary key, fmasterid bigint, fnumber varchar(50), fname varchar(100),
    fcreateorg bigint);

--@entity bd_project t_bd_project fid
--@ref bd_project.createorg bos_org
create table t_bd_project (fid bigint primary key, fmasterid bigint, fnumber varchar(50), fname varchar(100),
    fcreateorg bigint);

--@entity bd_vouchertype t_bd_vouchertype fid
create table t_bd_vouchertype (fid bigint primary key, fnumber varchar(50), fname varchar(100));

--@entity gl_accountbook t_gl_accountbook fid
--@ref gl_accountbook.org bos_org
--@ref gl_accountbook.booktype bd_accountbookstype
--@ref gl_accountbook.accounttable bd_accounttable
--@ref gl_accountbook.startperiod bd_period
--@ref gl_accountbook.comassist bd_asstacttype
create table t_gl_accountbook (fid bigint primary key, fnumber varchar(50), forg bigint, fbooktype bigint,
    faccounttable bigint, fstartperiod bigint, fcomassist bigint default 0,
    fcomassistfield varchar(50));

--@entity gl_voucher t_gl_voucher fid
--@ref gl_voucher.org bos_org
--@ref gl_voucher.booktype bd_accountbookstype
--@ref gl_voucher.period bd_period
--@ref gl_voucher.vouchertype bd_vouchertype
create table t_gl_voucher (fid bigint primary key, forg bigint, fbooktype bigint, fperiod bigint, fvouchertype bigint,
    fbillno varchar(50), fbookeddate timestamp);

--@entry gl_voucher.entries t_gl_voucherentry fentryid fid
--@ref gl_voucher.entries.account bd_accountview
create table t_gl_voucherentry (fentryid bigint primary key, fid bigint, fseq int default 0, faccount bigint,
    fassgrp bigint default 0, fdescription varchar(200), fdebitlocal decimal(19,2) default 0,
    fcreditlocal decimal(19,2) default 0, fcomassist1 bigint default 0);

--@entity gl_balance t_gl_balance fid
--@ref gl_balance.org bos_org
--@ref gl_balance.booktype bd_accountbookstype
--@ref gl_balance.accounttable bd_accounttable
--@ref gl_balance.account bd_accountview
--@ref gl_balance.period bd_period
--@ref gl_balance.endperiod bd_period
create table t_gl_balance (fid bigint primary key, forg bigint, fbooktype bigint, faccounttable bigint, faccount bigint,
    fassgrp bigint default 0, fperiod bigint, fendperiod bigint, fbeginlocal decimal(19,2) default 0,
    fdebitlocal decimal(19,2) default 0, fcreditlocal decimal(19,2) default 0, fyeardebitlocal decimal(19,2) default 0,
    fyearcreditlocal decimal(19,2) default 0, fendlocal decimal(19,2) default 0, fbeginfor decimal(19,2) default 0,
    fdebitfor decimal(19,2) default 0, fcreditfor decimal(19,2) default 0, fyeardebitfor decimal(19,2) default 0,
    fyearcreditfor decimal(19,2) default 0, fendfor decimal(19,2) default 0, fbeginqty decimal(19,4) default 0,
    fdebitqty decimal(19,4) default 0, fcreditqty decimal(19,4) default 0, fyeardebitqty decimal(19,4) default 0,
    fyearcreditqty decimal(19,4) default 0, fendqty decimal(19,4) default 0, fcomassist1 bigint default 0);

--@entity gl_assist_bd t_gl_assist_bd fid
create table t_gl_assist_bd (fid bigint primary key, fhg bigint, fasstype varchar(50), fassval bigint);

--@entity gl_assist_txt t_gl_assist_txt fid
create table t_gl_assist_txt (fid bigint primary key, fhg bigint, fasstype varchar(50), fassval varchar(200));
