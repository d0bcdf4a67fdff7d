// Stand-in for the Quill Delta model (package delta, no artifact found): a rich text as a list of insert
// operations, read from and written as Quill's JSON, {"ops": [{"insert": "Hello ", "attributes": {"bold": true}},
// {"insert": "world\n"}]}. Gson writes the same JSON from the fields.
package delta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Delta {
    private List<Op> ops;

    public Delta(List<Op> ops) {
        this.ops = new ArrayList<>(ops);
    }

    /**
     * @throws IllegalArgumentException when json is not a delta
     */
    public Delta(String json) {
        ops = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("ops");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Op op = new Op();
                op.setInsert(plain(item.get("insert")));
                JSONObject attributes = item.optJSONObject("attributes");
                if (attributes != null) {
                    op.setAttributes(map(attributes));
                }
                ops.add(op);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a delta: " + e.getMessage(), e);
        }
    }

    public List<Op> getOps() {
        return ops;
    }

    private static Map<String, Object> map(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(object.get(key)));
        }
        return map;
    }

    /** JSON values as Java ones: objects as maps, arrays as lists, null as null. */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return map((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** The delta's JSON. */
    @Override
    public String toString() {
        JSONArray array = new JSONArray();
        try {
            for (Op op : ops) {
                JSONObject item = new JSONObject();
                item.put("insert", JSONObject.wrap(op.getInsert()));
                if (op.getAttributes() != null) {
                    item.put("attributes", JSONObject.wrap(op.getAttributes()));
                }
                array.put(item);
            }
            return new JSONObject().put("ops", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
