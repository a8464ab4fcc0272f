/*
 * A lookup row naming one kind of sync operation in cas_synctype. The int constants are the row
 * ids, and the id-only constructor can use them to refer to a type without loading its name.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cas_synctype")
public class CasSyncType extends InternalEntity {


	private static final long serialVersionUID = 7327744528601455373L;

	public final static int CREATE = 1;
    public final static int DELETE = 2;
    public final static int UPDATE = 4;
    public final static int SERVER = 5;

    /**
     * Not final, so it can be reassigned; it starts with SERVER's value, 5.
     */
    public static int UPLOAD_BATCH = SERVER;


    @DatabaseField(columnName = "name")
    private String name;

    public CasSyncType() {
    }

    public CasSyncType(Integer id) {
        super(id);
    }

    public CasSyncType(Integer id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
