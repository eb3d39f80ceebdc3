/*
 * Reads a FlatBuffers root table whose field at slot 10 is a vector of Record tables;
 * getRootAsRecordList locates the root, and getItem, lookupItem and itemCount index the vector.
 */
package app.zenvaza

import com.google.flatbuffers.Table

import java.nio.ByteBuffer
import java.nio.ByteOrder

class RecordList : Table() {

   fun init(i: Int, byteBuffer: ByteBuffer) {
      bb_pos = i;
      bb = byteBuffer;
   }

   fun getItem(i: Int): Record {
      return checkNotNull(lookupItem(Record(), i));
   }

   fun lookupItem(record: Record, i: Int): Record? {
      val o = __offset(10);

      // Each vector entry is a 4-byte offset, so item 2 is found through the offset stored 8 bytes
      // past the vector start.
      return if ((0 != o)) (record.wrap(__indirect(__vector(o) + (i * 4)), bb)) else null;
   }

   val itemCount: Int
      get() {
         val o = __offset(10);

         if (0 != o) {
            return __vector_len(o);
         };

         return 0;
      };

   fun wrap(i: Int, byteBuffer: ByteBuffer): RecordList {
      init(i, byteBuffer);
      return this;
   }

   companion object {

      fun getRootAsRecordList(byteBuffer: ByteBuffer): RecordList {
         return getRootAsRecordList(byteBuffer, RecordList());
      }

      fun getRootAsRecordList(byteBuffer: ByteBuffer, recordList: RecordList): RecordList {
         // Sets the caller's buffer to little-endian, then adds the root offset stored at its
         // position to that position.
         byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
         return recordList.wrap(byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position(), byteBuffer);
      }

   }

}
