/*
 * Bundles several unrelated callbacks behind one Function: a selector byte picks the body that
 * apply() runs, and three untyped slots carry that body's captured values, cast back to the needed
 * types where they are used. The argument passed to apply() is the live input for the chosen body:
 * the storage JSON for the receipt, session, payment-intent and task bodies, a document folder for
 * the two listing bodies, and a Boolean grant for the geolocation body. The storage bodies edit
 * the given JSONObject in place and return Unit.INSTANCE, and the receipt and payment-intent
 * bodies also hand their result to the caller through a DocumentRef held in a slot.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.GeolocationPermissions;

import app.sydator.android.PermissionHelper;
import app.sydator.android.RustWebChromeClient;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slots are not type-checked, so a selector paired with the wrong slot contents fails with a
 * ClassCastException only when apply() runs.
 */
public final class DispatchTask implements Function {

  // Chooses which of the task bodies in apply() runs.
  public final byte selector;

  /**
   * Read as the payload, auth JSON, field name, confirmation JSON, client session or geolocation
   * callback, depending on the selector.
   */
  public final Object first;

  /**
   * Read as the action name, account manager, payment-intent key, task key, transfer or origin,
   * depending on the selector.
   */
  public final Object second;

  /**
   * Read as the result holder, next function, canceller, cancellation flag or chrome client,
   * depending on the selector.
   */
  public final Object third;

  /**
   * Selector 6 has no case label, so apply() reaches this variant through default.
   */
  public DispatchTask(GeolocationPermissions.Callback callback, String origin, RustWebChromeClient client) {
    this.selector = 6;
    this.first = callback;
    this.second = origin;
    this.third = client;
  }

  @Override
  public final Object apply(Object obj) {
    try {
      byte b = selector;
      Unit unit = Unit.INSTANCE;
      Object obj2 = third;
      Object obj3 = second;
      Object obj4 = first;
      switch (b) {
        case 0: {
          String action = (String) obj3;
          JSONObject payload = (JSONObject) obj4;
          DocumentRef ref = (DocumentRef) obj2;
          JSONObject storage = (JSONObject) obj;
          Iterable receipts = AppStorageUtils.readAiReceipts(storage);
          JSONArray receiptArray;
          // Delete keeps every stored receipt whose id differs from the given one. An id that
          // matches nothing still writes the unchanged list to storage and to ref.
          if (Check.areEqual(action, "ai-delete-receipt")) {
            String id = SyncUtils.getBoundedString(payload, "id", 36);
            ArrayList next = new ArrayList();
            for (Object entry : receipts) {
              if (!Check.areEqual(((JSONObject) entry).optString("id"), id)) {
                next.add(entry);
              }
            }
            receiptArray = new JSONArray(next);
            ref.value = receiptArray;
          } else {
            // The receipt is validated before anything changes, and any stored receipt with the
            // same id is filtered out before merging, so that old copy does not survive into the
            // merged list.
            JSONObject receipt = payload.getJSONObject("receipt");
            AppStorageUtils.validateReceipt(receipt);
            List operations = CollectionBase.operationsOf(receipt);
            ArrayList filter = new ArrayList();
            for (Object entry : receipts) {
              if (!Check.areEqual(((JSONObject) entry).optString("id"), receipt.optString("id"))) {
                filter.add(entry);
              }
            }
            ArrayList merged = ByteArrays.mergeLists(operations, filter);
            ArrayList receiptList = new ArrayList(merged);
            // Above 20 receipts, exactly one entry is evicted. Example: 21 entries give size 20,
            // and with the step negated to -1 the walk runs over indices 20, 19, and so on down to
            // 0.
            if (receiptList.size() > 20) {
              Object iRangeUntil = IntRange.EMPTY;
              int size = receiptList.size() - 1;
              IntProgression progression = new IntRange(0, size, 1);
              int i = -progression.step;
              if (i == 0) {
                Require.fail("Step must be non-zero.");
                return null;
              }
              if (i == Integer.MIN_VALUE) {
                Require.fail("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
                return null;
              }
              int i3 = progression.last;
              int progressionLast = MathUtil.progressionLast(i3, 0, i);
              boolean hasNext = i > 0 ? i3 <= progressionLast : i3 >= progressionLast;
              if (!hasNext) {
                i3 = progressionLast;
              }
              // Walk backwards for a receipt, other than the first, whose operations are all settled.
              Integer num;
              search:
              while (true) {
                if (!hasNext) {
                  num = null;
                  break;
                }
                int nextIndex;
                // On the final index hasNext is cleared, so the next pass ends with num set to null.
                if (i3 == progressionLast) {
                  if (!hasNext) {
                    ErrorReporter.noSuchElement();
                    return null;
                  }
                  nextIndex = i3;
                  hasNext = false;
                } else {
                  nextIndex = i3 + i;
                }
                num = Integer.valueOf(i3);
                // Index 0 is never examined, so it can't be evicted. Any other index is chosen at
                // once when its receipt has no operations.
                if (i3 > 0) {
                  ArrayList array = JsonKeys.getArray("operations", (JSONObject) receiptList.get(i3));
                  if (array.isEmpty()) {
                    break;
                  }
                  int count = array.size();
                  int index = 0;
                  JSONObject operation;
                  // Scanning continues while each status is done, rejected or cancelled. Running
                  // past the last operation means all are settled and picks this index, while the
                  // first other status moves the walk on. Example: if index 20 holds a pending
                  // operation and index 19 is all done, index 19 is removed.
                  do {
                    if (index >= count) {
                      break search;
                    }
                    Object item = array.get(index);
                    index++;
                    operation = (JSONObject) item;
                  } while (CollectionBase.setOf(new String[]{"done", "rejected", "cancelled"})
                      .contains(operation.getString("status")));
                }
                i3 = nextIndex;
              }
              // With nothing evictable, the report is made and null is returned before aiReceipts
              // or ref is written, so the stored receipts stay as they were.
              if (num == null) {
                ErrorReporter.report("AI_RECEIPT_CAPACITY", "\u56de\u6267\u5df2\u6ee1\u4e14\u5747\u542b\u5f85\u6838\u5b9e\u64cd\u4f5c\uff0c\u8bf7\u6838\u5b9e\u5e76\u5220\u9664\u4e0d\u518d\u9700\u8981\u7684\u56de\u6267\u540e\u91cd\u8bd5\uff1b\u539f\u8bb0\u5f55\u672a\u6539\u53d8\u3002");
                return null;
              }
              receiptList.remove(num.intValue());
            }
            JSONArray jSONArray = new JSONArray(receiptList);
            ref.value = jSONArray;
            receiptArray = jSONArray;
          }
          // Both paths store the new array under aiReceipts, and ref already holds the same array
          // for the caller.
          storage.put("aiReceipts", receiptArray);
          return unit;
        }
        case 1: {
          AccountManager accountManager = (AccountManager) obj3;
          JSONObject auth = (JSONObject) obj4;
          Function next = (Function) obj2;
          JSONObject storage2 = (JSONObject) obj;
          JSONObject optJSONObject = storage2.optJSONObject("account");
          // The stored session, or null when storage has no account, is checked against auth
          // first. The wrapped function runs on the same storage only if ensureSameSession returns
          // normally.
          accountManager.ensureSameSession(auth, optJSONObject != null ? optJSONObject.optJSONObject("session") : null);
          next.apply(storage2);
          return unit;
        }
        case 2: {
          JSONObject storage3 = (JSONObject) obj;
          // Ids are kept per key and then per field inside paymentIntents, with both levels
          // created on demand. A stored non-empty id is reused, so repeated calls with the same
          // pair yield the same UUID.
          JSONObject optJSONObject2 = storage3.optJSONObject("paymentIntents");
          if (optJSONObject2 == null) {
            optJSONObject2 = new JSONObject();
            storage3.put("paymentIntents", optJSONObject2);
          }
          JSONObject optJSONObject3 = optJSONObject2.optJSONObject((String) obj3);
          if (optJSONObject3 == null) {
            optJSONObject3 = new JSONObject();
            optJSONObject2.put((String) obj3, optJSONObject3);
          }
          String optString = optJSONObject3.optString((String) obj4);
          if (StringSplitter.isEmpty(optString)) {
            optString = UUID.randomUUID().toString();
            optJSONObject3.put((String) obj4, optString);
          }
          ((DocumentRef) obj2).value = optString;
          return unit;
        }
        case 3: {
          JSONObject storage4 = (JSONObject) obj;
          JSONArray tasks = storage4.getJSONArray("tasks");
          // The tasks list is rebuilt from the current array, the task key, the payload's
          // confirmed flag (false when absent) and whether the canceller still has a pending entry
          // for that key.
          storage4.put("tasks", CollectionBase.buildTasks(Check.toJsonList(tasks), (String) obj3, ((JSONObject) obj4).optBoolean("confirmed"), ((Canceller) obj2).pending.containsKey(obj3)));
          return unit;
        }
        case 4: {
          SftpFolderTransfer transfer = (SftpFolderTransfer) obj3;
          ClientSession session = (ClientSession) obj4;
          AtomicBoolean cancelled = (AtomicBoolean) obj2;
          DocumentNode documentFile = (DocumentNode) obj;
          Uri treeDocumentUri = documentFile.getUri();
          // Lists the direct children of the given folder through the Storage Access Framework,
          // asking only for the document_id column.
          Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeDocumentUri, DocumentsContract.getDocumentId(treeDocumentUri));
          Context context = transfer.context;
          Cursor cursorQuery = context.getContentResolver().query(childrenUri, new String[]{"document_id"}, null, null, null);
          ArrayList children;
          if (cursorQuery != null) {
            Closeable closeable = cursorQuery;
            try {
              Cursor cursor = (Cursor) closeable;
              children = new ArrayList();
              while (true) {
                boolean moved = cursor.moveToNext();
                // Cancellation is checked after every cursor step, including the final one that
                // finds no row, so even an empty folder is checked once.
                SftpFolderTransfer.checkCancelled(session, cancelled);
                if (!moved) {
                  break;
                }
                // At most 10000 children are accepted, and the next row past that aborts the
                // listing with a TransferException.
                if ((children.size() < 10000 ? 1 : 0) == 0) {
                  throw new TransferException("TRANSFER_UNKNOWN", "\u5df2\u63d0\u4ea4\u76ee\u5f55\u8d85\u51fa\u6838\u9a8c\u8303\u56f4\u3002");
                }
                String documentId = cursor.getString(0);
                if (documentId == null) {
                  throw new TransferException("TRANSFER_UNKNOWN", "\u76ee\u5f55\u9879\u76ee\u6807\u8bc6\u7f3a\u5931\u3002");
                }
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(treeDocumentUri, documentId);
                DocumentNode child = new DocumentNode();
                child.context = context;
                child.uri = childUri;
                children.add(child);
              }
            } catch (Throwable e) {
              try {
                throw e;
              } finally {
                Check.closeFinally(closeable, e);
              }
            }
            closeable.close();
          } else {
            // A null cursor from the provider reports TRANSFER_UNKNOWN and yields null instead of
            // a list.
            ErrorReporter.report("TRANSFER_UNKNOWN", "\u65e0\u6cd5\u91cd\u65b0\u8bfb\u53d6\u5df2\u63d0\u4ea4\u76ee\u5f55\u3002");
            children = null;
          }
          return children;
        }
        case 5: {
          // Same listing as case 4, taking the context from the transfer held in second.
          SftpFolderTransfer source = (SftpFolderTransfer) obj3;
          ClientSession session2 = (ClientSession) obj4;
          AtomicBoolean cancelled2 = (AtomicBoolean) obj2;
          DocumentNode documentFile2 = (DocumentNode) obj;
          Uri treeDocumentUri = documentFile2.getUri();
          Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeDocumentUri, DocumentsContract.getDocumentId(treeDocumentUri));
          Context context2 = source.context;
          Cursor cursorQuery = context2.getContentResolver().query(childrenUri, new String[]{"document_id"}, null, null, null);
          ArrayList children;
          if (cursorQuery != null) {
            Closeable closeable2 = cursorQuery;
            try {
              Cursor cursor2 = (Cursor) closeable2;
              children = new ArrayList();
              while (true) {
                boolean moved2 = cursor2.moveToNext();
                SftpFolderTransfer.checkCancelled(session2, cancelled2);
                if (!moved2) {
                  break;
                }
                if ((children.size() < 10000 ? 1 : 0) == 0) {
                  throw new TransferException("TRANSFER_UNKNOWN", "\u5df2\u63d0\u4ea4\u76ee\u5f55\u8d85\u51fa\u6838\u9a8c\u8303\u56f4\u3002");
                }
                String documentId = cursor2.getString(0);
                if (documentId == null) {
                  throw new TransferException("TRANSFER_UNKNOWN", "\u76ee\u5f55\u9879\u76ee\u6807\u8bc6\u7f3a\u5931\u3002");
                }
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(treeDocumentUri, documentId);
                DocumentNode child2 = new DocumentNode();
                child2.context = context2;
                child2.uri = childUri;
                children.add(child2);
              }
            } catch (Throwable e) {
              try {
                throw e;
              } finally {
                Check.closeFinally(closeable2, e);
              }
            }
            closeable2.close();
          } else {
            ErrorReporter.report("TRANSFER_UNKNOWN", "\u65e0\u6cd5\u91cd\u65b0\u8bfb\u53d6\u5df2\u63d0\u4ea4\u76ee\u5f55\u3002");
            children = null;
          }
          return children;
        }
        default: {
          GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) obj4;
          String origin = (String) obj3;
          RustWebChromeClient client = (RustWebChromeClient) obj2;
          Boolean granted = (Boolean) obj;
          int requestCode = RustWebChromeClient.requestCode;
          // Only Boolean.TRUE counts as granted, so false or null falls through to the
          // approximate-location check. Every invoke passes retain as false, so the WebView does
          // not keep the decision for later requests.
          if (Check.areEqual(granted, Boolean.TRUE)) {
            callback.invoke(origin, true, false);
          } else {
            String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION"};
            // From Android 12 an approximate-location grant is enough to allow geolocation.
            if (Build.VERSION.SDK_INT >= 31 && PermissionHelper.hasPermissions(client.context, permissions)) {
              callback.invoke(origin, true, false);
            } else {
              callback.invoke(origin, false, false);
            }
          }
          return unit;
        }
      }
    } catch (Throwable thrown) {
      // Checked exceptions such as JSONException from the storage edits or IOException from
      // closing the cursor leave apply() unchanged, neither wrapped nor declared.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Takes its arguments in the order second, first, third, then the selector, which differs from
   * the field order.
   */
  public DispatchTask(Object secondArg, Object firstArg, Object thirdArg, byte selector) {
    this.selector = selector;
    this.second = secondArg;
    this.first = firstArg;
    this.third = thirdArg;
  }

  /**
   * Key names the group inside paymentIntents, field names the entry within that group, and ref
   * receives the resulting id.
   */
  public DispatchTask(String key, DocumentRef ref, String field) {
    this.selector = 2;
    this.second = key;
    this.third = ref;
    this.first = field;
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
