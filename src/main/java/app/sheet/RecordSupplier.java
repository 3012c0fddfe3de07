package app.sheet;

import message.WebViewTimeoutTask;

import records.CellRecord;
import records.IdRecord;

import util.MessageSupplier;

public final class RecordSupplier implements MessageSupplier {

  public final CellRecord record;

  public RecordSupplier(CellRecord record) {
    this.record = record;
  }

  @Override
  public Object get() {
    // Id records are shown by their id in hexadecimal; any other record falls back to its own
    // string form.
    if (record instanceof IdRecord) {
      return new WebViewTimeoutTask("record id = " + Integer
          .toHexString(((IdRecord) record).recordId()));
    }
    return new WebViewTimeoutTask("record = " + record);
  }
}
