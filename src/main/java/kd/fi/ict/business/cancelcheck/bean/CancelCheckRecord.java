/*
 * Immutable description of a related-record entity: its entity id and the names of the status,
 * balance, amount, timestamp and converted-amount fields that the cancel-check service reads and
 * writes. Each getter returns a field name, not a value. getSelectFields builds the
 * comma-separated field list that is passed to the record load.
 */
package kd.fi.ict.business.cancelcheck.bean;

public class CancelCheckRecord {
    private final String entityId;
    private final String statusFiled;
    private final String locBalFiled;
    private final String oriBalFiled;
    private final String locAmountField;
    private final String lastupdateTime;
    private final String amt;
    private final String amtloc;
    private final String convertamt;
    private final String convertamtbal;

    public CancelCheckRecord(String entityId, String statusFiled, String locBalFiled, String oriBalFiled, String locAmountField, String lastupdateTime,
                             String amt, String amtloc, String convertamt, String convertamtbal) {
        this.entityId = entityId;
        this.statusFiled = statusFiled;
        this.locBalFiled = locBalFiled;
        this.oriBalFiled = oriBalFiled;
        this.locAmountField = locAmountField;
        this.lastupdateTime = lastupdateTime;
        this.amt = amt;
        this.amtloc = amtloc;
        this.convertamt = convertamt;
        this.convertamtbal = convertamtbal;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getStatusFiled() {
        return statusFiled;
    }

    public String getLocBalFiled() {
        return locBalFiled;
    }

    public String getOriBalFiled() {
        return oriBalFiled;
    }

    public String getLocAmountField() {
        return locAmountField;
    }

    public String getLastupdateTime() {
        return lastupdateTime;
    }

    public String getAmt() {
        return amt;
    }

    public String getAmtloc() {
        return amtloc;
    }

    public String getConvertamt() {
        return convertamt;
    }

    public String getConvertamtbal() {
        return convertamtbal;
    }

    public String getSelectFields() {
        // When the local and original balance names are the same field, that field is listed once
        // and the list carries convertamt and convertamtbal. Otherwise both balances are listed,
        // together with amt and amtloc.
        if (locBalFiled.equals(oriBalFiled)) {
            return String.join(",", new String[]{statusFiled, locBalFiled, locAmountField, lastupdateTime, amt, convertamt, convertamtbal});
        }
        return String.join(",", statusFiled, locBalFiled, oriBalFiled, locAmountField, lastupdateTime, amt, amtloc);
    }
}
