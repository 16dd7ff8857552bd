/*
 * Parcelable value that names a feature with a version, where a version of -1 means the legacy int
 * version applies instead. getVersion resolves that fallback, and equals, hashCode, toString and
 * writeToParcel all use the resolved value. So Feature(-1, "X", 3) equals Feature(3, "X", 5),
 * since both resolve to version 3. The parcel holds the name, the legacy version and the resolved
 * version as fields 1 to 3.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** Identifies a feature by name and version. */
public final class Feature extends ParcelableBase {
  public static final Parcelable.Creator<Feature> CREATOR = new IndexedCreator(1);

  public final String featureName;

  public final int legacyVersion;

  public final long version;

  public Feature(long version, String featureName, int legacyVersion) {
    this.featureName = featureName;
    this.legacyVersion = legacyVersion;
    this.version = version;
  }

  /**
   * Fixes the name CLIENT_TELEMETRY at version 1; the legacyVersion of -1 is never used, because
   * version is not -1.
   */
  public Feature() {
    this.featureName = "CLIENT_TELEMETRY";
    this.version = 1;
    this.legacyVersion = -1;
  }

  /** Returns the version, falling back to the legacy one when none is set. */
  public final long getVersion() {
    long value = this.version;
    if (value == -1) {
      return this.legacyVersion;
    }
    return value;
  }

  @Override
  public final boolean equals(Object object) {
    if (object instanceof Feature) {
      Feature feature = (Feature) object;
      // Names match when they are equal or both null, and versions are compared only after the
      // legacy fallback is resolved.
      if (((this.featureName != null && this.featureName.equals(feature.featureName)) || (this.featureName == null && feature.featureName == null))
          && getVersion() == feature.getVersion()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return Arrays.hashCode(new Object[] {this.featureName, Long.valueOf(getVersion())});
  }

  @Override
  public final String toString() {
    DescriptionBuilder helper = new DescriptionBuilder(19, this);
    helper.add(this.featureName, "name");
    helper.add(getVersion(), "version");
    return helper.toString();
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // The position returned here must be passed to finishHeader after every field is written.
    int headerPosition = ComparatorUtils.beginHeader(parcel, 20293);
    ComparatorUtils.writeString(parcel, 1, this.featureName);
    // The 4 and 8 given to writeHeader match the byte sizes of the int and long written right
    // after them.
    ComparatorUtils.writeHeader(parcel, 2, 4);
    parcel.writeInt(this.legacyVersion);
    long version = getVersion();
    ComparatorUtils.writeHeader(parcel, 3, 8);
    parcel.writeLong(version);
    ComparatorUtils.finishHeader(parcel, headerPosition);
  }
}
