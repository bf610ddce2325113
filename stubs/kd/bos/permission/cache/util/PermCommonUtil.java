package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's PermCommonUtil: turns filter-grid JSON, an array of rows
 * {"fieldName", "compareType", "value"}, into one QFilter that and-s the rows; null when empty.
 */
public class PermCommonUtil {

    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String filterJson) {
        QFilter filter = null;
        JSONArray rows = filterJson == null || filterJson.isEmpty() ? new JSONArray() : JSON.parseArray(filterJson);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            QFilter rowFilter = new QFilter(row.getString("fieldName"), row.getString("compareType"), row.get("value"));
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
        return filter;
    }
}
