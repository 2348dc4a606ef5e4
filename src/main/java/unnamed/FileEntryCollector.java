/*
 * Serves two callbacks chosen by mode over one untyped data field. For insets in mode 0, data is a
 * target view and the work goes to H5PayActivity. In any other mode, data is a WebBridge: the view
 * is padded by one inset type's bottom and another inset set is sent to the page as
 * density-independent JSON. As an SFTP listing selector, data is a list that gathers one JSON
 * object per directory entry.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

import com.alipay.sdk.app.H5PayActivity;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FileEntryCollector implements InsetsListener, ChannelSftp.LsEntrySelector {
	public final byte mode;
	public final Object data;

	public FileEntryCollector(Object data, byte mode) {
		this.mode = mode;
		this.data = data;
	}

	@Override // unnamed.InsetsListener
	public WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
		try {
			switch (this.mode) {
				case 0:
					View target = (View) this.data;
					return H5PayActivity.a(target, view, insets);
				default:
					WebBridge webBridge = (WebBridge) this.data;
					view.getClass();
					InsetsSides insetsSides = insets.sides;
					InsetSide systemInsets = insetsSides.getInsets(647);
					systemInsets.getClass();
					InsetSide paddingInsets = insetsSides.getInsets(8);
					paddingInsets.getClass();
					// Only the bottom is padded, and the same value decides whether the bottom
					// inset reported to the page is zeroed.
					int paddingBottom = paddingInsets.bottom;
					view.setPadding(0, 0, 0, paddingBottom);
					float density = ((WebView) webBridge.webView).getResources().getDisplayMetrics().density;
					// With density 2.0, a 48 px top inset is sent as 24.0. When the bottom is
					// already taken as padding, bottom is sent as 0 so the page does not count it
					// twice.
					webBridge.lastInsets = SyncUtils.buildJsonObject(new KeyValuePair("type", "system-insets"), new KeyValuePair("top", systemInsets.top / density), new KeyValuePair("right", systemInsets.right / density), new KeyValuePair("bottom", (paddingBottom > 0 ? 0 : systemInsets.bottom) / density), new KeyValuePair("left", systemInsets.left / density));
					((EventChannel) webBridge.channel).send(new JSONObject(((JSONObject) webBridge.lastInsets).toString()));
					webBridge.refresh();
					// Returning CONSUMED stops these insets from reaching the view's children.
					return WindowInsetsCompat.CONSUMED;
			}
		} catch (Throwable th) {
			// The throwable is rethrown as it is, not wrapped.
			throw sneakyThrow(th);
		}
	}

	@Override // com.jcraft.jsch.ChannelSftp.LsEntrySelector
	public int select(ChannelSftp.LsEntry lsEntry) {
		ArrayList entries = (ArrayList) data;
		if (Check.areEqual(lsEntry.getFilename(), ".") || Check.areEqual(lsEntry.getFilename(), "..")) {
			// Returning 0 (JSch's continue value) skips the self and parent entries without
			// stopping the listing.
			return 0;
		}
		// The list never grows past 20000; every later entry reports the limit again and is
		// dropped.
		if (entries.size() >= 20000) {
			ErrorReporter.report("DIRECTORY_LIMIT", "\u76ee\u5f55\u8d85\u8fc7 20,000 \u9879\uff0c\u8bf7\u8fdb\u5165\u66f4\u5c0f\u7684\u76ee\u5f55\u3002");
			return 0;
		}
		SftpATTRS attrs = lsEntry.getAttrs();
		String filename = lsEntry.getFilename();
		// Links are tested first, so a link to a directory is reported as a link.
		String kind = attrs.isLink() ? "link" : attrs.isDir() ? "directory" : attrs.isReg() ? "file" : "other";
		KeyValuePair[] fields = new KeyValuePair[5];
		fields[0] = new KeyValuePair("name", filename);
		fields[1] = new KeyValuePair("kind", kind);
		fields[2] = new KeyValuePair("size", attrs.getSize());
		// The int modification time is widened to a long before it is boxed.
		fields[3] = new KeyValuePair("modified", Long.valueOf((long) attrs.getMTime()));
		fields[4] = new KeyValuePair("mode", attrs.getPermissions());
		entries.add(SyncUtils.buildJsonObject(fields));
		return 0;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic casts are erased, so the compiler accepts any Throwable here. The unused
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
