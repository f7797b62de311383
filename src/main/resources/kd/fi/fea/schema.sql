-- The tables of the audit-data export's own entities (fea_*), with their entity declarations:
-- "--@entity name table key", "--@entry entity.path table key parentkey", "--@ref entity[.entry].property entity".

--@entity fea_standard t_fea_standard fid
create table t_fea_standard (fid bigint primary key, fnumber varchar(50), fname varchar(100), ffiletype varchar(10));

--@entity fea_datastructure t_fea_datastructure fid
create table t_fea_datastructure (fid bigint primary key, fnumber varchar(50), fname varchar(100), fentity varchar(50),
    fbillname varchar(100));

--@entry fea_datastructure.entryentity t_fea_datastructureentry fentryid fid
create table t_fea_datastructureentry (fentryid bigint primary key, fid bigint, fseq int default 0,
    fnumber varchar(50), fnodename varchar(100), fvaluedesc varchar(200), fsourcetype varchar(10), fvalue varchar(200),
    fisassistitem boolean default false);

--@entity fea_plan t_fea_plan fid
--@ref fea_plan.group fea_standard
create table t_fea_plan (fid bigint primary key, fnumber varchar(50), fname varchar(100), fgroup bigint);

--@entry fea_plan.structentry t_fea_planstruct fentryid fid
--@ref fea_plan.structentry.struct fea_datastructure
create table t_fea_planstruct (fentryid bigint primary key, fid bigint, fseq int default 0, fstandardentry bigint,
    fstruct bigint);

--@entity fea_export_task t_fea_exporttask fid
--@ref fea_export_task.plan fea_plan
--@ref fea_export_task.booktype bd_accountbookstype
--@ref fea_export_task.beginperiod bd_period
--@ref fea_export_task.endperiod bd_period
create table t_fea_exporttask (fid bigint primary key, fnumber varchar(50), fplan bigint, fbooktype bigint,
    fbeginperiod bigint, fendperiod bigint, fcomassistfilter varchar(500), ftaskstatus varchar(10) default 'A',
    ftotalprocess decimal(10,2) default 0, fendtime timestamp);

--@entry fea_export_task.taskentry t_fea_exporttaskentry fentryid fid
--@ref fea_export_task.taskentry.org bos_org
--@ref fea_export_task.taskentry.struct fea_datastructure
create table t_fea_exporttaskentry (fentryid bigint primary key, fid bigint, fseq int default 0, forg bigint,
    fstandardentry bigint, fstruct bigint default 0, fzipname varchar(100), fsubtaskstatus varchar(10) default 'A',
    fsubprocess decimal(10,2) default 0, ftaskstarttime timestamp, ftaskendtime timestamp, ffileexpiretime timestamp,
    fzipfilesize bigint default 0, fzipfileurl varchar(500), fsrvinstance varchar(100), ferrorinfo varchar(100),
    ferrorinfo_tag varchar);

--@entry fea_export_task.taskentry.subtaskentry t_fea_tasksubentry fdetailid fentryid
--@ref fea_export_task.taskentry.subtaskentry.detailstruct fea_datastructure
create table t_fea_tasksubentry (fdetailid bigint primary key, fentryid bigint, fseq int default 0,
    fdetailstruct bigint default 0, fbeginindex int default 0, fendindex int default 0,
    ftaskdetailstatus varchar(10) default 'A', ffilesize bigint default 0, ferrortext varchar(255),
    ferrortext_tag varchar, ftmpfileurl varchar(500));

--@entity fea_exportpageconfig t_fea_exportpageconfig fid
--@ref fea_exportpageconfig.bizobj bos_entityobject
create table t_fea_exportpageconfig (fid bigint primary key, fbizobj varchar(50), ffiletype varchar(10),
    fisperiod boolean default false, fpagesize int);

--@entity fea_exportlog t_fea_exportlog fid
--@ref fea_exportlog.org bos_org
--@ref fea_exportlog.plan fea_plan
create table t_fea_exportlog (fid bigint primary key, fuser bigint, fdatetime timestamp, ffiletype varchar(10),
    forg bigint, fplan bigint);

--@entity fea_custom_value t_fea_custom_value fid
create table t_fea_custom_value (fid bigint primary key);
