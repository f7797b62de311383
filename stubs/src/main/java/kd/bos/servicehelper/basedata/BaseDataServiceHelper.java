/*
 * Stand-in of the platform's base data service: the base data an organisation may use.
 */
package kd.bos.servicehelper.basedata;

import java.util.Collections;

import kd.bos.entity.EntityMeta;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The rows whose createorg is the org where the entity has one, else a filter that every row passes. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (EntityMeta.of(entityName).columns.containsKey("createorg")) {
            return new QFilter("createorg", QCP.equals, orgId);
        }
        return new QFilter("id", QCP.not_in, Collections.emptyList());
    }
}
