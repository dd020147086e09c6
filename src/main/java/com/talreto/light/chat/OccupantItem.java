package com.talreto.light.chat;

/**
 * One row of a room's occupant list: a group header (label = count, data = category key) or an
 * entry carrying an occupant's full room JID.
 */
public class OccupantItem {

    public enum ItemType {
        group,
        entry
    }

    private String account;
    private String jid;
    private ItemType type;
    private String label;
    private Object data;

    public OccupantItem(String account, String jid, ItemType type) {
        this.account = account;
        this.jid = jid;
        this.type = type;
    }

    public String getAccount() {
        return account;
    }

    public String getJid() {
        return jid;
    }

    public boolean isGroup() {
        return type == ItemType.group;
    }

    public boolean isEntry() {
        return type == ItemType.entry;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
