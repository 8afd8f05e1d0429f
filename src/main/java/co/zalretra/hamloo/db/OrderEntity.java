/*
 * A stored order row holding only JSON text. The empty constructor lets OrmLite build instances.
 */
package co.zalretra.hamloo.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "order")
public class OrderEntity {

    @DatabaseField
    private String json;

    public OrderEntity() {
    }

    public OrderEntity(String json) {
        this.json = json;
    }
}
