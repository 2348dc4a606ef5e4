/*
 * Groups unrelated static helpers with a few instance methods that depend on the abstract
 * getConfig and getTypeFactory. Locale records are written and read as a small XML file under a
 * shared lock, and an empty value deletes the file. AI task receipts and folder resume manifests
 * are checked field by field from JSON, and each failure goes to ErrorReporter with a code and a
 * message. Font helpers copy a stream to a temp file, map a Uri into memory and find the emoji
 * data map inside a font's meta table. The instance methods resolve converters, create instances
 * and raise definition errors.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class AppStorageUtils {
   /**
    * Held by saveAppLocales and loadAppLocales, so a read cannot interleave with a write or a
    * delete of the locale record file.
    */
   public static final Object LOCK = new Object();
   public static final MergedCallback DEFAULT_FORMAT = new MergedCallback((byte) 7);

   public AppStorageUtils() {
   }

   /**
    * Creates the extras bundle if it is missing. The offset argument is stored under the
    * selection-head key and length under the selection-end key, so callers must pass the head and
    * end positions.
    */
   public static void setSurroundingText(EditorInfo editorInfo, CharSequence surroundingText, int offset, int length) {
      if (editorInfo.extras == null) {
         editorInfo.extras = new Bundle();
      }

      SpannableStringBuilder text;
      if (surroundingText == null) {
         text = null;
      } else {
         // Copies the text into a SpannableStringBuilder so that later edits to the caller's
         // CharSequence do not reach the extras; a null text is stored as null.
         text = new SpannableStringBuilder(surroundingText);
      }

      editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", text);
      editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", offset);
      editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", length);
   }

   /**
    * Each failed check calls ErrorReporter.fail and then returns, so later checks are skipped. The
    * key set must match exactly, so a missing key or an extra key is rejected.
    */
   public static final void validateReceipt(JSONObject receipt) throws JSONException {
      Iterator<String> keys = receipt.keys();
      if (!SequenceUtils.toSet(SequenceUtils.asSequence(keys)).equals(SetUtils.setOf(new String[]{"id", "savedAt", "goal", "summary", "operations"}))) {
         ErrorReporter.fail("AI_RECEIPT_INVALID", "任务回执格式不完整，未保存。");
         return;
      }

      // Reads the id with a bound of 36, the length of a canonical UUID string.
      String id = SyncUtils.getBoundedString(receipt, "id", 36);

      Object idResult;
      try {
         UUID uuid = UUID.fromString(id);
         boolean valid;
         // The round trip rejects non-canonical text that UUID.fromString still accepts; for
         // example, "1-2-3-4-5" parses but prints as "00000001-0002-0003-0004-000000000005", so it
         // fails.
         if (Check.areEqual(uuid.toString(), id)) {
            int version = uuid.version();
            // versions 1-8 with the standard variant, or the nil / max UUID
            valid = 1 <= version && version < 9 && uuid.variant() == 2
                  || id.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")
                  || id.equalsIgnoreCase("ffffffff-ffff-ffff-ffff-ffffffffffff");
         } else {
            valid = false;
         }
         idResult = valid;
      } catch (Throwable e) {
         idResult = new FailureResult(e);
      }

      // A parse exception becomes a FailureResult, which counts as an invalid id rather than
      // propagating.
      Boolean idValid = (Boolean) (idResult instanceof FailureResult ? Boolean.FALSE : idResult);
      if (!idValid) {
         ErrorReporter.fail("AI_RECEIPT_INVALID", "任务回执编号无效，未保存。");
         return;
      }

      // The limit counts characters of the serialized JSON, not bytes.
      if (receipt.toString().length() > 200000) {
         ErrorReporter.fail("AI_RECEIPT_INVALID", "任务回执过大，未保存。");
         return;
      }

      // The returned strings are discarded, so these calls matter only for the checking done
      // inside getBoundedString.
      SyncUtils.getBoundedString(receipt, "goal", 16000);
      SyncUtils.getBoundedString(receipt, "summary", 65536);
      if (!(receipt.get("savedAt") instanceof Number)) {
         ErrorReporter.fail("AI_RECEIPT_INVALID", "任务回执时间无效，未保存。");
         return;
      }

      double savedAt = receipt.getDouble("savedAt");
      // Because every NaN comparison is false, this rejects NaN and infinities, and the lower
      // bound rejects zero and negative times.
      if (!(Math.abs(savedAt) <= Double.MAX_VALUE && savedAt > 0.0D)) {
         ErrorReporter.fail("AI_RECEIPT_INVALID", "任务回执时间无效，未保存。");
         return;
      }

      JSONArray operations = receipt.getJSONArray("operations");
      // Exactly 100 operations are still accepted.
      if (operations.length() > 100) {
         ErrorReporter.fail("AI_RECEIPT_INVALID", "任务回执操作过多，未保存。");
         return;
      }

      ArrayList operationList = Check.toList(operations);
      int size = operationList.size();
      for (int i = 0; i < size; i++) {
         // An element that is not a JSONObject throws ClassCastException here instead of being
         // reported through ErrorReporter.
         JSONObject operation = (JSONObject) operationList.get(i);
         if (!JsonKeys.keySet(operation).equals(SetUtils.setOf(new String[]{"id", "label", "target", "status"}))) {
            ErrorReporter.fail("AI_RECEIPT_INVALID", "任务回执操作格式无效，未保存。");
            return;
         }

         SyncUtils.getBoundedString(operation, "id", 100);
         SyncUtils.getBoundedString(operation, "label", 100);
         SyncUtils.getBoundedString(operation, "target", 1024);
         SyncUtils.getBoundedString(operation, "status", 30);
      }
   }

   /**
    * Only Integer and Long values pass. A missing key (opt returns null) or a double such as 5.0
    * is reported, and 0 is returned.
    */
   public static final long readLongField(String key, JSONObject object) {
      Object value = object.opt(key);
      if (value instanceof Integer || value instanceof Long) {
         return ((Number) value).longValue();
      } else {
         ErrorReporter.fail("RESUME_RECORD", "文件夹恢复记录无效。");
         return 0L;
      }
   }

   public static String appendDetail(String message, String detail) {
      if (detail == null) {
         return message;
      } else {
         // For example, ("Load failed", "timeout") gives "Load failed: timeout".
         return JsonKeys.concat(message, ": ", detail);
      }
   }

   public static String quoteTruncated(String text) {
      if (text == null) {
         return "[N/A]";
      } else {
         // Text longer than 500 characters keeps its first and last 500 joined by "]...["; 1200
         // characters become 1005 inside the quotes. At 501 characters the two halves overlap, and
         // the output is longer than the input.
         return JsonKeys.concat("\"", text.length() > 500 ? new StringBuilder(text.substring(0, 500)).append("]...[").append(text.substring(text.length() - 500)).toString() : text, "\"");
      }
   }

   public static void requireNotNull(Object value, String message) {
      if (value == null) {
         Preconditions.reportNull(message);
      }
   }

   /**
    * The file is truncated, not appended to, and inputStream is never closed here, so the caller
    * keeps ownership of it. The method returns true only on reaching end of stream.
    */
   public static boolean copyStreamToFile(File file, InputStream inputStream) {
      // Lifts the StrictMode disk-write check for this thread; the finally block restores the
      // previous policy on every path.
      StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
      FileOutputStream output = null;
      try {
         output = new FileOutputStream(file, false);
         byte[] buffer = new byte[1024];
         while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
               return true;
            }
            output.write(buffer, 0, read);
         }
      } catch (IOException e) {
         Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
         return false;
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException ignored) {
            }
         }
         StrictMode.setThreadPolicy(policy);
      }
   }

   public static final FailureResult wrapError(Throwable error) {
      return new FailureResult(error);
   }

   /**
    * Needs a declared no-argument constructor. If it is missing, or instantiation or access fails,
    * the failure is reported and null is returned. A non-public constructor throws
    * RuntimeException.
    */
   public static ValueType createInstance(Class type) {
      Constructor constructor;
      try {
         constructor = type.getDeclaredConstructor();
      } catch (NoSuchMethodException e) {
         ErrorReporter.instantiationFailed(e, type, "Cannot create an instance of ");
         return null;
      }

      if (!Modifier.isPublic(constructor.getModifiers())) {
         throw new RuntimeException("Cannot create an instance of " + type);
      }

      try {
         Object instance = constructor.newInstance();
         return (ValueType) instance;
      } catch (InstantiationException e) {
         ErrorReporter.instantiationFailed(e, type, "Cannot create an instance of ");
         return null;
      } catch (IllegalAccessException e) {
         ErrorReporter.instantiationFailed(e, type, "Cannot create an instance of ");
         return null;
      } catch (InvocationTargetException e) {
         // Rethrows the InvocationTargetException itself, not its cause, even though the method
         // declares no checked exception.
         throw rethrow(e);
      }
   }

   /**
    * Runs several passes over the entries. The first validates each path, its attributes and the
    * running size. The second requires a directory root and a directory parent for every entry.
    * The entries are then sorted into JSON, and the result must stay within 2 MiB of UTF-8. Any
    * failure reports and returns null.
    */
   public static final JSONObject buildFolderManifest(String id, JSONObject request, String remoteKey, String targetPath, ArrayList<RemoteFileInfo> entries) throws JSONException {
      Object idResult;
      try {
         // Checks only the canonical round trip, with no version or variant check, unlike
         // validateReceipt.
         idResult = ListUtils.sameText(UUID.fromString(id).toString(), id);
      } catch (Throwable e) {
         idResult = new FailureResult(e);
      }

      Boolean idValid = (Boolean) (idResult instanceof FailureResult ? Boolean.FALSE : idResult);
      if (!idValid) {
         ErrorReporter.fail("RESUME_RECORD", "文件夹任务编号无效。");
         return null;
      }

      RemotePathUtil.checkAbsolutePath(targetPath, false);
      // The list must hold between 1 and 10000 entries.
      if (entries.isEmpty() || entries.size() > 10000) {
         ErrorReporter.fail("FILE_LIMIT", "文件夹项目数超出限制。");
         return null;
      }

      LinkedHashMap<String, RemoteFileInfo> byPath = new LinkedHashMap<>();
      int count = entries.size();
      long totalSize = 0L;

      for (int i = 0; i < count; i++) {
         RemoteFileInfo entry = entries.get(i);
         String path = entry.path;
         long size = entry.size;
         List segments;
         // The root entry has an empty path and gets no segments.
         if (path.length() == 0) {
            segments = EmptyLists.LIST;
         } else {
            segments = StringSplitter.split(entry.path, new char[]{'/'}, 6);
         }

         boolean pathValid = false;
         // Allows at most 63 segments; an empty segment or any invalid name fails the whole path.
         if (segments.size() < 64) {
            pathValid = true;
            for (String segment : (List<String>) segments) {
               if (segment.length() == 0) {
                  pathValid = false;
                  break;
               }

               Object nameResult;
               try {
                  int nameLength = segment.length();
                  // A name must be 1 to 240 characters, must not be "." or "..", and must contain
                  // no slash, backslash, control character or DEL.
                  if (!(1 <= nameLength && nameLength < 241 && !segment.equals(".") && !segment.equals("..")
                        && !Pattern.compile("[/\\\\\\x00-\\x1f\\x7f]").matcher(segment).find())) {
                     throw new TransferException("FILE_NAME", "名称不能含路径分隔符或控制字符。");
                  }
                  nameResult = segment;
               } catch (Throwable e) {
                  nameResult = new FailureResult(e);
               }

               if (nameResult instanceof FailureResult) {
                  pathValid = false;
                  break;
               }
            }

            if (pathValid) {
               // Checks the joined length. For example, targetPath "/data" (5) with path "a/b" (3)
               // gives 5 + 3 + 1 = 9, within 4096. The root adds nothing.
               pathValid = targetPath.length() + (segments.isEmpty() ? 0 : path.length() + 1) <= 4096;
            }
         }

         if (!pathValid) {
            ErrorReporter.fail("RESUME_RECORD", "文件夹清单路径无效。");
            return null;
         }

         long mode = entry.mode;
         // Mode must fit in 32 unsigned bits. put runs only after the size and mode checks pass,
         // and a non-null return means the path was already seen, so duplicates fail.
         if (!(size >= 0L && 0L <= mode && mode < 4294967296L && byPath.put(path, entry) == null)) {
            ErrorReporter.fail("RESUME_RECORD", "文件夹清单属性无效或项目重复。");
            return null;
         }

         // Directory sizes are not counted. File sizes are summed against a 4 GiB cap by
         // addWithinLimit.
         if (!entry.directory) {
            totalSize = SetUtils.addWithinLimit(totalSize, size, 4294967296L, "单次文件夹下载上限 4 GiB。");
         }
      }

      // The root is the entry stored under the empty path.
      RemoteFileInfo root = byPath.get("");
      if (root == null || !root.directory) {
         ErrorReporter.fail("RESUME_RECORD", "文件夹清单根目录无效。");
         return null;
      }

      // every non-root entry needs a directory entry as its parent
      for (int i = 0; i < count; i++) {
         RemoteFileInfo entry = entries.get(i);
         if (entry.path.length() == 0) {
            continue;
         }

         // The parent lookup falls back to "", the root's key.
         RemoteFileInfo parent = byPath.get(StringSplitter.parentPath(entry.path, ""));
         if (parent == null || !parent.directory) {
            ErrorReporter.fail("RESUME_RECORD", "文件夹清单层级无效。");
            return null;
         }
      }

      JSONObject identity = DownloadResumeUtils.buildResumeRecord(request, remoteKey, targetPath, "folder-scan-v1", totalSize);
      JSONArray entryArray = new JSONArray();
      // Sorts a copy of the entries for output; byPath is used only for the checks above.
      Iterator iterator = Lists.sortedWith(entries, new EntryComparator((byte) 1)).iterator();

      while (iterator.hasNext()) {
         RemoteFileInfo entry = (RemoteFileInfo) iterator.next();
         entryArray.put(SyncUtils.buildJsonObject(new KeyValuePair[]{
               new KeyValuePair("path", entry.path),
               new KeyValuePair("directory", entry.directory),
               new KeyValuePair("size", entry.size),
               new KeyValuePair("modified", entry.modified),
               new KeyValuePair("mode", entry.mode)}));
      }

      JSONObject manifest = SyncUtils.buildJsonObject(new KeyValuePair[]{
            new KeyValuePair("version", 1),
            new KeyValuePair("id", id),
            new KeyValuePair("identity", identity),
            new KeyValuePair("entries", entryArray)});
      // Size is measured in UTF-8 bytes, so multibyte characters count more than once against the
      // 2097152-byte (2 MiB) limit.
      byte[] bytes = manifest.toString().getBytes(Charsets.UTF_8);
      if (bytes.length <= 2097152) {
         return manifest;
      }

      ErrorReporter.fail("FILE_LIMIT", "文件夹清单过大，无法保存恢复记录。");
      return null;
   }

   /**
    * Rounds to the nearest unit by adding half a unit, or subtracting half for negatives, before
    * the integer division. For example, 1,500,000 ns gives (1500000 + 500000) / 1000000 = 2 ms,
    * and 999,600 ns also falls in the ms branch as 1 ms. The thresholds of 999500 switch to the
    * larger unit just where rounding would reach 1000.
    */
   public static final String formatDuration(long nanos) {
      String text;
      if (nanos <= -999500000L) {
         text = (nanos - 500000000L) / 1000000000L + " s ";
      } else if (nanos <= -999500L) {
         text = (nanos - 500000L) / 1000000L + " ms";
      } else if (nanos <= 0L) {
         text = (nanos - 500L) / 1000L + " µs";
      } else if (nanos < 999500L) {
         text = (nanos + 500L) / 1000L + " µs";
      } else if (nanos < 999500000L) {
         text = (nanos + 500000L) / 1000000L + " ms";
      } else {
         // " s " carries a trailing space so every suffix is three characters long; "%6s" then
         // right-aligns the result to at least six characters.
         text = (nanos + 500000000L) / 1000000000L + " s ";
      }

      return String.format("%6s", Arrays.copyOf(new Object[]{text}, 1));
   }

   public static File createTempFontFile(Context context) {
      File cacheDir = context.getCacheDir();
      if (cacheDir == null) {
         return null;
      }

      // Adding the process and thread ids keeps concurrent callers from racing for the same names.
      String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";

      // Tries up to 100 numbered names. createNewFile returns false when a name already exists,
      // and an IOException also moves on to the next number. The method returns null once every
      // attempt fails.
      for (int i = 0; i < 100; ++i) {
         File file = new File(cacheDir, StringConcat.numbered(i, prefix));

         try {
            if (file.createNewFile()) {
               return file;
            }
         } catch (IOException ignored) {
         }
      }

      return null;
   }

   public static final void logDebugLine(Logger logger, TaskEntry task, QueueEntry queue, String message) {
      // Logs at FINE as the queue name, a space, the message left-justified to 22 characters, ": "
      // and the task name.
      logger.fine(new StringBuilder(queue.name).append(' ').append(String.format("%-22s", Arrays.copyOf(new Object[]{message}, 1))).append(": ").append(task.name).toString());
   }

   public static MappedByteBuffer mapUriToBuffer(Context context, Uri uri) {
      ContentResolver contentResolver = context.getContentResolver();
      // A missing Uri throws FileNotFoundException, an IOException, so it returns null just like a
      // null descriptor.
      try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", null)) {
         if (descriptor == null) {
            return null;
         }

         try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
            FileChannel channel = stream.getChannel();
            long size = channel.size();
            // Maps the whole file read-only. The mapping stays valid after try-with-resources
            // closes the stream and the descriptor.
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
         }
      } catch (IOException e) {
         return null;
      }
   }

   public static void saveAppLocales(Context context, String locales) {
      synchronized (LOCK) {
         // An empty value deletes the record instead of writing an empty attribute.
         if (locales.equals("")) {
            context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
            return;
         }

         FileOutputStream stream;
         try {
            // Mode 0 is private and overwrites any earlier record.
            stream = context.openFileOutput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file", 0);
         } catch (FileNotFoundException e) {
            Log.w("AppLocalesStorageHelper", "Storing App Locales : FileNotFoundException: Cannot open file androidx.appcompat.app.AppCompatDelegate.application_locales_record_file for writing ");
            return;
         }

         // Writes one element, <locales application_locales="..."/>. Serializer failures are only
         // logged, so callers cannot tell whether the write succeeded.
         XmlSerializer serializer = Xml.newSerializer();
         try {
            serializer.setOutput(stream, null);
            serializer.startDocument("UTF-8", Boolean.TRUE);
            serializer.startTag(null, "locales");
            serializer.attribute(null, "application_locales", locales);
            serializer.endTag(null, "locales");
            serializer.endDocument();
         } catch (Exception e) {
            Log.w("AppLocalesStorageHelper", "Storing App Locales : Failed to persist app-locales in storage ", e);
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException ignored) {
               }
            }
         }
      }
   }

   public static MetadataTable readFontMetadata(MappedByteBuffer mappedBuffer) {
      // duplicate gives an independent position and byte order over the same content, so the
      // caller's buffer is left untouched.
      ByteBuffer buffer = mappedBuffer.duplicate();
      buffer.order(ByteOrder.BIG_ENDIAN);
      ((Buffer) buffer).position(buffer.position() + 4);
      // The header's first 4 bytes are skipped. The table count is read as an unsigned 16-bit
      // value, and more than 100 tables is treated as unreadable.
      int tableCount = buffer.getShort() & 0xffff;
      if (tableCount > 100) {
         Platform.readError("Cannot read metadata.");
         return null;
      }

      ((Buffer) buffer).position(buffer.position() + 6);
      long metaOffset = -1L;
      // Each table record is 16 bytes: a tag, a skipped checksum, a 32-bit offset read as
      // unsigned, and a skipped length.
      for (int i = 0; i < tableCount; i++) {
         int tag = buffer.getInt();
         ((Buffer) buffer).position(buffer.position() + 4);
         long offset = buffer.getInt() & 0xffffffffL;
         ((Buffer) buffer).position(buffer.position() + 4);
         // 'meta' table
         if (1835365473 == tag) {
            metaOffset = offset;
            break;
         }
      }

      if (metaOffset != -1L) {
         // Moves forward from the end of the table records to the meta table's offset, then skips
         // the 12 bytes that come before the data-map count.
         int skip = (int) (metaOffset - buffer.position());
         ((Buffer) buffer).position(buffer.position() + skip);
         ((Buffer) buffer).position(buffer.position() + 12);
         long dataMapCount = buffer.getInt() & 0xffffffffL;

         for (int i = 0; i < dataMapCount; i++) {
            int tag = buffer.getInt();
            // Data-map offsets are relative to the start of the meta table, so metaOffset is added
            // when seeking.
            long dataOffset = buffer.getInt() & 0xffffffffL;
            buffer.getInt();
            // 'Emji' or 'emji' data map
            if (1164798569 != tag && 1701669481 != tag) {
               continue;
            }

            ((Buffer) buffer).position((int) (dataOffset + metaOffset));
            MetadataTable metadata = new MetadataTable();
            // The data that follows is little-endian. The buffer keeps that order, because it is
            // the buffer stored in metadata.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            int rootOffset = buffer.getInt(buffer.position());
            // The first int is the root offset from the current position, and the table's first
            // int is subtracted from it to reach the vtable. For example, at position 1000 a root
            // offset of 20 gives a table at 1020; if that holds 8, the vtable starts at 1012.
            int tablePosition = buffer.position() + rootOffset;
            metadata.data = buffer;
            metadata.position = tablePosition;
            int vtableStart = metadata.vtableStart = tablePosition - buffer.getInt(tablePosition);
            metadata.vtableSize = ((ByteBuffer) metadata.data).getShort(vtableStart);
            return metadata;
         }
      }

      Platform.readError("Cannot read metadata.");
      return null;
   }

   /**
    * A missing key gives an empty list. More than 20 receipts, a wrongly typed element or any JSON
    * error lands in the catch block, which reports AI_RECEIPT_STORE and returns null. On success
    * the raw JSONObjects are returned.
    */
   public static final List readAiReceipts(JSONObject object) {
      if (!object.has("aiReceipts")) {
         return EmptyLists.LIST;
      }

      try {
         JSONArray receipts = object.getJSONArray("aiReceipts");
         int length = receipts.length();
         if (length > 20) {
            throw new TransferException("AI_RECEIPT_INVALID", "任务回执过多。");
         }

         ArrayList list = Check.toList(receipts);
         int size = list.size();
         for (int i = 0; i < size; i++) {
            validateReceipt((JSONObject) list.get(i));
         }

         return list;
      } catch (Exception e) {
         ErrorReporter.fail("AI_RECEIPT_STORE", "任务回执无法安全读取，原有资料已保留。");
         return null;
      }
   }

   public static String loadAppLocales(Context context) {
      String locales;
      synchronized (LOCK) {
         locales = "";
         FileInputStream stream;
         try {
            // A missing file means no stored locales, so it returns "" without deleting anything.
            stream = context.openFileInput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
         } catch (FileNotFoundException e) {
            return "";
         }

         try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            // The depth is taken before the first next() and is 0, so only the document's end or a
            // closing tag back at that depth stops the loop.
            int depth = parser.getDepth();

            while (true) {
               int type = parser.next();
               // 1 = END_DOCUMENT, 3 = END_TAG, 4 = TEXT
               if (type == 1 || type == 3 && parser.getDepth() <= depth) {
                  break;
               }

               // Skips end tags and text. next() yields only start tags, end tags, text and the
               // document end, so this leaves start tags, and only one named "locales" is read.
               if (type == 3 || type == 4 || !parser.getName().equals("locales")) {
                  continue;
               }

               locales = parser.getAttributeValue(null, "application_locales");
               break;
            }
         } catch (XmlPullParserException | IOException e) {
            Log.w("AppLocalesStorageHelper", "Reading app Locales : Unable to parse through file :androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException ignored) {
               }
            }
         }

         // An empty result, whether from a parse failure or an empty attribute, deletes the file
         // so the same unreadable record is not parsed again.
         if (locales.isEmpty()) {
            context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
         }
      }

      return locales;
   }

   /**
    * Binary search of bytes.directory over its first segments.length slots for position + 1. An
    * exact match returns its index; otherwise the insertion point is returned. With [10, 25, 40],
    * position 9 returns 0 and position 12 returns 1.
    */
   public static final int findIndex(SegmentedBytes bytes, int position) {
      int low = 0;
      int[] directory = bytes.directory;
      int key = position + 1;
      int high = bytes.segments.length - 1;

      while (low <= high) {
         // Because + binds before >>>, this is (low + high) >>> 1; the unsigned shift keeps the
         // midpoint right even if the sum overflows int.
         int mid = low + high >>> 1;
         int value = directory[mid];
         if (value < key) {
            low = mid + 1;
         } else {
            if (value <= key) {
               return mid;
            }

            high = mid - 1;
         }
      }

      // not found: the insertion point
      return low;
   }

   public static void applyImmersiveFlags(Window window) {
      int sdk = Build.VERSION.SDK_INT;
      // API 35 and above, and API 30 and above, are handed to ApiHelper. Older versions OR the
      // flags into the existing visibility, so bits already set are kept.
      if (sdk >= 35) {
         ApiHelper.applyWindowApi35(window);
         return;
      }

      if (sdk >= 30) {
         ApiHelper.applyWindowApi30(window);
         return;
      }

      View decorView = window.getDecorView();
      // LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN
      decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 1792);
   }

   public AnnotationMap findType(Type type) {
      return type == null ? null : this.getTypeFactory().constructType(type);
   }

   /**
    * A Converter instance is returned as is. NoConverter or a marker class yields null. A class
    * implementing Converter is instantiated, overriding access modifiers only when the config
    * enables it. Any other class or value is reported as an error.
    */
   public Converter findConverter(Object value) {
      if (value instanceof Converter) {
         return (Converter) value;
      }

      if (value instanceof Class) {
         Class type = (Class) value;
         if (type != NoConverter.class && !EmptyIterators.isMarkerClass(type)) {
            if (Converter.class.isAssignableFrom(type)) {
               FlagUtils config = this.getConfig();
               return (Converter) EmptyIterators.createInstance(type, config.isEnabled(Feature.CAN_OVERRIDE_ACCESS_MODIFIERS));
            }

            Platform.definitionError(JsonKeys.describeClass(type, new StringBuilder("AnnotationIntrospector returned Class "), "; expected Class<Converter>"));
         }

         return null;
      }

      Platform.typeError("AnnotationIntrospector returned Converter definition of type ", value.getClass().getName(), "; expected type Converter or Class<Converter> instead");
      return null;
   }

   public TypeIdException createTypeIdException(AnnotationMap baseType, String typeId, String extraDetail) {
      // For example, type id "circle" with detail "known ids: [square]" gives "Could not resolve
      // type id 'circle' as a subtype of ...: known ids: [square]".
      String message = appendDetail("Could not resolve type id '" + typeId + "' as a subtype of " + EmptyIterators.describeType(baseType), extraDetail);
      return new TypeIdException(null, message, 0);
   }

   public ValueType buildDeserializer(ObjectIdSpec spec) {
      Class generatorType = spec.generatorType;
      FlagUtils config = this.getConfig();
      // Creates the generator with the same access-override rule as findConverter, then narrows it
      // to the spec's scope with castTo.
      return ((ValueType) EmptyIterators.createInstance(generatorType, config.isEnabled(Feature.CAN_OVERRIDE_ACCESS_MODIFIERS))).castTo(spec.scope);
   }

   public void checkInstantiable(ObjectIdSpec spec) {
      Class resolverType = spec.resolverType;
      FlagUtils config = this.getConfig();
      // Passes quietly only when createInstance yields null for the resolver type; any created
      // instance is reported through unexpectedInstance.
      if (EmptyIterators.createInstance(resolverType, config.isEnabled(Feature.CAN_OVERRIDE_ACCESS_MODIFIERS)) == null) {
         return;
      }

      ErrorReporter.unexpectedInstance();
   }

   public Object failUnknown(Class type, String message) {
      // The resolved type is discarded; the call ends in failWith, which always throws.
      this.findType(type);
      return this.failWith(message);
   }

   public Object failWith(String message) {
      // Only valid when this is a ValueKey; otherwise the cast throws ClassCastException.
      Generator generator = ((ValueKey) this).generator;
      // Always throws; the Object return type lets callers write return failWith(...).
      throw rethrow(new DefinitionException(generator, message));
   }

   /**
    * Supplies the feature flags that decide whether constructors may bypass access modifiers.
    */
   public abstract FlagUtils getConfig();

   /**
    * Used by findType to turn a reflected Type into the map it returns.
    */
   public abstract EmptyAnnotations getTypeFactory();

   public AppStorageUtils(int i) {
   }

   // throws a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased at runtime, so the original throwable propagates
      // unchanged. The RuntimeException return type lets callers write throw rethrow(e) so the
      // compiler sees the path end.
      throw (T) thrown;
   }
}
