package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;

/**
 * A document of the Storage Access Framework: a file or folder under a tree the user picked, or a
 * single picked document, read and changed through DocumentsContract and the ContentResolver.
 */
public class DocumentNode {
    public Context context;
    public Uri uri;

    public DocumentNode() {
    }

    /** The root folder of a picked tree; a tree URI that already names a document keeps it. */
    public static DocumentNode fromTreeUri(Context context, Uri treeUri) {
        String documentId = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
        DocumentNode node = new DocumentNode();
        node.context = context;
        node.uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        return node;
    }

    /** A single picked document, outside any tree. */
    public static DocumentNode fromSingleUri(Context context, Uri documentUri) {
        DocumentNode node = new DocumentNode();
        node.context = context;
        node.uri = documentUri;
        return node;
    }

    public Uri getUri() {
        return uri;
    }

    /** The display name, or null when the provider can't tell it. */
    public String getName() {
        return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    /** The size in bytes; 0 when unknown. */
    public long length() {
        String size = queryString(DocumentsContract.Document.COLUMN_SIZE);
        try {
            return size == null ? 0L : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** True when the provider still answers for this document. */
    public boolean exists() {
        return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    /** The children of this folder; empty when it has none or can't be listed. */
    public DocumentNode[] listFiles() {
        ContentResolver resolver = context.getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        ArrayList<DocumentNode> children = new ArrayList<>();
        try (Cursor cursor = resolver.query(childrenUri,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                DocumentNode child = new DocumentNode();
                child.context = context;
                child.uri = DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0));
                children.add(child);
            }
        } catch (Exception e) {
            // An unreadable folder lists as empty.
        }
        return children.toArray(new DocumentNode[0]);
    }

    /** The first child with exactly this display name, or null. */
    public DocumentNode findChild(String displayName) {
        for (DocumentNode child : listFiles()) {
            if (displayName.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /** Creates a file of unknown type in this folder; null when the provider refuses. */
    public DocumentNode createFile(String displayName) {
        return create("application/octet-stream", displayName);
    }

    /** Creates a folder in this folder; null when the provider refuses. */
    public DocumentNode createDirectory(String displayName) {
        return create(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    /** Renames in place; the provider may hand back a new URI, which this node then takes. */
    public boolean renameTo(String displayName) {
        try {
            Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName);
            if (renamed == null) {
                return false;
            }
            uri = renamed;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private DocumentNode create(String mimeType, String displayName) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            if (created == null) {
                return null;
            }
            DocumentNode node = new DocumentNode();
            node.context = context;
            node.uri = created;
            return node;
        } catch (Exception e) {
            return null;
        }
    }

    private String queryString(String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // A provider error reads as unknown.
        }
        return null;
    }
}
