/*
 * Immutable record of an Android app update: version name and code, download URL, size, SHA-256
 * digest, signature and package name. toJson hands these to SyncUtils.buildJsonObject as key/value
 * pairs, and equals and hashCode use all seven fields.
 */
package unnamed;

import org.json.JSONObject;

public final class AndroidUpdate {
   public final String version;
   public final long versionCode;
   public final String url;
   public final long size;
   public final String sha256;
   public final String signature;
   public final String packageName;

   public AndroidUpdate(String version, long versionCode, String url, long size, String sha256, String signature, String packageName) {
      this.version = version;
      this.versionCode = versionCode;
      this.url = url;
      this.size = size;
      this.sha256 = sha256;
      this.signature = signature;
      this.packageName = packageName;
   }

   public final JSONObject toJson() {
      // JSON keys are exactly the field names, and versionCode and size go in as long values.
      return SyncUtils.buildJsonObject(new KeyValuePair[]{new KeyValuePair("version", version), new KeyValuePair("versionCode", versionCode), new KeyValuePair("url", url), new KeyValuePair("size", size), new KeyValuePair("sha256", sha256), new KeyValuePair("signature", signature), new KeyValuePair("packageName", packageName)});
   }

   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof AndroidUpdate)) {
         return false;
      } else {
         AndroidUpdate other = (AndroidUpdate) obj;
         // Numeric fields compare with ==; the string fields compare by content.
         return version.equals(other.version) && versionCode == other.versionCode && url.equals(other.url) && size == other.size && sha256.equals(other.sha256) && signature.equals(other.signature) && packageName.equals(other.packageName);
      }
   }

   public final int hashCode() {
      int i = version.hashCode();
      int j = Long.hashCode(versionCode);
      int k = url.hashCode();
      int m = Long.hashCode(size);
      // Folds the fields in declaration order with multiplier 31; Long.hashCode mixes the upper
      // and lower 32 bits of each long.
      return ((((((j + i * 31) * 31 + k) * 31 + m) * 31 + sha256.hashCode()) * 31 + signature.hashCode()) * 31) + packageName.hashCode();
   }

   public final String toString() {
      // versionCode is printed under the label "code", not under its field name.
      return "AndroidUpdate(version=" + version + ", code=" + versionCode + ", url=" + url + ", size=" + size + ", sha256=" + sha256 + ", signature=" + signature + ", packageName=" + packageName + ")";
   }
}
