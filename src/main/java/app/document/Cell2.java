package app.document;

public final class Cell2 {
    public final boolean editable;
    public final String reference;
    public String value;
    
    /**
     * A null reference or value is stored as an empty string.
     */
    public Cell2(String reference, String value, boolean editable) {
    	this.reference = reference != null ? reference : "";
    	this.value = value != null ?  value : "";
    	this.editable = editable;
    }

}
