/*
 * Exposes the mirror-table base class under draft-table names: each public method forwards to one
 * inherited mirror operation on the table named in the constructor, and the mirror prefix hook is
 * fixed to DRAFT_.
 */
package aca.libs;

public class AfvDraftTablesMaintenance extends AfvMirrorTable {

    public AfvDraftTablesMaintenance(final String realTableName) {
        super(realTableName);
    }

    public boolean createDraftTable() {
        return super.createMirror();
    }

    public boolean destroyDraftTable() {
        return super.destroyMirror();
    }

    public boolean hasDraftData() {
        return super.hasMirrorData();
    }

    public boolean clearDraftTable() {
        return super.clearMirror();
    }

    public String getDraftTableName() {
        return super.getMirrorName();
    }

    public String getTableName() {
        return super.getSourceName();
    }

    public boolean isDrafTableExists() {
        return super.isMirrorExists();
    }

    @Override
    protected String mirroPrefix() {
        return "DRAFT_";
    }
}
