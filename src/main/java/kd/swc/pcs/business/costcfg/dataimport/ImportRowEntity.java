package kd.swc.pcs.business.costcfg.dataimport;

import java.util.List;
import java.util.Map;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;

/** One imported record: its first sheet row, the row's cells by column index, its values by column key and, once merged and converted, all its rows and the cost config built from them. */
public class ImportRowEntity {

    private int rowIndex;
    private Map<Integer, String> data;
    private JSONObject jsonObjectData;
    private List<JSONObject> jsonObjectDataList;
    private String rowKey;
    private DynamicObject dyObj;

    public ImportRowEntity() {
    }

    public ImportRowEntity(int rowIndex, Map<Integer, String> data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Map<Integer, String> getData() {
        return data;
    }

    public JSONObject getJsonObjectData() {
        return jsonObjectData;
    }

    public void setJsonObjectData(JSONObject jsonObjectData) {
        this.jsonObjectData = jsonObjectData;
    }

    public List<JSONObject> getJsonObjectDataList() {
        return jsonObjectDataList;
    }

    public void setJsonObjectDataList(List<JSONObject> jsonObjectDataList) {
        this.jsonObjectDataList = jsonObjectDataList;
    }

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public DynamicObject getDyObj() {
        return dyObj;
    }

    public void setDyObj(DynamicObject dyObj) {
        this.dyObj = dyObj;
    }
}
