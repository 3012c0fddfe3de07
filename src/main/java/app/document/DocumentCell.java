/*
 * Holds one displayed cell: its reference label, its current text and whether edits are allowed;
 * null arguments become empty strings.
 */
package app.document;

public final class DocumentCell {
    public final boolean editable;
    public final String reference;
    public String value;
    
    public DocumentCell(String reference, String value, boolean editable) {
    	this.reference = reference != null ? reference : "";
    	this.value = value != null ?  value : "";
    	this.editable = editable;
    }

}
