/*
 * RecordSupplier builds a log message only when the logger asks for it. A Record is described by
 * its sid in hex, and any other cell record by its toString.
 */
package app.sheet;

import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.Record;

import org.apache.logging.log4j.util.MessageSupplier;

public final class RecordSupplier implements MessageSupplier {

  public final CellValueRecordInterface record;

  public RecordSupplier(CellValueRecordInterface record) {
    this.record = record;
  }

  @Override
  public Message get() {
    if (record instanceof Record) {
      return new SimpleMessage("record id = " + Integer
          .toHexString(((Record) record).getSid()));
    }
    return new SimpleMessage("record = " + record);
  }
}
