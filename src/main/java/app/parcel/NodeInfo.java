/*
 * Describes a node by id, display name, hop count and nearby flag, and writes all four values to a
 * Parcel. Identity comes from the id alone.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import parcelutil.SafeParcelWriter;

public final class NodeInfo extends AbstractSafeParcelable {
    public final String id;

    public final String displayName;
    public final int hops;

    public final boolean nearby;
    public static final Parcelable.Creator<NodeInfo> CREATOR = new ParcelCreator(0);

    public NodeInfo(String id, String displayName, int hops, boolean nearby) {
        this.id = id;
        this.displayName = displayName;
        this.hops = hops;
        this.nearby = nearby;
    }

    @Override
    public final boolean equals(Object obj) {
        // Only id is compared, so nodes that differ just in hops or nearby are equal; a null id on
        // obj throws NullPointerException.
        return (obj instanceof NodeInfo) && ((NodeInfo) obj).id.equals(this.id);
    }

    @Override
    public final int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public final String toString() {
        // For example, name Watch, id abc, 1 hop and nearby give Node{Watch, id=abc, hops=1,
        // isNearby=true}.
        return "Node{" + this.displayName + ", id=" + this.id + ", hops=" + this.hops + ", isNearby=" + this.nearby + "}";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.F(dest, 20293);
        SafeParcelWriter.B(dest, 2, this.id);
        SafeParcelWriter.B(dest, 3, this.displayName);
        SafeParcelWriter.J(dest, 4, 4);
        dest.writeInt(this.hops);
        SafeParcelWriter.J(dest, 5, 4);
        // The flag goes out as 1 or 0.
        dest.writeInt(this.nearby ? 1 : 0);
        SafeParcelWriter.I(dest, header);
    }
}
