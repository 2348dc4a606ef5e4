package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Trace;
import android.text.InputFilter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncUtils {
  public static long traceTagApp;
  public static Method isTagEnabledMethod;
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final byte[] VERSION_015 = {48, 49, 53, 0};
  public static final byte[] VERSION_010 = {48, 49, 48, 0};
  public static final byte[] VERSION_009 = {48, 48, 57, 0};
  public static final byte[] VERSION_005 = {48, 48, 53, 0};
  public static final byte[] VERSION_001 = {48, 48, 49, 0};
  public static final byte[] SECONDARY_VERSION_001 = {48, 48, 49, 0};
  public static final byte[] SECONDARY_VERSION_002 = {48, 48, 50, 0};

  public SyncUtils() {}

  public SyncUtils(int i) {}

  public static JSONObject defaultConfig() {
    return buildJsonObject(
        new KeyValuePair("format", "up-shell-cloud"),
        new KeyValuePair("version", 5),
        new KeyValuePair("entries", new JSONArray()),
        new KeyValuePair("credentials", new JSONArray()),
        new KeyValuePair("aiProfiles", new JSONArray()),
        new KeyValuePair(
            "commands",
            buildJsonObject(
                new KeyValuePair("commands", new JSONArray()),
                new KeyValuePair("groups", new JSONArray().put("")),
                new KeyValuePair("defaultGroup", ""))));
  }

  public static KeyValuePair mergeConfigs(
      JSONObject baseline, JSONObject local, JSONObject cloud, String winner) throws IOException, URISyntaxException, JSONException {
    ArrayList<String> conflicts = new ArrayList<>();
    JSONObject merged = defaultConfig();

    merged.put(
        "entries",
        mergeJsonArrays(
            conflicts,
            winner,
            stripEmptyHostFields(baseline.getJSONArray("entries")),
            stripEmptyHostFields(local.getJSONArray("entries")),
            stripEmptyHostFields(cloud.getJSONArray("entries")),
            new EntryMapper((byte) 0),
            new EntryMapper((byte) 1)));

    Iterable commandStates = ListUtil.listOf(new JSONObject[] {baseline, local, cloud});
    ArrayList<JSONObject> normalized = new ArrayList<>(CollectionSizing.sizeOf(commandStates));
    for (JSONObject state : (Iterable<JSONObject>) commandStates) {
      JSONObject value = state.optJSONObject("commands");
      JSONObject defaultCommands = value != null ? value : defaultConfig().getJSONObject("commands");
      normalized.add(defaultCommands);
    }

    JSONArray mergedCommands = mergeJsonArrays(
        conflicts,
        winner,
        normalized.get(0).getJSONArray("commands"),
        normalized.get(1).getJSONArray("commands"),
        normalized.get(2).getJSONArray("commands"),
        new EntryMapper((byte) 2),
        new EntryMapper((byte) 3));

    String defaultGroup =
        (String)
            resolveConflict(
                conflicts,
                winner,
                normalized.get(0).getString("defaultGroup"),
                normalized.get(1).getString("defaultGroup"),
                normalized.get(2).getString("defaultGroup"),
                "默认命令分组");

    List<List<String>> groupSets =
        new ArrayList<List<String>>(
            CollectionSizing.sizeOf(normalized));
    Iterator<JSONObject> groupIter = normalized.iterator();
    while (groupIter.hasNext()) {
      JSONObject state = groupIter.next();
      JSONArray arr = state.getJSONArray("groups");
      IntRange range = IntRanges.of(0, arr.length());
      ArrayList<String> groups = new ArrayList<>(CollectionSizing.sizeOf(range));
      Iterator rangeIter = range.iterator();
      while (true) {
        IndexRangeIterator indexIter = (IndexRangeIterator) rangeIter;
        if (!indexIter.hasNext) {
          break;
        }
        groups.add(arr.getString(indexIter.nextInt()));
      }
      groupSets.add(groups);
    }

    LinkedHashSet<String> mergedGroups = new LinkedHashSet<String>(MapUtils.mapCapacity(1));
    ArrayUtils.addAllTo(new String[] {defaultGroup}, mergedGroups);
    ArrayList<String> groupUnion = new ArrayList<>();
    {
      List<List<String>> groupSetsList = groupSets;
      for (List<String> list : groupSetsList) {
        CollectionOps.addAllTo(list, groupUnion);
      }
    }

    for (String group : ByteArrays.toList(new LinkedHashSet<String>(groupUnion))) {
      boolean hasBaseline = groupSets.get(0).contains(group);
      boolean hasLocal = groupSets.get(1).contains(group);
      boolean hasCloud = groupSets.get(2).contains(group);
      Object resolved = resolveConflict(conflicts, winner, Boolean.valueOf(hasBaseline), Boolean.valueOf(hasLocal), Boolean.valueOf(hasCloud), StringConcat.concat("命令分组：", group));
      if (Check.areEqual(resolved, Boolean.TRUE)) {
        mergedGroups.add(group);
      }
    }

    List<JSONObject> commandsList = Check.toObjectList(mergedCommands);
    Iterator<JSONObject> orphanIter = commandsList.iterator();
    while (orphanIter.hasNext()) {
      JSONObject command = orphanIter.next();
      if (!mergedGroups.contains(command.getString("group"))) {
        String groupName = command.getString("group");
        if (groupName.length() == 0) {
          groupName = "默认分组";
        }
        conflicts.add("命令分组已删除：".concat(groupName));
        if (!groupSets.get(winner.equals("cloud") ? 2 : 1).contains(command.getString("group"))) {
          command.put("group", defaultGroup);
        } else {
          mergedGroups.add(command.getString("group"));
        }
      }
    }

    List commands = Check.toObjectList(mergedCommands);
    int capacity = MapUtils.mapCapacity(CollectionSizing.sizeOf(commands));
    if (capacity < 16) {
      capacity = 16;
    }
    Map byId = new LinkedHashMap(capacity);
    Iterator byIdIter = commands.iterator();
    while (byIdIter.hasNext()) {
      JSONObject command = (JSONObject) byIdIter.next();
      byId.put(command.getString("id"), command);
    }

    List mergedIdsCommands =
        new ArrayList(
            CollectionSizing.sizeOf(normalized));
    Iterator idIter = normalized.iterator();
    while (idIter.hasNext()) {
      JSONObject state = (JSONObject) idIter.next();
      List stateCommands = JsonKeys.objectsAt("commands", state);
      List ids = new ArrayList(CollectionSizing.sizeOf(stateCommands));
      Iterator cmdIter = stateCommands.iterator();
      while (cmdIter.hasNext()) {
        Object command = cmdIter.next();
        ids.add(((JSONObject) command).getString("id"));
      }
      mergedIdsCommands.add(ids);
    }

    ArrayList<String> mergedCommandIds = new ArrayList<>();
    List baselineIds = (List) mergedIdsCommands.get(0);
    List localIds = (List) mergedIdsCommands.get(1);
    List cloudIds = (List) mergedIdsCommands.get(2);
    {
      Iterable commandIds =
          mergeThreeWay(
              conflicts,
              winner,
              baselineIds,
              localIds,
              cloudIds,
              byId.keySet(),
              "自定义命令排序");
      for (Object commandId : commandIds) {
        mergedCommandIds.add((String) commandId);
      }
    }

    ArrayList<String> groupPlus = new ArrayList<>();
    List groupIdsBaseline = groupSets.get(0);
    List groupIdsLocal = groupSets.get(1);
    List groupIdsCloud = groupSets.get(2);
    {
      List groupOrder =
          mergeThreeWay(
              conflicts,
              winner,
              groupIdsBaseline,
              groupIdsLocal,
              groupIdsCloud,
              mergedGroups,
              "命令分组排序");
      groupPlus.addAll(groupOrder);
    }
    groupPlus.addAll(mergedGroups);
    List<String> finalGroupOrder = ByteArrays.toList(new LinkedHashSet<String>(groupPlus));

    if (byId.size() > 200 || mergedGroups.size() > 100) {
      ErrorReporter.report("CLOUD_COMMAND_LIMIT", "合并后超过 200 条命令或 100 个分组，原资料已保留。");
      return null;
    }

    List mergedOrderedCommands =
        new ArrayList(
            CollectionSizing.sizeOf(mergedCommandIds));
    Iterator orderedIter = mergedCommandIds.iterator();
    while (orderedIter.hasNext()) {
      String id = (String) orderedIter.next();
      mergedOrderedCommands.add(
          (JSONObject)
              byId.get(id));
    }

    merged.put(
        "commands",
        buildJsonObject(
            new KeyValuePair("commands", new JSONArray(mergedOrderedCommands)),
            new KeyValuePair("groups", new JSONArray(finalGroupOrder)),
            new KeyValuePair("defaultGroup", defaultGroup)));

    Iterable credentialStates = ListUtil.listOf(new JSONObject[] {baseline, local, cloud});
    List<JSONArray> credentialArrays = new ArrayList<>(CollectionSizing.sizeOf(credentialStates));
    Iterator credentialIter = credentialStates.iterator();
    while (credentialIter.hasNext()) {
      JSONObject state = (JSONObject) credentialIter.next();
      JSONArray credentials;
      if (state.optInt("version") >= 4) {
        credentials = state.getJSONArray("credentials");
      } else {
        JSONObject mobile = state.optJSONObject("mobile");
        credentials = mobile != null ? mobile.optJSONArray("credentials") : null;
        if (credentials == null) {
          credentials = new JSONArray();
        }
      }
      credentialArrays.add(credentials);
    }

    merged.put(
        "credentials",
        mergeJsonArrays(conflicts, winner, credentialArrays.get(0), credentialArrays.get(1), credentialArrays.get(2), new EntryMapper((byte) 4), new EntryMapper((byte) 5)));

    Iterable modelStates = ListUtil.listOf(new JSONObject[] {baseline, local, cloud});
    List<JSONArray> modelArrays = new ArrayList<>(CollectionSizing.sizeOf(modelStates));
    Iterator modelIter = modelStates.iterator();
    while (modelIter.hasNext()) {
      JSONObject state = (JSONObject) modelIter.next();
      JSONArray models = state.optJSONArray("aiProfiles");
      modelArrays.add(models != null ? models : new JSONArray());
    }

    Set keySet = CloudModelBackup.REQUIRED_FIELDS;
    JSONArray mergedModels = mergeJsonArrays(
        conflicts,
        winner,
        modelArrays.get(0),
        modelArrays.get(1),
        modelArrays.get(2),
        new EntryMapper((byte) 6),
        new EntryMapper((byte) 7));
    CloudModelBackup.validateBackup(mergedModels);
    merged.put("aiProfiles", mergedModels);

    return new KeyValuePair(merged, conflicts);
  }

  public static final JSONArray mergeJsonArrays(
      ArrayList conflicts,
      String winner,
      JSONArray baseline,
      JSONArray local,
      JSONArray cloud,
      Function keyFn,
      Function displayFn) throws IOException, JSONException {
    Iterable arrays =
        ListUtil.listOf(new JSONArray[] {baseline, local, cloud});
    ArrayList mapped = new ArrayList(CollectionSizing.sizeOf(arrays));
    Iterator mappedIter = arrays.iterator();
    while (mappedIter.hasNext()) {
      JSONArray arr = (JSONArray) mappedIter.next();
      List entries = Check.toObjectList(arr);
      int capacity = MapUtils.mapCapacity(CollectionSizing.sizeOf(entries));
      if (capacity < 16) {
        capacity = 16;
      }
      Map map = new LinkedHashMap(capacity);
      Iterator entryIter = entries.iterator();
      while (entryIter.hasNext()) {
        Object entry = entryIter.next();
        Object key = keyFn.apply(entry);
        map.put(key, entry);
      }
      mapped.add(map);
    }

    JSONArray merged = new JSONArray();
    ArrayList<String> keys = new ArrayList<>();
    Iterator mapIter = mapped.iterator();
    while (mapIter.hasNext()) {
      Map map = (Map) mapIter.next();
      CollectionOps.addAllTo(map.keySet(), keys);
    }

    for (String key : ByteArrays.toList(new LinkedHashSet<String>(keys))) {
      JSONObject baselineItem = (JSONObject) ((Map<?, ?>) mapped.get(0)).get(key);
      JSONObject localItem = (JSONObject) ((Map<?, ?>) mapped.get(1)).get(key);
      JSONObject cloudItem = (JSONObject) ((Map<?, ?>) mapped.get(2)).get(key);
      JSONObject any = localItem != null ? localItem : cloudItem != null ? cloudItem : baselineItem;
      String label = (String) displayFn.apply(any);
      Object resolved = resolveConflict(conflicts, winner, baselineItem, localItem, cloudItem, label);
      if (resolved != null && !resolved.equals(JSONObject.NULL)) {
        // A copy, so that later edits of the merge (a command's group) leave the sides as given.
        merged.put(new JSONObject(resolved.toString()));
      }
    }
    return merged;
  }

  public static JSONArray stripEmptyHostFields(JSONArray rawEntries) throws JSONException {
    List entries = Check.toObjectList(rawEntries);
    ArrayList clean = new ArrayList(
        CollectionSizing.sizeOf(entries));
    Iterator entryIter = entries.iterator();
    while (entryIter.hasNext()) {
      JSONObject entry = (JSONObject) entryIter.next();
      JSONObject clone = new JSONObject(entry.toString());
      JSONObject host = clone.getJSONObject("host");
      String group = host.optString("group");
      if (group.length() == 0) {
        host.remove("group");
      }
      String notes = host.optString("notes");
      if (notes.length() == 0) {
        host.remove("notes");
      }
      clean.add(clone);
    }
    return new JSONArray(clean);
  }

  // Three-way resolution: an unchanged side yields to the changed one; a real conflict is
  // recorded under the label and decided by the winner.
  public static final Object resolveConflict(ArrayList conflicts, String winner, Object baseline, Object local, Object cloud, String label) throws IOException {
    if (Check.areEqual(canonicalJson(local), canonicalJson(cloud))
        || Check.areEqual(canonicalJson(cloud), canonicalJson(baseline))) {
      return local;
    }
    if (Check.areEqual(canonicalJson(local), canonicalJson(baseline))) {
      return cloud;
    }
    conflicts.add(label);
    return winner.equals("cloud") ? cloud : local;
  }

  public static final JSONObject executeWithCleanup(StateListener createReceipt, EventChannel onSuccess, EventChannel releaseReceipt, StateListener task) throws JSONException, TransferException {
    String id = (String) createReceipt.invoke();
    JSONObject result = null;
    try {
      result = (JSONObject) task.invoke();
      if (result.getInt("exitCode") == 0) {
        try {
          onSuccess.complete(id);
        } catch (Exception ex) {
          throw new TransferException("PROCESS_RECEIPT_UNKNOWN", "服务器回执未能保存，请在任务中核实；未自动重试。");
        }
      }
    } finally {
      releaseReceipt.complete(id);
    }
    return result;
  }

  public static void checkInput(boolean ok) {
    checkCondition("INPUT", "输入内容不完整或格式不正确。", ok);
  }

  public static final void checkCondition(String message, String userMessage, boolean cond) {
    if (cond) return;
    ErrorReporter.report(message, userMessage);
  }

  public static final JSONObject buildJsonObject(KeyValuePair... entries) {
    try {
      JSONObject obj = new JSONObject();
      for (int i = 0; i < entries.length; i++) {
        KeyValuePair entry = entries[i];
        String key = (String) entry.first;
        Object value = entry.second;
        Object resolved;
        if (value != null) {
          resolved = value;
        } else {
          resolved = JSONObject.NULL;
        }
        obj.put(key, resolved);
      }
      return obj;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public static String canonicalJson(Object value) throws IOException {
    if (value == null || value.equals(JSONObject.NULL)) {
      return "null";
    }
    if (value instanceof JSONObject) {
      JSONObject obj = (JSONObject) value;
      Iterator<String> keysIter = obj.keys();
      ItemSequence keys = SequenceUtils.asSequence(keysIter);
      return "{" + SequenceUtils.joinToString(
          new SequenceView(keys, (byte) 1),
          ",",
          new JsonElementFormatter(value, (byte) 0),
          24) + "}";
    }
    if (value instanceof JSONArray) {
      JSONArray arr = (JSONArray) value;
      return "[" + ByteArrays.join(IntRanges.of(0, arr.length()), ",", new JsonElementFormatter(value, (byte) 1), 24) + "]";
    }
    if (value instanceof String) {
      String quoted = JSONObject.quote((String) value);
      return quoted;
    }
    return value.toString();
  }

  public static final List parseProcessReceipts(JSONObject config) {
    if (!config.has("processReceipts")) {
      return EmptyLists.LIST;
    }
    try {
      JSONArray raw = config.getJSONArray("processReceipts");
      if (raw.length() > 128) {
        throw new TransferException("PROCESS_RECEIPT_INVALID", "进程记录过多。");
      }
      List receipts = Check.toObjectList(raw);
      Iterator iter = receipts.iterator();
      while (iter.hasNext()) {
        JSONObject next = (JSONObject) iter.next();
        validateProcessReceipt(next);
      }
      List mapped = new ArrayList(
          CollectionSizing.sizeOf(receipts));
      Iterator idIter = receipts.iterator();
      while (idIter.hasNext()) {
        JSONObject receipt = (JSONObject) idIter.next();
        mapped.add(receipt.getString("id"));
      }
      boolean allUnique = ByteArrays.toSet(mapped).size() == receipts.size();
      if (!allUnique) {
        throw new TransferException("PROCESS_RECEIPT_INVALID", "进程记录重复。");
      }
      return receipts;
    } catch (Exception ex) {
      ErrorReporter.report("PROCESS_RECEIPT_STORE", "进程记录无法安全读取，原有资料已保留。");
      return null;
    }
  }

  public static final void validateProcessReceipt(JSONObject receipt) throws JSONException {
    Set expected = CollectionBase.setOf(new String[] {"id", "host", "action", "startedAt", "status"});
    if (!JsonKeys.keysOf(receipt).equals(expected)) {
      ErrorReporter.report("PROCESS_RECEIPT_INVALID", "进程记录格式无效。");
      return;
    }
    String id = getBoundedString(receipt, "id", 36);
    Object check;
    try {
      check = Check.areEqual(UUID.fromString(id).toString(), id);
    } catch (Throwable e) {
      check = new FailureResult(e);
    }
    Boolean failed = Boolean.FALSE;
    if (!(Boolean) (check instanceof FailureResult ? failed : check)) {
      ErrorReporter.report("PROCESS_RECEIPT_INVALID", "进程记录编号无效。");
      return;
    }
    JSONObject hostObj = receipt.getJSONObject("host");
    Set expectedKeys = CollectionBase.setOf(new String[] {"id", "name", "hostname", "port", "username", "auth"});
    if (!JsonKeys.keysOf(hostObj).equals(expectedKeys)) {
      ErrorReporter.report("PROCESS_RECEIPT_INVALID", "服务器资料无效。");
      return;
    }
    Check.validate(hostObj);
    JSONObject action = receipt.getJSONObject("action");
    Check.checkAction(action);
    boolean validTimestamp = receipt.get("startedAt") instanceof Number && Math.abs(receipt.getDouble("startedAt")) <= Double.MAX_VALUE && receipt.getDouble("startedAt") > 0.0;
    if (!validTimestamp) {
      ErrorReporter.report("PROCESS_RECEIPT_INVALID", "进程记录时间无效。");
      return;
    }
    String status = getBoundedString(receipt, "status", 8);
    boolean validStatus = CollectionBase.setOf(new String[] {"unknown", "accepted"}).contains(status);
    if (!validStatus) {
      ErrorReporter.report("PROCESS_RECEIPT_INVALID", "进程记录状态无效。");
    }
  }

  public static final String getBoundedString(JSONObject obj, String key, int maxLength) {
    try {
      Object value = obj.get(key);
      boolean isValidString = value instanceof String && ((String) value).length() <= maxLength && !PathUtils.containsChar((CharSequence) value, '\u0000');
      checkInput(isValidString);
      return (String) value;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public static String getLimitedString(String key, JSONObject obj) {
    return getBoundedString(obj, key, 4096);
  }

  public static final int binarySearchLongs(long[] array, int fromIndex, long key) {
    int low = 0;
    int high = fromIndex - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      long midValue = array[mid];
      if (midValue < key) {
        low = mid + 1;
      } else if (midValue > key) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return ~low;
  }

  public static final int binarySearchInts(int size, int key, int[] array) {
    int low = 0;
    int high = size - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      int midValue = array[mid];
      if (midValue < key) {
        low = mid + 1;
      } else if (midValue > key) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return ~low;
  }

  // Hashes the first `offset` bytes of the remote stream while checking them against the local
  // copy, and fails if the stream holds more data or the local file changed.
  public static final String hashRemoteUpload(InputStream remote, File local, long expected, long offset, StateListener controller, TransferVerificationUpdater progress) throws IOException, NoSuchAlgorithmException, TransferException {
    long hashed = 0L;
    boolean validSize = (0L <= expected && expected < 4294967297L) && 0L <= offset && offset <= expected;
    if (!validSize) {
      ErrorReporter.report("FILE_CONFLICT", "上传暂存长度异常，请先核实。");
      return null;
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] remoteBuffer = new byte[65536];
    byte[] localBuffer = new byte[65536];
    RandomAccessFile raf = new RandomAccessFile(local, "r");
    try {
      if (raf.length() != expected) {
        throw new TransferException("FILE_CONFLICT", "本机上传副本已改变，请先核实。");
      }
      progress.apply(0L);
      int zeroReads = 0;
      while (hashed < offset) {
        controller.invoke();
        int read = remote.read(remoteBuffer, 0, (int) Math.min(65536L, offset - hashed));
        controller.invoke();
        if (read < 0) {
          throw new TransferException("FILE_CONFLICT", "远端暂存长度已改变，请先核实。");
        }
        if (read != 0) {
          zeroReads = 0;
        } else if (++zeroReads >= 3) {
          throw new TransferException("TRANSFER_STALLED", "数据源连续返回空数据，操作已停止；请先核实任务状态。");
        }
        if (read == 0) {
          continue;
        }
        raf.readFully(localBuffer, 0, read);
        IntRange rangeIter = IntRanges.of(0, read);
        boolean equal;
        compare: {
          if (!(rangeIter instanceof Collection) || !((Collection) rangeIter).isEmpty()) {
            Iterator iter = rangeIter.iterator();
            while (((IndexRangeIterator) iter).hasNext) {
              int i = ((IndexRangeIterator) iter).nextInt();
              if (remoteBuffer[i] != localBuffer[i]) {
                equal = false;
                break compare;
              }
            }
          }
          equal = true;
        }
        if (!equal) {
          throw new TransferException("FILE_CONFLICT", "远端暂存内容与本机副本不一致，请先核实。");
        }
        digest.update(remoteBuffer, 0, read);
        hashed += read;
        progress.apply(hashed);
      }
      while (true) {
        controller.invoke();
        int read = remote.read(remoteBuffer, 0, 1);
        controller.invoke();
        if (read < 0) {
          break;
        }
        if (read != 0) {
          zeroReads = 0;
        } else if (++zeroReads >= 3) {
          throw new TransferException("TRANSFER_STALLED", "数据源连续返回空数据，操作已停止；请先核实任务状态。");
        }
        if (read > 0) {
          throw new TransferException("FILE_CONFLICT", "远端暂存长度已改变，请先核实。");
        }
      }
      if (raf.length() != expected) {
        throw new TransferException("FILE_CONFLICT", "本机上传副本已改变，请先核实。");
      }
    } catch (Throwable t) {
      try {
        throw t;
      } finally {
        Check.closeFinally(raf, t);
      }
    }
    raf.close();
    byte[] bytes = digest.digest();
    return toHex(bytes);
  }

  public static final String toHex(byte[] bytes) throws IOException {
    StringBuilder builder = new StringBuilder();
    builder.append((CharSequence) "");
    int index = 0;
    for (byte b : bytes) {
      if (++index > 1) {
        builder.append((CharSequence) "");
      }
      builder.append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[] { Byte.valueOf(b) }, 1)));
    }
    builder.append((CharSequence) "");
    return builder.toString();
  }

  public static final byte[] sha256(byte[] value) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance("SHA-256").digest(value);
  }

  public static final List mergeThreeWay(ArrayList conflicts, String winner, List baseline, List local, List cloud, Set store, String label) throws IOException {
    ArrayList baselineFiltered = new ArrayList();
    Iterator iter = baseline.iterator();
    while (iter.hasNext()) {
      Object item = iter.next();
      if (store.contains((String) item)) {
        baselineFiltered.add(item);
      }
    }
    ArrayList localOrder = mergeOrderList(baselineFiltered, store, local);
    ArrayList cloudOrder = mergeOrderList(baselineFiltered, store, cloud);
    ArrayList winnerOrder;
    if (!localOrder.equals(cloudOrder) && !cloudOrder.equals(baselineFiltered)) {
      if (!localOrder.equals(baselineFiltered)) {
        ArrayList localFallback = new ArrayList();
        Iterator localIter = localOrder.iterator();
        while (localIter.hasNext()) {
          Object id = localIter.next();
          if (baselineFiltered.contains((String) id)) {
            localFallback.add(id);
          }
        }
        ArrayList cloudFallback = new ArrayList();
        Iterator cloudIter = cloudOrder.iterator();
        while (cloudIter.hasNext()) {
          Object id = cloudIter.next();
          if (baselineFiltered.contains((String) id)) {
            cloudFallback.add(id);
          }
        }
        Object chosen = resolveConflict(
            conflicts,
            winner,
            new JSONArray(baselineFiltered),
            new JSONArray(localFallback),
            new JSONArray(cloudFallback),
            label);
        winnerOrder = Check.areEqual(canonicalJson(chosen), canonicalJson(new JSONArray(localFallback))) ? localOrder : cloudOrder;
      } else {
        winnerOrder = cloudOrder;
      }
    } else {
      winnerOrder = localOrder;
    }
    ArrayList merged = ByteArrays.plus(ByteArrays.plus(ByteArrays.plus(winnerOrder, localOrder), cloudOrder), baselineFiltered);
    return ByteArrays.toList(new LinkedHashSet(merged));
  }

  // Keeps the items of `order` that are in `store`, then inserts each missing item of `base`
  // before the next item of `base` that is already present.
  public static final ArrayList mergeOrderList(ArrayList base, Set store, List order) {
    ArrayList filtered = new ArrayList();
    Iterator iter = order.iterator();
    while (iter.hasNext()) {
      Object item = iter.next();
      String id = (String) item;
      if (store.contains(id)) {
        filtered.add(item);
      }
    }
    ArrayList result = new ArrayList(filtered);
    int size = base.size();
    int index = 0;
    int position = 0;
    while (position < size) {
      Object item = base.get(position);
      position++;
      int nextIndex = index + 1;
      Object anchor = null;
      if (index < 0) {
        ListUtil.throwIndexOverflow();
        throw null;
      }
      String id = (String) item;
      if (!result.contains(id)) {
        Iterator anchorIter = ByteArrays.drop(base, nextIndex).iterator();
        while (anchorIter.hasNext()) {
          Object candidate = anchorIter.next();
          if (result.contains((String) candidate)) {
            anchor = candidate;
            break;
          }
        }
        String validAnchor = (String) anchor;
        result.add(validAnchor == null ? result.size() : result.indexOf(validAnchor), id);
      }
      index = nextIndex;
    }
    return result;
  }

  public boolean casValue(Owner receiver, Object old, Object obj) {
    synchronized (receiver) {
      if (receiver.value == old) {
        receiver.value = obj;
        return true;
      }
      return false;
    }
  }

  public boolean casState(Owner receiver, Sentinel old) {
    synchronized (receiver) {
      if (receiver.state == old) {
        receiver.state = Sentinel.TOMBSTONE;
        return true;
      } else {
        return false;
      }
    }
  }

  public boolean casNodes(Owner receiver, Node old, Node node) {
    synchronized (receiver) {
      if (receiver.head == old) {
        receiver.head = node;
        return true;
      } else {
        return false;
      }
    }
  }

  public void setThread(Node receiver, Thread thread) {
    receiver.thread = thread;
  }

  public void setNext(Node receiver, Node next) {
    receiver.next = next;
  }

  public String describe() {
    return "";
  }

  // Each subclass implements only its own role's methods; the others fail as in the merged original.
  public Binding adapt(ResourceFinder input, AnnotationMap list) { throw new AbstractMethodError(); }

  public Call createCall(ValueKey input, AnnotationMap list, Binding list2) { throw new AbstractMethodError(); }

  public Class getRawType() { throw new AbstractMethodError(); }

  public Annotation getAnnotation(Class kClass) { throw new AbstractMethodError(); }

  public AnnotatedElement getAnnotatedElement() { throw new AbstractMethodError(); }

  public InputFilter[] getFilters(InputFilter[] filters) { throw new AbstractMethodError(); }

  public AnnotationMap getType() { throw new AbstractMethodError(); }

  public AnnotationMap resolveType(AnnotationMap list) { throw new AbstractMethodError(); }

  public void onError(IOException exception) { throw new AbstractMethodError(); }

  public void setStarted(boolean flag) { throw new AbstractMethodError(); }

  public void setVisible(boolean flag) { throw new AbstractMethodError(); }

  public static TlsSessionInfo tlsSessionInfo(SSLSession sslSession) {
    String stringCipherSuite = sslSession.getCipherSuite();
    if (stringCipherSuite != null) {
      if (!stringCipherSuite.equals("TLS_NULL_WITH_NULL_NULL") && !stringCipherSuite.equals("SSL_NULL_WITH_NULL_NULL")) {
        CipherSuite cipherSuite = CipherSuite.Companion.lookupProtocol(stringCipherSuite);
        String stringTlsVersion = sslSession.getProtocol();
        if (stringTlsVersion != null) {
          if (!"NONE".equals(stringTlsVersion)) {
            TlsProtocolVersion tlsVersion = TlsProtocolVersion.forJavaName(stringTlsVersion);
            List list;
            try {
              list = TimeZones.toList(sslSession.getPeerCertificates());
            } catch (SSLPeerUnverifiedException e) {
              list = EmptyLists.LIST;
            }
            return new TlsSessionInfo(
                tlsVersion,
                cipherSuite,
                TimeZones.toList(sslSession.getLocalCertificates()),
                new CertificateSupplier(list, (byte) 2));
          }
          Require.checkState("tlsVersion == NONE");
          return null;
        }
        Require.checkNotNull("tlsVersion == null");
        return null;
      }
      Require.checkState("cipherSuite == ".concat(stringCipherSuite));
      return null;
    }
    Require.checkNotNull("cipherSuite == null");
    return null;
  }

  public static Intent getParentIntent(BaseActivity activity) {
    Intent parentIntent = activity.getParentActivityIntent();
    if (parentIntent != null) {
      return parentIntent;
    }
    String parentActivity;
    try {
      parentActivity = getParentActivityName(activity, activity.getComponentName());
    } catch (PackageManager.NameNotFoundException nameNotFound) {
      throw new IllegalArgumentException(nameNotFound);
    }
    if (parentActivity == null) {
      return null;
    }
    ComponentName target = new ComponentName(activity, parentActivity);
    try {
      if (getParentActivityName(activity, target) == null) {
        return Intent.makeMainActivity(target);
      }
      return new Intent().setComponent(target);
    } catch (PackageManager.NameNotFoundException e2) {
      Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + parentActivity + "' in manifest");
      return null;
    }
  }

  public static Intent getParentIntentForName(BaseActivity activity, ComponentName componentName) throws PackageManager.NameNotFoundException {
    String parentName = getParentActivityName(activity, componentName);
    if (parentName == null) {
      return null;
    }
    ComponentName parent = new ComponentName(componentName.getPackageName(), parentName);
    return getParentActivityName(activity, parent) == null
        ? Intent.makeMainActivity(parent)
        : new Intent().setComponent(parent);
  }

  public static String getParentActivityName(Context context, ComponentName activity) throws PackageManager.NameNotFoundException {
    String result;
        int flags = Build.VERSION.SDK_INT >= 29
                ? 269222528
                : 787072;
        ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(activity, flags);
        result = activityInfo.parentActivityName;
        if (result != null) {
            return result;
        }
        BaseBundle metaData = activityInfo.metaData;
        if (metaData == null) {
            return null;
        }
        String parentName = metaData.getString("android.support.PARENT_ACTIVITY");
        if (parentName == null) {
            return null;
        }
        if (parentName.charAt(0) == '.') {
            result = context.getPackageName() + parentName;
        } else {
            result = parentName;
        }
    return result;
  }

  public static boolean isTraceTagEnabled() {
    if (Build.VERSION.SDK_INT >= 29) {
      return TraceHelper.isEnabled();
    }
    boolean result = false;
    try {
      if (isTagEnabledMethod == null) {
        traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
        Method method = Trace.class.getMethod("isTagEnabled", new Class[] { long.class });
        isTagEnabledMethod = method;
      }
      Method method = isTagEnabledMethod;
      Object invoked = method.invoke(null, Long.valueOf(traceTagApp));
      result = ((Boolean) invoked).booleanValue();
    } catch (Exception ex) {
      if (ex instanceof InvocationTargetException) {
        Throwable cause = ex.getCause();
        if (cause instanceof RuntimeException) {
          throw (RuntimeException) cause;
        }
        throw new RuntimeException(cause);
      }
      Log.v("Trace", "Unable to call isTagEnabled via reflection", ex);
    }
    return result;
  }

  public static void beginTrace(String sectionName) {
    String safeSectionName;
    if (sectionName.length() > 127) {
      safeSectionName = sectionName.substring(0, 127);
    } else {
      safeSectionName = sectionName;
    }
    Trace.beginSection(safeSectionName);
  }

  // Parses the digits in chunks of at most maxChunkLength characters.
  public static BigDecimal parseDecimal(int length, char[] chars, int maxChunkLength) {
    int exponentIndex = -1;
    int dotIndex = -1;
    int scale = 0;
    boolean hasSign = false;
    boolean hasExponentSign = false;
    int startIndex = 0;
    boolean isNegative = false;
    for (int index = 0; index < length; index++) {
      char current = chars[index];
      if (current != '+') {
        if (current == 'E' || current == 'e') {
          if (exponentIndex >= 0) {
            throw new NumberFormatException("Multiple exponent markers");
          }
          exponentIndex = index;
          continue;
        }
        if (current != '-') {
          if (current != '.') {
            if (dotIndex >= 0 && exponentIndex == -1) {
              scale++;
            }
            continue;
          }
          if (dotIndex >= 0) {
            throw new NumberFormatException("Multiple decimal points");
          }
          dotIndex = index;
          continue;
        }
        if (exponentIndex < 0) {
          if (hasSign) {
            throw new NumberFormatException("Multiple signs in number");
          }
          startIndex = index + 1;
          hasSign = true;
          isNegative = true;
          continue;
        }
        if (hasExponentSign) {
          throw new NumberFormatException("Multiple signs in exponent");
        }
      } else {
        if (exponentIndex < 0) {
          if (hasSign) {
            throw new NumberFormatException("Multiple signs in number");
          }
          startIndex = index + 1;
          hasSign = true;
          continue;
        }
        if (hasExponentSign) {
          throw new NumberFormatException("Multiple signs in exponent");
        }
      }
      hasExponentSign = true;
    }
    int exponent;
    if (exponentIndex >= 0) {
      exponent = Integer.parseInt(new String(chars, exponentIndex + 1, length - exponentIndex - 1));
      long exponentLong = exponent;
      long adjustedScale = scale - exponentLong;
      if (adjustedScale > 2147483647L || adjustedScale < -2147483648L) {
        throw new NumberFormatException("Scale out of range: " + adjustedScale + " while adjusting scale " + scale
            + " to exponent " + exponentLong);
      }
      scale = (int) adjustedScale;
      length = exponentIndex;
    } else {
      exponent = 0;
    }
    BigDecimal result;
    if (dotIndex >= 0) {
      BigDecimal intBd = bigDecimalFromChars(chars, startIndex, dotIndex - startIndex, exponent, maxChunkLength);
      int fractionLength = length - dotIndex - 1;
      dotIndex++;
      result = intBd.add(bigDecimalFromChars(chars, dotIndex, fractionLength, exponent - fractionLength, maxChunkLength));
    } else {
      result = bigDecimalFromChars(chars, startIndex, length - startIndex, exponent, maxChunkLength);
    }
    if (scale != 0) {
      result = result.setScale(scale);
    }
    return isNegative ? result.negate() : result;
  }

  public static BigDecimal bigDecimalFromChars(char[] digits, int offset, int length, int exponent, int maxChunkLength) {
    if (length > maxChunkLength) {
      // Split long digit runs in two halves and add the scaled parts.
      int half = length / 2;
      return bigDecimalFromChars(digits, offset, half, exponent + length - half, maxChunkLength)
          .add(bigDecimalFromChars(digits, offset + half, length - half, exponent, maxChunkLength));
    }
    if (length == 0) {
      return BigDecimal.ZERO;
    }
    return new BigDecimal(digits, offset, length).scaleByPowerOfTen(exponent);
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
