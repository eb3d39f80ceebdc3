/*
 * Reads one FlatBuffers table of seven string fields from a ByteBuffer; wrap or init points the
 * accessor at a table position, and each getter looks its field up through the vtable on every
 * call.
 */
package app.zenvaza

import com.google.flatbuffers.Table

import java.nio.ByteBuffer

class Record : Table() {

   fun init(i: Int, byteBuffer: ByteBuffer) {
      bb_pos = i;
      bb = byteBuffer;
   }

   val key: String?
      get() {
         // __offset returns 0 for a field absent from this table, which each optional getter turns
         // into null.
         val o = __offset(14);

         if (0 != o) {
            return __string(o + bb_pos);
         };

         return null;
      };

   val value: String?
      get() {
         val o = __offset(16);

         if (0 != o) {
            return __string(o + bb_pos);
         };

         return null;
      };

   val label: String?
      get() {
         val o = __offset(12);

         if (0 != o) {
            return __string(o + bb_pos);
         };

         return null;
      };

   val id: String
      get() = __string(__offset(8) + bb_pos);

   val url: String?
      get() {
         val o = __offset(10);

         if (0 != o) {
            return __string(o + bb_pos);
         };

         return null;
      };

   val type: String?
      get() {
         val o = __offset(4);

         if (0 != o) {
            return __string(o + bb_pos);
         };

         return null;
      };

   val name: String?
      get() {
         val o = __offset(6);

         if (0 != o) {
            return __string(o + bb_pos);
         };

         return null;
      };

   /**
    * Returns this so one Record instance can be rewrapped onto different tables.
    */
   fun wrap(i: Int, byteBuffer: ByteBuffer): Record {
      init(i, byteBuffer);
      return this;
   }

   companion object {



   }

}
