/*
 * Holds an x, y point read from JSON, with each coordinate 0 when absent; Lombok @Data supplies
 * the accessors, equals, hashCode and toString.
 */
package co.velvovex.klassroom.sdk.klassbook.model.template;

import org.json.JSONObject;

import lombok.Data;

@Data
public class KRPosition {
    private int x;
    private int y;

    public KRPosition(JSONObject data){
        build(data);
    }

    private void build(JSONObject data) {

        x = data.optInt("x");

        y = data.optInt("y");
    }
}
